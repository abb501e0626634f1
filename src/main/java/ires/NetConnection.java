/*
 * Runs one HTTP GET or POST at a time on a background thread and reports the outcome to the
 * registered Activity on its UI thread. connect cancels any running worker, then starts a new
 * HttpThread that sends the request, reads the whole response and posts a single
 * connectionResultEvent call. The Activity is shared static state and must be set with setActivity
 * before connect, or the worker fails when it posts the result. It must also implement
 * NetConnectionInterface, or the cast at delivery fails. A cancelled worker drops its result.
 */
package ires;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

//==============================================================================
public class NetConnection {
	//--------------------------------------------------------------------------
	private static final String	TAG = "NetConnection";
	
	//--------------------------------------------------------------------------
	public static NetConnection	getInstance()
	{
		// The single instance is created when the class loads.
		return	instance_;
	}
	
	public interface NetConnectionInterface
	{
        /**
         * Called on the UI thread. On success, data holds the body and both error strings are
         * null. On failure, data is null and tag names the error kind. Code and length are 0 for
         * thrown errors but keep the server's values for non-200 and size-mismatch errors.
         */
        public void connectionResultEvent( int response_code, int content_length, byte[] data, String err_tag, String err_msg );
	}
	
	//--------------------------------------------------------------------------
	public void setActivity( Activity activity )
	{
		_activity = activity;
	}
	
	//--------------------------------------------------------------------------
    public void connect(String url, String contentType,final byte[] post_data, int timeout_second_) {
    	// Cancels first so that an older worker's result is not delivered after a newer request
    	// has started.
    	cancel();	// カレントスレッドのキャンセル

		http_thread_ = new HttpThread(url, contentType, post_data, timeout_second_);	// 送信スレッドのリクエスト
		http_thread_.start();						// 送信スレッドの開始
    }
	
	//--------------------------------------------------------------------------
	public synchronized void cancel()
	{
		// Both the worker's cancel and clearing the field happen under this object's lock.
		if (http_thread_ != null) {
			http_thread_.cancel();
			http_thread_ = null;
		}
	}
	
	//--------------------------------------------------------------------------
	private static class HttpThread extends Thread {
		public HttpThread(String url, String contentType, final byte[] post_data, int timeout_second) {
			// The timeout is given in seconds and is used in milliseconds for both connect and
			// read; for example, 10 becomes 10000 ms.
			CONNECT_TIME_OUT_MS = timeout_second * 1000;
			READ_TIME_OUT_MS = CONNECT_TIME_OUT_MS;
			url_ = url;
			contentType_ = contentType;
			http_con_ = null;
			if( post_data != null ) {
				post_data_ = new byte[post_data.length];
				// The body is copied, so later changes to the caller's array do not alter what is
				// sent.
				System.arraycopy(post_data, 0, post_data_, 0, post_data_.length);
			}
			else
				post_data_ = null;
		}
		
		/**
		 * Disconnecting makes blocking I/O on the worker fail. The join then waits at most 100 ms
		 * for the thread to end, and an interrupt during that wait is ignored. A cancelled worker
		 * delivers no result, even when it has not opened its connection yet.
		 */
		public synchronized void cancel() {
			cancelled_ = true;
			if (http_con_ != null) {
				http_con_.disconnect();
				try {
					join(100);
				} catch (InterruptedException e) {}
				http_con_ = null;
			}
		}
        
