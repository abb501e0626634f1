/*
 * Embeds an Android WebView in a frame layered over an activity, either added to the activity's
 * content view or shown as a separate window through the WindowManager, as the static AddViewType
 * selects. The caller drives it by polling: openURL builds the view and starts a load on the UI
 * thread, MyWebViewClient callbacks set the end, error and go-back flags that isLoadEnd,
 * isWebViewError and isBack read, and page script pushes strings into the queue that
 * getPollWebViewMessage drains. setInstance must run first, since it creates the frame, progress
 * layout and spinner that openURL uses. closeURL destroys the web view so that openURL can run
 * again.
 */
package ires.WebView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityWebview
{
	/**
	 * Values for AddViewType: content view mode attaches the frames with addContentView in
	 * setInstance, while window manager mode has openURL add the frame as its own window.
	 */
	public static final int ADD_VIEW_TYPE_CONTENT_VIEW = 1;
	public static final int ADD_VIEW_TYPE_WINDOW_MANAGER = 2;
	/**
	 * Values for gpu_render_type: ON sets the activity window's hardware flag, OFF puts the web
	 * view on a software layer, and DEFAULT leaves both alone. In window manager mode openURL
	 * always picks software.
	 */
	public static final int GPU_RENDER_TYPE_OFF = 0;
	public static final int GPU_RENDER_TYPE_ON = 1;
	public static final int GPU_RENDER_TYPE_DEFAULT = 2;
	/** The full-screen flags that the web view's frame sets on itself. */
	static final int SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	/** The flags of the window that holds the frame in ADD_VIEW_TYPE_WINDOW_MANAGER mode. */
	static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN
			| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	/**
	 * Static and shared by all instances; setInstance, openURL and closeURL each read it again, so
	 * it should stay the same while a page is open.
	 */
	public static int       AddViewType             = ADD_VIEW_TYPE_CONTENT_VIEW;  //デフォルトはContentViewにaddView
    /**
     * Exposed to page script under the name in javaScriptInterface; messages go in through
     * pushMessage and come out through getPollWebViewMessage.
     */
    MyQueueManager          m_queue                 = new MyQueueManager();
	ProgressBar             m_progressbar           = null;
	/**
	 * The client whose flags the polling getters read. openURL attaches it to each new web view,
	 * so a client made later by createClient is not seen by a view that already exists.
	 */
	MyWebViewClient         m_client                = new MyWebViewClient();
	/**
	 * Static, so it is shared across instances; it holds the last URL that onPageFinished
	 * reported, and getURL returns it only while a web view exists.
	 */
	private static String	m_NowOpenURL			= "";
	WebView                 m_webview               = null;
    public FrameLayout      m_frameLayout           = null;
    public FrameLayout      m_progressLayout        = null;
	public boolean          bChangeFont             = false;
	public float            fontScale               = 1.0f;
    /**
     * Set by openURL. setInstance reuses them to re-add the view, and setOffset and setOffset_ver2
     * compare against posx and posy.
     */
    int                     width, height, posx, posy = 0;             // 位置、幅、高さの情報　posx,posy=位置,width,height=幅高さ
    float                   scale                   = 1.0f;
	/**
	 * Activity identity from the last setInstance call; -1 matches no activity, so the first call
	 * always builds the layouts.
	 */
	int                     currentActivityHashCode = -1;
	int                     currentActivityTaskID   = -1;
	int                     gpu_render_type         = GPU_RENDER_TYPE_OFF;
	/**
	 * Read when openURL creates the web view, so a new name takes effect only for views created
	 * after the change.
	 */
	public static String    javaScriptInterface     = "UnityInterface";
	public static boolean     configurationChanged;
	/**
	 * Set by setWindowManagerOffset. A positive offset_x moves the window right by half its value;
	 * both offsets are compared with posx and posy in setOffset_ver2.
	 */
	public static int       offset_x;
	public static int       offset_y;
	public static boolean   offsetFlag;
	public static void setWindowManagerOffset(int offsetX, int offsetY) {
		offset_x = offsetX;
		offset_y = offsetY;
	}
	/**
	 * Only a real change of value sets offsetFlag; calling again with the same value returns early
	 * and leaves offsetFlag as it was.
	 */
	public void configurationChangedFlag(boolean value) {
		if (configurationChanged == value) return;
		configurationChanged = value;
		offsetFlag = true;
		Log.d("ChangedFlag","成功");
	}

	/**
	 * Bridge handed to the page through addJavascriptInterface. The queue has no capacity bound,
	 * so put does not wait for space; on an exception the message is dropped.
	 */
	public class MyQueueManager {
		public LinkedBlockingQueue<String> m_messageQueue;

		MyQueueManager() {
			m_messageQueue = new LinkedBlockingQueue<String>();
		}

		/**
		 * Only methods with this annotation can be called from page script, for example
		 * window.UnityInterface.pushMessage("done") under the default name.
		 */
		@JavascriptInterface
		public void pushMessage(final String message) {
			try {
				m_messageQueue.put(message);
			} catch (Exception e) {

			}
		}
	}


	/**
	 * The identity check and the web view size come from value, but the layouts torn down and
	 * rebuilt are this object's own. When the activity and task match the last call, nothing is
	 * done. Otherwise the old frame is emptied, and its window is removed when it has one; new
	 * layouts are built on the new activity, and any existing web view is re-added at the stored
	 * size and margins.
	 */
	public void setInstance(final Object value, final Activity activity) {
		final UnityWebview instance = ((UnityWebview) value);

        if ((instance.currentActivityHashCode == activity.hashCode()) && (instance.currentActivityTaskID == activity.getTaskId()) ) {
            Log.i("setInstance","currentActivityHashCode currentActivityTaskID");
			return;
        }
		instance.currentActivityHashCode = activity.hashCode();
		instance.currentActivityTaskID = activity.getTaskId();

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The web view is detached first because addView on a view that still has a parent
				// throws IllegalStateException.
				if (m_frameLayout != null) {
					if (m_webview != null)
						m_frameLayout.removeView(m_webview);
					// A non-null window token means the frame is attached as a window; only then
					// can the WindowManager remove it.
					if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER && m_frameLayout.getWindowToken() != null)
						((WindowManager) m_frameLayout.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(m_frameLayout);
				 }
				 if (m_progressLayout != null) {
					 if (m_progressbar != null)
						 m_progressLayout.removeView(m_progressbar);
				 }
				 // Clearing these makes each following null check pass, so every rebuild creates
				 // fresh views on the current activity.
				 m_frameLayout = m_progressLayout = null;
				 m_progressbar = null;

                if(m_frameLayout == null) {
					Log.i("setInstance","m_frameLayout GetURL");
					// In window manager mode the frame is not attached here; openURL adds it as a
					// window.
					if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER) {
						m_frameLayout = new FrameLayout(activity);
					 } else if (AddViewType == ADD_VIEW_TYPE_CONTENT_VIEW){
                       m_frameLayout = new FrameLayout(activity);
						m_frameLayout.setSystemUiVisibility(SYSTEM_UI_FLAGS);
                       //FrameLayoutクラスにて配置設定　
                       activity.addContentView(m_frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    m_frameLayout.setFocusable(true);
                    m_frameLayout.setFocusableInTouchMode(true);
                    m_frameLayout.requestFocus();
                }
                if (m_progressLayout == null) {
					Log.i("setInstance","m_progressLayout GetURL");
					if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER) {
						m_progressLayout = new FrameLayout(activity);
					}else if (AddViewType == ADD_VIEW_TYPE_CONTENT_VIEW){
                       // Added after the frame, so in content view mode the spinner layer sits
                       // above the web view.
                       m_progressLayout = new FrameLayout(activity);
                       activity.addContentView(m_progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    m_progressLayout.setVisibility(View.VISIBLE);
                }
                if (m_progressbar == null) {
                    Log.i("Unity OpenURL","m_progressbar GetURL");
                    // Starts hidden; openURL and onPageStarted make it visible.
                    m_progressbar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
                    m_progressbar.setVisibility(View.INVISIBLE);
                    m_progressLayout.addView(m_progressbar);
                }

                // A web view that survived from the previous activity is placed at the size and
                // margins that openURL recorded, with the spinner centred.
                if (m_webview != null) {
					Log.i("setInstance","m_webview GetURL");
                    FrameLayout.LayoutParams webviewParams = new FrameLayout.LayoutParams(instance.width, instance.height, Gravity.NO_GRAVITY);
                    webviewParams.setMargins(posx, posy, 0, 0);
					m_frameLayout.addView(m_webview, webviewParams);
					FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    m_progressLayout.setLayoutParams(progressParams);
                    m_webview.setFocusable(true);
                    m_webview.setFocusableInTouchMode(true);
                }
			}
		});
	}
	
	/**
	 * The new instance has no web view, so its first openURL call goes ahead.
	 */
	public static UnityWebview createObject()
	{
		UnityWebview instance = new UnityWebview();
		instance.m_webview = null;
		return instance;
	}

	public void createClient() {
		m_client = new MyWebViewClient();
	}

    /**
     * Returns the oldest queued message, or null when the queue is empty, without blocking, so the
     * caller can poll once per frame.
     */
    public String getPollWebViewMessage()
    {
        return m_queue.m_messageQueue.poll();
    }

	/**
	 * Flags are written by WebView callbacks on the UI thread and read by the polling getters.
	 * m_bGotURL and m_pLinkURL change only through setLinkURL and getLinkURL.
	 */
	public final class MyWebViewClient extends WebViewClient {
        public boolean  m_isEnd			= false;
        public boolean  m_isError		= false;
        public boolean  m_isGoBack		= false;
        public boolean  m_isClose		= false;
		public boolean  m_bGotURL       = false;
		public String   m_pLinkURL      = null;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
			super.onPageStarted(view, url, favicon);
			// A view hidden for the previous page's error is shown again for the new page.
			if (view.getVisibility() == View.INVISIBLE) view.setVisibility(View.VISIBLE);
			// The spinner copies the view's visibility, so a view left GONE by hideView keeps the
			// spinner GONE too.
			if (m_progressbar != null) m_progressbar.setVisibility(view.getVisibility());
	        // Each new page starts with every flag cleared, including an error left over from the
	        // previous page.
	        m_isEnd = m_isError = m_isGoBack = m_isClose = false;
	    }

		/**
		 * Both overloads pass the URL to one helper: this one on API 21 and up, the string form on
		 * older versions.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	      return _shouldOvverrideUrlLoading(view, request.getUrl());
	    }

	    @SuppressWarnings("deprecation")
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	      return _shouldOvverrideUrlLoading(view, Uri.parse(url));
	    }

	    /**
	     * A mailto link stops the load and opens a send-to intent; returning true keeps the
	     * WebView from loading it. If startActivity throws, for example because no app handles the
	     * intent, false lets the WebView try. Every other link returns false and loads normally.
	     */
	    private boolean _shouldOvverrideUrlLoading(WebView view, Uri uri) {

	    	/* mailto:スキームはここでメーラーを起動して処理する */
	        if (uri.toString().startsWith("mailto:")) {
	            try {
	                view.stopLoading();
	                Intent intent = new Intent(
	                        Intent.ACTION_SENDTO, uri);
	                view.getContext().startActivity(intent);
	                return true;
	            } catch (Exception e) {
	                return false;
	            }
	        }
	        return false;
	    }

		@Override
	    public void onPageFinished(WebView view, String url)
	    {
			// Hides the spinner, then works out the error flag, and sets m_isEnd last, after the
			// other flags.
			super.onPageFinished(view, url);
			if (m_progressbar != null) m_progressbar.setVisibility(View.INVISIBLE);

	        // A missing URL or view counts as a finished, failed load with no back history.
	        if(url == null || view == null){
	            m_isEnd = m_isError = true;
	            m_isGoBack = false;
	            return;
	        }else if(view.getTitle() != null){
	        	/*
	        	 * 404や502などのエラーページはエラー扱いにする
	        	 */
		        if(view.getTitle().equals("404 Not Found")){
		    	    	m_isError = true;
		        }else if(view.getTitle().equals("408 Request Time-out") ||
		        		view.getTitle().equals("502 Bad Gateway") ||
		        		view.getTitle().equals("503 Service Unavailable") ||
		        		view.getTitle().equals("504 Gateway Time-out") ){

		        	m_isError = true;

		        }
	    	}
	        // The failed page stays hidden until onPageStarted for the next page shows the view
	        // again.
	        if (m_isError) view.setVisibility(View.INVISIBLE);

	        // Only set for inline HTML. For example, fontScale 1.5 gives a text zoom of 150
	        // percent.
	        if (bChangeFont && (m_webview != null)) {
	        	WebSettings settings = m_webview.getSettings();
		 	    // Scaled from the default zoom of 100, so the scale does not compound page by page.
		 	    settings.setTextZoom((int)(100 * fontScale));
			}
	        // Read by isBack so the caller knows whether isGoBack has any history to go back to.
	        m_isGoBack = view.canGoBack();
	        m_isEnd = true;
			m_NowOpenURL = url;
	    }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	    {
	        // The older error callback passes its values straight to the shared handler.
	        _onReceivedError(view, errorCode, description, failingUrl);
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }

		private void _onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
	        // Every path ends with both m_isEnd and m_isError set. A timeout also reloads, and the
	        // reload's onPageStarted clears the flags again, so a successful retry no longer
	        // reports an error.
	        if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
	        {
	            m_isError = true;
	        }
	        else if (errorCode == WebViewClient.ERROR_TIMEOUT)
	        {
	            view.reload();
	        }
	        m_isEnd = m_isError = true;
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
	    public void onReceivedError(
	            WebView view, WebResourceRequest request, WebResourceError error) {

			// Only the page itself failing is an error; a failed image or script is not.
			if (request.isForMainFrame())
				_onReceivedError(
	                view,
	                error.getErrorCode(),
	                error.getDescription().toString(),
	                request.getUrl().toString());

			super.onReceivedError(view, request, error);
	    }
		
		/**
		 * Keeps the default handling from super; no polled flag is set for a certificate error.
		 */
		@Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	    {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			// A non-null result from the helper replaces the network response; null falls through
			// to normal loading.
			WebResourceResponse result = _shouldInterceptRequest(view, url);
			if (result != null) return result;
			else return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
			String url = request.getUrl().toString();
			WebResourceResponse result = _shouldInterceptRequest(view, url);
			if (result != null) return result;
			else return super.shouldInterceptRequest(view, request);
		}

		/**
		 * Matches the token anywhere in the URL, including path and query, and checks the first
		 * token before the second.
		 */
		private WebResourceResponse _shouldInterceptRequest(WebView view, String url){
			if (url.indexOf("UDKakugo_SmallPr6N-M") >= 0) {
				return getFontFromAsset(view, 0);
			}
			if (url.indexOf("CaratStd-UB") >= 0) {
				return getFontFromAsset(view, 1);
			}
			return null;
		}

		/**
		 * Index 0 opens one bundled asset and any other index opens the other. An IOException
		 * gives null, so the request loads normally. The open stream is handed to the response,
		 * which the WebView reads.
		 */
		private WebResourceResponse getFontFromAsset(WebView view, int index){
			InputStream is = null;
			try{
				if (index == 0) {
					is = view.getContext().getAssets().open("FOT-UDKakugo_SmallPr6N-M.ttf");
				}else{
					is = view.getContext().getAssets().open("FOT-CaratStd-UB.ttf");
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			if (is == null) return null;
			return new WebResourceResponse("application/x-font-ttf","UTF-8",is);
		}
    }

	/**
	 * Returns the link once and clears it, so a second call returns null. It returns an empty
	 * string only when there is no client. Example: setLinkURL("a"), then isGotURL is true,
	 * getLinkURL gives "a", and a second call gives null.
	 */
	public String getLinkURL() {
		String retval = "";
		if (m_client != null) {
			retval = m_client.m_pLinkURL;
			m_client.m_bGotURL = false;
			m_client.m_pLinkURL = null;
		}
		return retval;
	}

	public boolean isGotURL() {
		if (m_client != null) {
			return m_client.m_bGotURL;
		} else return false;
	}

	public void setLinkURL(String url) {
		// Null or empty URLs are ignored, leaving the flag and the stored link unchanged.
		if (url != null && url.length() > 0) {
			if (m_client != null) {
				m_client.m_bGotURL = true;
				m_client.m_pLinkURL = url;
			}
		}
	}

	/**
	 * Does nothing while a web view exists, so closeURL must come first. Non-empty data is loaded
	 * as inline HTML, and url and post_text are then ignored. Otherwise the URL is fetched with
	 * GET when post_text is empty and with POST when it is not. post_text must not be null, since
	 * its length is read.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void openURL(final String url, final String data, final int x, final int y, final int w, final int h, final int gpu_render_type, final String post_text, final boolean bCookieDelete, final float fontScale, final Activity activity)
	{
		Log.i("openURL", "開始");
		if (m_webview != null) {
			Log.i("openURL", "開始　失敗");
			return;
		}
		Log.i("openURL", "開始　成功");
	    this.bChangeFont = false;
	    this.fontScale = 1.0f;
	    if (data != null && data.length() > 0) {
	    	this.bChangeFont = true;
	    	this.fontScale = fontScale;
	    }
		// With scale fixed at 1, the offsets equal the inputs; x=40 gives _offsetx=40.
		scale = 1.0f;
	    final int _offsetx = (int)(scale * x);
	    final int _offsety = (int)(scale * y);
	    this.width = w;
	    this.height = h;
	    this.posx = x;
	    this.posy = y;

        // The flags are cleared on the calling thread before the runnable is posted, so a poll
        // straight after this call does not see the previous page's end.
        m_client.m_isError = m_client.m_isEnd = m_client.m_isGoBack = m_client.m_isClose = false;

		m_client.m_bGotURL = false;
		m_client.m_pLinkURL = null;

        this.gpu_render_type = gpu_render_type;
        
		activity.runOnUiThread(new Runnable()
		{
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run()
			{
				// 設定ログ出力
				Log.i("openURL　runOnUiThread", "開始");
				if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER) {
					// Adds the frame only when it has no window yet. Its window is w by h at the
					// top left, at _offsetx plus half of a positive offset_x: x=40 and
					// offset_x=100 give 90, while offset_x=0 gives 40.
					if ( m_frameLayout.getWindowToken() == null)
					{
		            	WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

						WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
								WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WINDOW_FLAGS, PixelFormat.TRANSLUCENT);

						windowParams.screenOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
		                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		                if (offset_x > 0) {
		                    windowParams.x =  _offsetx+(offset_x/2);
		                } else {
		                    windowParams.x =  _offsetx;
		                }
						windowParams.y = _offsety;
						windowParams.width = w;
						windowParams.height = h;

						m_frameLayout.setSystemUiVisibility(SYSTEM_UI_FLAGS);
		                
						windowManager.addView(m_frameLayout, windowParams);
					}
				}
				
				m_webview = new WebView(activity);
				WebSettings webSettings = m_webview.getSettings();
				webSettings.setLoadsImagesAutomatically(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setSupportZoom(false);
				webSettings.setDomStorageEnabled(true);
				webSettings.setAppCacheEnabled(true);
				webSettings.setAllowFileAccess(true);
                m_webview.setVisibility(View.VISIBLE);

				// The client and the bridge are attached before any load starts, so the first
				// page's callbacks and script calls reach them.
				m_webview.setWebViewClient(m_client);
				// インタフェース定義
		        m_webview.addJavascriptInterface(m_queue, UnityWebview.javaScriptInterface);
                
		        Log.i("openURL　runOnUiThread", "設定完了");
				if(data == null || data.length() == 0)
				{
                    if( post_text.length() == 0 ){
                        m_webview.loadUrl(url);
                    }else{
                        // The POST body is post_text encoded with the platform default charset.
                        m_webview.postUrl(url, post_text.getBytes());
                    }
				}
				else
				{
					// encodingをutf-8対応
					m_webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
				}
				// ビューの背景色を設定  
				m_webview.setBackgroundColor(Color.BLACK);

                FrameLayout.LayoutParams webviewParams = new FrameLayout.LayoutParams(w, h, Gravity.NO_GRAVITY);
                 // Margins are used only in content view mode; in window manager mode the window's
                 // own position already carries the offset.
                 if (AddViewType != ADD_VIEW_TYPE_WINDOW_MANAGER)
                  {
                      webviewParams.setMargins(_offsetx, _offsety, 0, 0);
                  }
				m_frameLayout.setScaleX(scale);
				m_frameLayout.setScaleY(scale);

                Log.i("openURL", "addView 開始");

                m_frameLayout.addView(m_webview, webviewParams);
                
				m_webview.setFocusable(true);
                m_webview.setFocusableInTouchMode(true);
                m_webview.requestFocus();
                m_webview.requestFocusFromTouch();

				FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);              
				// In window manager mode the spinner layer becomes a child of the frame, added
				// after the web view so it draws on top. It is then re-laid out centred at its own
				// wrap size.
				if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER)
					m_frameLayout.addView(m_progressLayout, webviewParams);
              m_progressLayout.setLayoutParams(progressParams);
              // Stays visible until onPageFinished hides it.
              m_progressbar.setVisibility(View.VISIBLE);

			// sdk11未満の無視設定組み込み
			if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER)
				setHardwareAccelerationOff();
			else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
				if(UnityWebview.this.gpu_render_type == GPU_RENDER_TYPE_ON)
					setHardwareAccelerationOn(activity);
				else if (UnityWebview.this.gpu_render_type == GPU_RENDER_TYPE_OFF)//GPU_RENDER_TYPE_DEFAULTはスキップ
					setHardwareAccelerationOff();
			}

            // Clears every WebView cookie of the app, and only on API 21 and up.
            if(bCookieDelete)
            {
                clearCookie();
            }

			}
		});

	}
	
	/**
	 * Does nothing without a web view. It detaches the view and the spinner layer, clears form
	 * data, history and cache, destroys the view and, in window manager mode, removes the frame's
	 * window. The frame and spinner are kept for the next openURL.
	 */
	public void closeURL(final Activity activity)
	{
		if (m_webview == null) return;
	    activity.runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
                m_frameLayout.removeView(m_webview);
                m_frameLayout.removeView(m_progressLayout);
                // Web関連データ初期化
                m_webview.clearFormData();
                m_webview.clearHistory();
				m_webview.clearCache(true);
                m_webview.destroy();
                // This is cleared on the UI thread, so an openURL call that comes before this
                // runnable runs still sees the old view and returns without opening.
                m_webview = null;

				if (AddViewType == ADD_VIEW_TYPE_WINDOW_MANAGER) {
					if ( m_frameLayout.getWindowToken() != null) {
						WindowManager windowManager = (WindowManager) activity
								.getSystemService(Context.WINDOW_SERVICE);
						windowManager.removeView(m_frameLayout);
					}
				}

                Log.i("closeURL", "destroy 完了");

                m_progressbar.setVisibility(View.INVISIBLE);
	        }
	    });
	}

	/**
	 * Loads a new address in the existing view, using GET for empty post_text and POST otherwise.
	 * The flags are not reset here; onPageStarted resets them.
	 */
	public void openURL2(final String url, final String post_text, final Activity activity)
	{
	    if (m_webview == null) return;
	    activity.runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
                if( post_text.length() == 0 ){
                    m_webview.loadUrl(url);
                }else{
                    m_webview.postUrl(url, post_text.getBytes());
                }
            }
	    });
		
	}

	public boolean isLoadEnd()
	{
	    // With no client this reports the load as finished.
	    return (m_client == null) ? true : m_client.m_isEnd;
	}

	public boolean isBack()
	{
        return (m_client == null) ? false : m_client.m_isGoBack;
	}

	public boolean isClose()
	{
        return (m_client == null) ? false : m_client.m_isClose;
	}

	/**
	 * Goes back one history entry if there is one, and otherwise does nothing.
	 */
	public void isGoBack(final Activity activity)
	{
		if (m_webview == null) return;
		activity.runOnUiThread(new Runnable()
        {
            @Override
    			public void run(){
            	if (m_webview.canGoBack()) m_webview.goBack();
            }
        });
    }
	
	public boolean isWebViewError()
	{
	    return (m_client == null) ? false : m_client.m_isError;
	}

	/**
	 * true sets the frame, the web view and the spinner to GONE. false shows the frame and the web
	 * view again and gives them focus, but leaves the spinner hidden. The second null check covers
	 * a view destroyed between posting and running.
	 */
	public void hideView(final boolean visible, final Activity activity)
	{
		if (m_webview == null) return;
		activity.runOnUiThread(new Runnable()
        {
            @Override
        	public void run()
        	{
            	if (m_webview == null) return;
                try {
            	    if (visible) {
						if (m_frameLayout != null) {
							m_frameLayout.setVisibility(View.GONE);
						}
            	    	m_webview.setVisibility(View.GONE);
	                	m_progressbar.setVisibility(View.GONE);
					} else {
						if (m_frameLayout != null) {
							m_frameLayout.setVisibility(View.VISIBLE);
							m_frameLayout.requestFocus();
						}
            	    	m_webview.setVisibility(View.VISIBLE);
            	    	m_webview.requestFocus();
            	    }
				} catch (Exception e) {
				}
        	}
        });
    }

    public boolean isWebView()
    {
        // A view hidden after an error is INVISIBLE, not GONE, so it still counts as shown here.
        return (m_webview == null) ? false : m_webview.getVisibility() != View.GONE;
    }
    
    public void clearWebViewCache(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                    try {
                        if (m_webview != null) {
                    // The true argument clears the disk cache files as well as the memory cache.
                    m_webview.clearCache(true);
                        }
					} catch (Exception e) {
					}
            }
        });
    }
    
    public void backView(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                    try {
                        if (m_webview != null) {
                    // Calls a backView function that the loaded page must define; the call runs
                    // inside the page, so a missing function only affects the page.
                    m_webview.loadUrl("javascript:backView();");
                }
					} catch (Exception e) {
					}
            }
        });
    }
    
    /**
     * Returns with no effect whether or not a web view exists.
     */
    public void initTransform()
    {
        if (m_webview == null)
            return;
    }

	/**
	 * Returns with no effect whether or not a web view exists.
	 */
	public void updateTransform()
	{
	    if (m_webview == null) return;
	}

	/**
	 * Scales the whole frame, with the spinner, about the view's pivot, which is its centre by
	 * default.
	 */
	public void setScale(final float x, final float y, final Activity activity)
	{
	    if (m_webview == null) return;
	    activity.runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
                m_frameLayout.setScaleX(x);
                m_frameLayout.setScaleY(y);
	        }
	    });
	}

	/**
	 * Moves the frame in pixels on top of its layout position; posx and posy are not updated.
	 */
	public void setTranslate(final int x, final int y, final Activity activity)
	{
	    if (m_webview == null) return;
	    activity.runOnUiThread(new Runnable()
	    {
	        @Override
	        public void run()
	        {
                m_frameLayout.setTranslationX(x);
                m_frameLayout.setTranslationY(y);
	        }
	    });
	}

	/**
	 * Skipped when x and y equal the stored position. Otherwise the frame's padding becomes left
	 * x, top y, right -x and bottom -y, so x=10 and y=5 give the padding 10, 5, -10, -5.
	 */
	public void setOffset(final int x, final int y, final Activity activity)
	{
		if (m_webview == null) return;
		if (UnityWebview.this.posx == x && UnityWebview.this.posy == y) return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UnityWebview.this.m_frameLayout.setPadding(x, y, -x, -y);
			}
		});
	}
    /**
     * Rebuilds the window placement from the stored position and size plus half of a positive
     * offset_x; posx=40 and offset_x=100 give x=90. The frame must be attached as a window, which
     * only window manager mode does, because removeView is called first.
     */
    public void setOffset_ver2(final Activity activity)
    {
		if (m_webview == null) return;
		if (UnityWebview.this.posx == offset_x && UnityWebview.this.posy == offset_y) return;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

				WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WINDOW_FLAGS, PixelFormat.TRANSLUCENT);
				windowParams.screenOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				windowParams.gravity = Gravity.TOP | Gravity.LEFT;
				// Placed as openURL places it, with half the offset added when it is positive.
				windowParams.x =  UnityWebview.this.posx + ((offset_x > 0) ? offset_x / 2 : 0);
				windowParams.y = UnityWebview.this.posy;
				windowParams.width = UnityWebview.this.width;
				windowParams.height = UnityWebview.this.height;
				m_frameLayout.setSystemUiVisibility(SYSTEM_UI_FLAGS);
				windowManager.removeView(m_frameLayout);
				windowManager.addView(m_frameLayout, windowParams);
			}
		});
    }

	public String getURL()
	{
		if(m_webview == null) return "";
        return m_NowOpenURL;
	}

    public String getPrevURL()
    {
        if (m_webview == null)
            return "";
        // With history [A, B] and B current, index 1 yields A; an empty history or index 0 gives
        // an empty string.
        WebBackForwardList history = m_webview.copyBackForwardList();
        if (history.getSize() <= 0 || history.getCurrentIndex() <= 0)
            return "";
        return history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
    }
    
    /**
     * Sets the flag on the activity's whole window, not only on the web view.
     */
    public void setHardwareAccelerationOn(Activity activity)
    {
        try {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Uses reflection to call setLayerType(int, Paint) with a software layer on the web view, and
     * returns quietly where that method does not exist. m_webview must already be set.
     */
    public void setHardwareAccelerationOff()
    {
        try {
           Class[] argsClass = new Class[2];
           argsClass[0] = int.class;
           argsClass[1] = Paint.class;
           Method method = m_webview.getClass().getMethod("setLayerType", argsClass);
           Object[] argsObject = new Object[2];
           argsObject[0] = View.LAYER_TYPE_SOFTWARE;
           argsObject[1] = null;
           method.invoke(m_webview, argsObject);
        } catch (NoSuchMethodException e) {
           return;
        } catch (IllegalArgumentException e) {
           e.printStackTrace();
        } catch (IllegalAccessException e) {
           e.printStackTrace();
        } catch (InvocationTargetException e) {
           e.printStackTrace();
        }
    }
    
    /**
     * Needs a web view, an activity and API 11 or higher. Enabling sets the window flag but does
     * not undo an earlier software layer on the web view.
     */
    public void setHardwareAccelerationEnabled(boolean enabled, final Activity activity)
    {
        if (m_webview == null) {
            return;
        }
        // sdk11未満の無視設定
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && activity != null) {
            if (enabled) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setHardwareAccelerationOn(activity);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setHardwareAccelerationOff();
                    }
                });
            }
        }

    }
    /**
     * On API 21 and up, removes every cookie without waiting on a callback, then flushes the
     * cookie store. On older versions it does nothing.
     */
    public void clearCookie()
    {
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
        } catch (Exception e) {
        }
    }

}