		public void run() {
		    
			InputStream istream = null;
			OutputStream ostream = null;
			
			try {
				// This sets a JVM-wide system property, so it affects every later
				// HttpURLConnection in the process, not just this one.
				System.setProperty("http.keepAlive", "false");
				http_con_ = null;
				
				// 接続
				http_con_ = (HttpURLConnection) new URL(url_).openConnection();
				// Checked after the connection is assigned, because a cancel that ran while
				// http_con_ was still null could not disconnect anything.
				if (cancelled_) return;
				http_con_.setConnectTimeout(CONNECT_TIME_OUT_MS);
				http_con_.setReadTimeout(READ_TIME_OUT_MS);

				DPrint("NetConnect URL:" + url_);

				http_con_.setInstanceFollowRedirects(true);
				http_con_.setRequestProperty("Content-Type", contentType_);
				if( post_data_ == null ) {
					DPrint("NetConnect GET" );
					DPrint("NetConnect Request Method:GET" );

					http_con_.setRequestMethod("GET" );
					http_con_.setDoOutput(false);
					http_con_.setDoInput(true);
				}
				else {
					DPrint("NetConnect POST len=" + post_data_.length);
					http_con_.setRequestMethod("POST" );
					// Content-Length is taken from the copied body, so it always matches the bytes
					// written below.
					http_con_.setRequestProperty("Content-Length", Integer.toString( post_data_.length ));
					http_con_.setDoOutput(true);
					http_con_.setDoInput(true);
					
					// 送信
					ostream = http_con_.getOutputStream();
					ostream.write( post_data_ );
					ostream.flush();
					ostream.close();
				}

			    // 読み込み
				http_con_.connect();

				final int responce_code = http_con_.getResponseCode();
				final int content_length = http_con_.getContentLength();

				DPrint("NetConnect Responce Code:" + responce_code);
				DPrint("NetConnect Content Encoding:" + http_con_.getContentEncoding());
				DPrint("NetConnect Content Type:" + http_con_.getContentType());
				DPrint("NetConnect Content Length:" + content_length);
				// Any status other than 200, including other 2xx codes, is reported as an error
				// with no data. The code becomes the tag; for example, 404 gives tag "404".
				if (responce_code != HttpURLConnection.HTTP_OK) {
					DPrint("NetConnect Error: response(" + responce_code + ")");
					
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
		                    setConnectResultEvent( responce_code, content_length, null, String.format("%d", responce_code), String.format("通信エラーが発生しました。\n(responce code:%d, length=%d)",responce_code, content_length));
						}
					});
				}
				else 
				{
					
					// The headers are joined into one string only to pass to DPrint, whose body is
					// empty.
					Map<String, List<String>> headers = http_con_.getHeaderFields();
					String logs=null;
			        Set<String> keys = headers.keySet();
			        for(String key: keys){
			            logs=logs+key+"："+headers.get(key)+"\r\n";
			        }
					DPrint(logs);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					istream = http_con_.getInputStream();
					byte[] data = new byte[4096];
					int received_size = 0;

					// Reads in 4096-byte chunks until end of stream. received_size counts the total
					// bytes received.
					for (;;) {
						int n = istream.read(data, 0, data.length);
						if (n == -1)
							break;
						baos.write(data, 0, n);
						received_size += n;
					}
					

					// Content Lengthの確認
					if (content_length > 0) {
						DPrint("NetConnect Receive data:" + baos.toString());

						// A positive Content-Length must equal the bytes actually read. For
						// example, a header of 1000 with 900 bytes read gives tag DataSize and
						// null data.
						if (received_size != content_length) {
							DPrint("NetConnect Error: DataSize");
							_activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									setConnectResultEvent( responce_code, content_length, null, "DataSize", "通信エラーが発生しました。");
								}
							});
						} 
						else {
							final byte[] readData = baos.toByteArray();
							_activity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									setConnectResultEvent( responce_code, content_length, readData, null, null );
								}
							});
						}
					} 
					else {
						DPrint("NetConnect data_size-1:" + baos.toString());
						// When the length is 0 or unknown (-1), whatever was read is delivered
						// without a size check.
						final byte[] readData = baos.toByteArray();
						_activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								setConnectResultEvent( responce_code, content_length, readData, null, null );
							}
						});
					}
				}
			}
			catch (final UnknownHostException e) {
				e.printStackTrace();
				// A result of 0 selects the tag UnknownHost-NotNetWorkActive; any other value
				// selects UnknownHost.
				int netResult = WebViewConnect.isNetworkEnable();
				if (netResult == 0) {
					DPrint("NetConnect Error: UnknownHost-NotNetWorkActive");
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setConnectResultEvent(0, 0, null, "UnknownHost-NotNetWorkActive", "通信エラーが発生しました。");
						}
					});
				} 
				else {					
					DPrint("NetConnect Error: UnknownHost");
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setConnectResultEvent(0, 0, null, "UnknownHost", "通信エラーが発生しました。");
						}
					});
				}
			}			
			catch (final SSLException e) {
				// This handler must stay above the catch for Exception, which would otherwise take
				// SSL failures too.
				DPrint("NetConnect Error: SSL");
				e.printStackTrace();
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() { 
						setConnectResultEvent(0, 0, null, "SSL", "通信エラーが発生しました。");
					}
				});
			}			
			catch (final Exception e){
				// Covers timeouts, other I/O errors and the failure caused by cancel's disconnect.
				// In the cancelled case the check in setConnectResultEvent drops the report.
				DPrint("NetConnect Error: ETC");
				e.printStackTrace();
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() { 
	                    setConnectResultEvent( 0, 0, null, "etc", "通信エラーが発生しました。");
					}
				});
			}

			finally {
				// Always releases the connection and any streams; close errors are ignored. The
				// connection is read once, as cancel may clear the field at any time.
				HttpURLConnection con = http_con_;
				if (con != null) {
					con.disconnect();
					http_con_ = null;
				}
				if( ostream != null ) { try { ostream.close(); } catch (Exception e) {} }
				if( istream != null ) { try { istream.close(); } catch (Exception e) {} }
			}
		}
		
		//--------------------------------------------------------------------------
		public void setConnectResultEvent( int code, int length, byte[] read_data, String tag, String msg ) {
			// The flag is checked on the UI thread when the posted Runnable runs. A cancel made
			// after posting but before this point still suppresses the result.
			if (cancelled_) return;
			((NetConnectionInterface)_activity).connectionResultEvent(code, length, read_data, tag, msg);
		}
		//--------------------------------------------------------------------------
	    
		private final String url_;
		private final String contentType_;
		private final byte[] post_data_;
		/**
		 * Volatile because the worker sets this field while cancel reads and clears it from
		 * another thread.
		 */
		private volatile HttpURLConnection http_con_;
		/**
		 * Written by cancel on the caller's thread and read on the worker and UI threads, so it is
		 * volatile so they see the write.
		 */
		private volatile boolean cancelled_;
		private final int CONNECT_TIME_OUT_MS;
	    private final int READ_TIME_OUT_MS; 
	}
	
	//--------------------------------------------------------------------------
	static public void DPrint(String s)
	{
	}
	
	private NetConnection()
	{
	}

	private static NetConnection	instance_ = new NetConnection();
	/**
	 * Static, so one Activity receives the results of every request.
	 */
	private static Activity			_activity;
	/**
	 * The only handle on the current worker. connect replaces it after cancelling the previous
	 * one.
	 */
	private HttpThread				http_thread_;
}
