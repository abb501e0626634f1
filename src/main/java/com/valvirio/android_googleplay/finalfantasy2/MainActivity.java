/*
 * Hosts a native game engine on a full-screen GLSurfaceView and acts as its bridge back into Java.
 * onCreate reads the language byte, builds the file tables and calls native init. After that, the
 * GL thread drives onDrawFrame, which finishes any pending resume, hands one queued network result
 * to native code and calls render each frame. onSurfaceChanged fits a 3:2 game area into the
 * surface and stores its size and margins in static fields, which touch handling and the view
 * getters read. The static helpers for HTTP, JSON, sound, files, timing and frame readback reach
 * instance state through m_MyActivity, so that field must be set before the helpers run.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ires.ConnectResult;
import ires.NetConnection;
import ires.WebViewConnect;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements GLSurfaceView.Renderer, NetConnection.NetConnectionInterface
{
    public enum FF2AppModeEnum
    {
        FF2_STANDALONE,            // stand alone version
        FF2_PORTAL                // portal version
    }

    /**
     * Passed to each FF2FileManager call that takes a mode, so table setup, archive loading,
     * seeking, sizing, loading and save creation all use the stand-alone variant.
     */
    public final static FF2AppModeEnum FF2_APP_MODE = FF2AppModeEnum.FF2_STANDALONE;
    private FF2FileManager m_fileMgr;
    public int m_Count;
    public GLSurfaceView m_GLSurfaceView;
    /**
     * Set in onPause and cleared by the first onDrawFrame that finds the keyguard no longer
     * restricting input; while it is set, onSurfaceChanged may skip recomputing the layout.
     */
    public boolean m_Suspend_f;
    /**
     * Once true, onDrawFrame returns before any native call, so nothing renders after appEnd has
     * called quit.
     */
    public boolean m_AppEnd_f;
    public static boolean m_IsBoot = false;
    /**
     * Static handle that the static helpers use to reach the file manager and startActivity;
     * assigned in onCreate and assigned again in onSurfaceCreated.
     */
    public static MainActivity m_MyActivity;
    public static SoundManager m_sound;
    /**
     * Layout of the letterboxed 3:2 game area, computed in onSurfaceChanged: m_Scale is fixed at
     * 2, m_ofsX and m_ofsY are the margins, m_Width and m_Height are the area size in pixels, and
     * m_RealWidth and m_RealHeight hold the full surface size.
     */
    public static int m_Scale;
    public static int m_ofsX;
    public static int m_ofsY;
    public static int m_Width;
    public static int m_Height;
    public static int m_RealWidth;
    public static int m_RealHeight;
    /**
     * First byte of the raw language resource, sign-extended from byte; stays at 0 if the resource
     * can't be read.
     */
    public static int m_Lang;

    /**
     * Stored on every frame that gets past the end check, so readFrameBuffer can issue
     * glReadPixels against the renderer's GL10.
     */
    public static GL10 m_GL;

    public FrameLayout m_Layout;

    /**
     * Queue of finished HTTP results, shared between connectionResultEvent, which appends, and
     * UpdateConnect, which takes from the head; both lock the list itself.
     */
    public static ArrayList<ConnectResult> m_connectRes = new ArrayList<ConnectResult>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        DebugLog.d("MainActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        WebViewConnect.setActivity(this);
        // The network singleton gets this activity, which implements NetConnectionInterface and so
        // can receive connectionResultEvent.
        NetConnection.getInstance().setActivity(this);

        // 音量設定 on_media_sound用音声
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        m_fileMgr = new FF2FileManager();
        // The sound manager is built on the same file manager instance that the file helpers below
        // use.
        m_sound = new SoundManager(m_fileMgr);

        m_Suspend_f = false;
        m_AppEnd_f = false;

        m_Layout = new FrameLayout(this);

        setContentView(m_Layout);
        m_GLSurfaceView = new GLSurfaceView(this);

        // The activity is its own renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame
        // run on the GL thread, not the UI thread.
        m_GLSurfaceView.setRenderer(this);

        m_Layout.addView(m_GLSurfaceView);
        m_MyActivity = this;

        InputStream ins = null;
        try
        {
            ins = getResources().openRawResource(R.raw.language);
        } catch (Exception e)
        {
        }

        // If opening the resource failed, ins is null, so both the read and the close throw and
        // are swallowed, and m_Lang keeps its default of 0.
        byte b[] = new byte[1];
        try
        {
            ins.read(b);
            m_Lang = b[0];
        } catch (Exception e)
        {
        }
        try
        {
            ins.close();
        } catch (Exception e)
        {
        }

        // Builds the file tables and loads the archive block before native init, so they already
        // exist when init runs.
        FF2FileManager.initFileTable(this);
        FF2FileManager.initDetchFileTable(this, FF2_APP_MODE);
        FF2FileManager.loadArcsvBlock(this, FF2_APP_MODE);
        // JNIメイン処理

        String libPath = null;
        try
        {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES);
            if (appInfo != null)
            {
                libPath = appInfo.nativeLibraryDir;
            }
            DebugLog.d("MainActivity", "libPath:" + libPath);
            // The library directory is given a trailing '/' when it lacks one; if the package
            // lookup throws, libPath stays null and init receives null.
            if (libPath != null && !libPath.endsWith("/"))
            {
                libPath = libPath.concat("/");
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        DebugLog.d("MainActivity", "init");
        // A nonzero result from native init ends the activity at once and skips the cutout setup;
        // super.finish is used because finish is overridden in this class.
        if (init(libPath) != 0)
        {
            DebugLog.d("MainActivity", "super.finish()");
            super.finish();
            return;
        }

        // Androidの端末のSDKバージョンが28以上であれば
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // CutoutModeをLAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGESに変更する
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
          }

        DebugLog.d("MainActivity", "end");
    }

    @Override
    protected void onDestroy()
    {
        DebugLog.d("MainActivity", "onDestroy()");

        super.onDestroy();

    }

    @Override
    protected void onPause()
    {
        DebugLog.d("MainActivity", "onPause()");
        // Stops the GL thread first, then pauses the engine and every sound and raises
        // m_Suspend_f. The matching resume does not happen in onResume but in the first
        // onDrawFrame after unlock.
        m_GLSurfaceView.onPause();
        super.onPause();

        pause();

        m_sound.pauseAll(true);

        m_Suspend_f = true;

    }

    @Override
    protected void onResume()
    {
        DebugLog.d("MainActivity", "onResume()");
        super.onResume();

        // Only restarts the GL thread; the engine and sound resume later, in onDrawFrame, once it
        // sees m_Suspend_f.
        m_GLSurfaceView.onResume();
    }

    // 全画面表示でステータスバーなどを隠す
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // hasFocus is ignored, so immersive mode is reapplied on both gaining and losing focus.
        hideSystemUI(m_GLSurfaceView);
    }

    @Override
    public void onUserInteraction()
    {
        // Any touch or key also reapplies the flags.
        hideSystemUI(m_GLSurfaceView);
    }

    /**
     * On API 19 and later, sets immersive-sticky full screen and installs a listener that sets the
     * same flags again whenever system UI visibility changes, so bars revealed by a swipe are
     * hidden again; each call replaces the previous listener.
     */
    private void hideSystemUI(final View view)
    {
        // Viewがnullの場合は何もしない（破棄されている場合に発生）
        if (view == null)
        {
            return;
        }

        // IMMERSIVE_STICKYはAPI:19以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // OS標準のNavigationBarの操作を促さず隠す
            view.setSystemUiVisibility(
                    // 隠す
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

            // OS標準のNavigationBarの表示状態に変化があった場合に呼び出される
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // visibilityはステータスバーなどの状態を返却する
                    // 再度フルスクリーンモードに変化させる
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        view.setSystemUiVisibility(
                                // 隠す
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // Back is always consumed, even when the engine's BackKeyEvent declines it; showDialog(0)
        // builds the dialog through onCreateDialog on first use and reuses it afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (BackKeyEvent())
            {
                // 終了確認ダイアログを表示
                showDialog(0);

            }
            return true;
        }
        // Other keys report unhandled and are never passed to the Activity's own onKeyDown.
        return false;
    }

    /**
     * Shuts down in a fixed order: the flag makes onDrawFrame return early, when-dirty render mode
     * stops continuous frames, native quit is called, and super.finish closes the activity because
     * finish itself is overridden.
     */
    public void appEnd()
    {
        DebugLog.d("MainActivity", "appEnd()");
        m_AppEnd_f = true;

        m_GLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        quit();
        super.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Only id 0 builds a dialog; any other id returns null.
            case 0:
                String title = getResources().getString(R.string.DIG_TITLE);
                String mess = getResources().getString(R.string.DIG_MESSAGE);
                String pos = getResources().getString(R.string.DIG_POSITIVE);
                String neg = getResources().getString(R.string.DIG_NEGATIVE);

                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setIcon(R.drawable.icon);
                ad.setTitle(title);
                ad.setMessage(mess);
                ad.setPositiveButton(pos,
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                // Confirming runs the full shutdown through appEnd.
                                appEnd();
                            }
                        });

                ad.setNegativeButton(neg,
                        new DialogInterface.OnClickListener()
                        {

                            // Cancel takes no action; the alert dismisses itself when a button is
                            // pressed.
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                            }
                        });
                dialog = ad.create();
                break;

        }

        return dialog;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        WebViewConnect.setActivity(this);
        DebugLog.d("MainActivity", "onSurfaceCreated()");
        m_MyActivity = this;

    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        DebugLog.d("MainActivity", "onSurfaceChanged()");
        KeyguardManager km;
        km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // While suspended with the lock screen still restricting input, the new size is ignored
        // and the previous layout is kept.
        if (m_Suspend_f && km.inKeyguardRestrictedInputMode())
        {
            return;
        }
        int w, h;
        m_RealWidth = width;
        m_RealHeight = height;
        m_Scale = 2;

        w = 3;
        h = 2;

        // Fits the largest 3:2 rectangle into the surface, using the smaller of width/3 and
        // height/2 as the unit. For example, 1920x1080 gives units 640 and 540, so the area is
        // 1620x1080 with m_ofsX 150 and m_ofsY 0; 1080x1920 gives unit 360, so the area is
        // 1080x720 with m_ofsY 600.
        double nw = (double) width / w;
        double nh = (double) height / h;
        if (nw < nh)
        {
            nh = nw;
        }
        width = (int) (nh * w);
        height = (int) (nh * h);
        m_ofsX = (m_RealWidth - width) / 2;
        m_ofsY = (m_RealHeight - height) / 2;
        m_Width = width;
        m_Height = height;
    }

    /**
     * Stays set across calls from an edge-started down until that gesture's up or cancel arrives.
     */
    public boolean m_touchEventDisable = false;         //タッチイベントを無効にするフラグ（ステータスバー内のタッチ開始を無視）
    public int m_touchBeforeAction = MotionEvent.ACTION_UP;

    public boolean onTouchEvent(MotionEvent evt)
    {
        int action = evt.getAction();

        int i, max;
        float wx, wy;
        // At most two pointers are forwarded; any further pointers are ignored, and an unused
        // second slot stays at 0.
        i = evt.getPointerCount();
        if (i <= 2)
        {
            max = i;
        } else
        {
            max = 2;
        }

        float x[] = new float[2];
        float y[] = new float[2];
        x[0] = 0.0f;
        y[0] = 0.0f;
        x[1] = 0.0f;
        y[1] = 0.0f;
        for (i = 0; i < max; i++)
        {
            wx = evt.getX(i);
            wy = evt.getY(i);
            wx = wx - m_ofsX;
            wy = wy - m_ofsY;
            // Coordinates become fractions of the game area: 0 to 1 inside it and outside that
            // range in the margins. For example, a tap at (960, 540) on a 1920x1080 surface gives
            // (0.5, 0.5).
            wx = wx / m_Width;
            wy = wy / m_Height;
            x[i] = wx;
            y[i] = wy;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Configuration config = getResources().getConfiguration();
            int smallestWidth = config.smallestScreenWidthDp;
            // Edge filtering applies only on devices whose smallest width is at least 600dp, and
            // it checks only the first pointer's normalized y.
            if ( 600 <= smallestWidth )
            {
                // A down within the top or bottom 3% of the game area, that is y at most 0.03 or
                // at least 0.97, starts discarding the whole gesture.
                wy = y[0];
                // 画面端でのタッチ開始の場合は、無効フラグを立てる
                if ( ((wy <= 0.03f) || (0.97f <= wy)) && (action == MotionEvent.ACTION_DOWN) )
                {
                    m_touchEventDisable = true;
                }
                // 無効フラグが立ってたら、この後タッチイベントを捨てる
                if (m_touchEventDisable)
                {
                    // タッチ終了が来たら、無効フラグを下ろす
                    if ( action == MotionEvent.ACTION_UP )
                    {
                        m_touchEventDisable = false;
                    }
                    if ( action == MotionEvent.ACTION_CANCEL )
                    {
                        m_touchEventDisable = false;
                    }
                    // いったん戻り
                    return true;
                }
            }
        }

        // The action comes from getAction without masking, so for ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP the pointer-index bits reach native code as part of the value.
        touch(action, max, x[0], y[0], x[1], y[1]);

        return true;
    }

    /**
     * Frame-timing counters written only by getCurrentFrame and read through getFps and getMspf.
     */
    static int m_Fps = 0;
    static int m_FpsCount;
    static long m_LastTime;
    static long m_Mspf = 16;
    static long m_PrivTime;

    public void onDrawFrame(GL10 gl)
    {
        try
        {
            if (m_AppEnd_f)
            {
                return;
            }
            // Kept so readFrameBuffer can read pixels through the same GL10.
            m_GL = gl;

            synchronized(this)
            {
                // Resume after a pause is deferred to this point and retried each frame until the
                // keyguard no longer restricts input; only then are sounds unpaused and the engine
                // resumed.
                if (m_Suspend_f)
                {
                    KeyguardManager km;
                    km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    if (km.inKeyguardRestrictedInputMode())
                    {
                        return;
                    }
                    m_Suspend_f = false;
                    m_sound.pauseAll(false);
                    resume();
                }

                // Hands at most one queued network result to native code, on the GL thread, before
                // rendering.
                UpdateConnect();
                render();
            }
        } catch (Exception e)
        {
            // Any exception thrown during a frame is logged through trace and that frame is
            // dropped; the GL loop keeps calling onDrawFrame.
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "onDrawFrame() e.toString()");
            trace(msg);
        }
    }

    /**
     * Returns 0 on success; any other value makes onCreate finish the activity.
     */
    public native int init(String libPath);

    public native void render();

    public native void resume();

    public native void pause();

    // 通常の終了は無効化し、終了はappEnd()から行う
    @Override
    public void finish()
    {
    }

    public native void quit();

    public native void touch(int type, int count, float x1, float y1, float x2, float y2);

    public native void NativeHttpConnectionResponce(int code, int content_length);

    public native void NativeHttpConnectionDidFailWithError(String url, String err);

    public native void NativeHttpConnectionReceiveData(byte data[]);

    public native void NativeHttpConnectionDidFinish();

    /**
     * A true result lets the back key open the exit dialog.
     */
    public native boolean BackKeyEvent();

    /**
     * Loads the native library when the class is initialized, before any native method can be
     * called.
     */
    static
    {
        System.loadLibrary("jniproxy");
    }

    public static void connectHTTP(String method, String url, byte data[], int content_length)
    {
        // NetConnection picks GET or POST from the data; the engine gives no content type or timeout.
        NetConnection.getInstance().connect(url, "application/x-www-form-urlencoded", data, 30);
    }

    public static void cancelHTTP()
    {
        NetConnection.getInstance().cancel();
    }

    @Override
    public void connectionResultEvent(int code, int content_length, byte[] data, String url, String msg)
    {
         // Every result is queued with m_finish set. A non-null url becomes m_tag, which
         // UpdateConnect treats as marking a failure, and any data is added through appendBytes.
         synchronized( m_connectRes ){
        	ConnectResult cr = new ConnectResult() ;
        	cr.m_code = code ;
        	cr.m_content_length = content_length ;
        	if ( data != null ){
        		cr.appendBytes( data ) ;
        	}
        	if ( url != null ){
        		cr.m_tag = url ;
        	}
        	if ( msg != null ){
        		cr.m_msg = msg ;
        	}
        	cr.m_finish = true ;
        	m_connectRes.add( cr ) ;
        }
    }

    /**
     * Delivers at most one result per call, from the head of the queue, in a fixed order: response
     * code and length, then either the error (when m_tag is non-empty) or the data, then finish.
     * Because connectionResultEvent always sets m_finish, the head is always removed, so a backlog
     * of N results takes N frames to drain.
     */
    public void UpdateConnect()
    {
    	synchronized(m_connectRes){
    		if ( m_connectRes.size() > 0 ){
    			ConnectResult	cr = m_connectRes.get( 0 ) ;
    			if ( cr.m_finish || cr.m_tag.length() > 0 ){
    				m_connectRes.remove(0) ;
    				NativeHttpConnectionResponce( cr.m_code, cr.m_content_length ) ;
    				if ( cr.m_tag.length() > 0 ){
    					NativeHttpConnectionDidFailWithError( cr.m_tag, cr.m_msg ) ;
    				}
    				else{
    					NativeHttpConnectionReceiveData( cr.m_data ) ;
    				}
    				if ( cr.m_finish == true ){
    					NativeHttpConnectionDidFinish() ;
    				}
    			}
    		}
    	}
    }

    // JSON系メソッド
    public static JSONObject createJson(String data)
    {
        // Returns null, after printing the stack trace, when the text is not a valid JSON object;
        // callers must check before using the result.
        JSONObject json = null;
        String utf8 = WebViewConnect.convertToUTF8(data);
        try
        {
            json = new JSONObject(utf8);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueString(JSONObject json, String key, String value)
    {
        // Only this setter passes the key and value through convertToUTF8; the other setters store
        // them as given.
        String utf8Key = WebViewConnect.convertToUTF8(key);
        String utf8Value = WebViewConnect.convertToUTF8(value);
        try
        {
            // accumulate adds a new key as given, but a repeated key turns the entry into an
            // array; for example, setting "a" to 1 and then to 2 yields [1,2].
            json.accumulate(utf8Key, utf8Value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueBoolean(JSONObject json, String key, boolean value)
    {
        try
        {
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueInt(JSONObject json, String key, int value)
    {
        try
        {
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueLong(JSONObject json, String key, long value)
    {
        try
        {
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueFloat(JSONObject json, String key, float value)
    {
        try
        {
            // A NaN or infinite value makes accumulate throw; the object is then returned
            // unchanged after the stack trace is printed.
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueDouble(JSONObject json, String key, double value)
    {
        try
        {
            // As with the float setter, a NaN or infinite value leaves the object unchanged.
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueJSONObject(JSONObject json, String key, JSONObject value)
    {
        try
        {
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject jsonSetValueJSONArray(JSONObject json, String key, JSONArray value)
    {
        try
        {
            json.accumulate(key, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONArray createJSONArray()
    {
        return new JSONArray();
    }

    public static JSONArray jsonArrayAddObject(JSONArray array, Object obj)
    {
        // put appends at the end, and the same array is returned so calls can be chained.
        array.put(obj);
        return array;
    }

    public static JSONArray jsonArrayAddInt(JSONArray array, int num)
    {
        array.put(num);
        return array;
    }

    public static JSONArray jsonArrayAddJSONObject(JSONArray array, JSONObject json)
    {
        array.put(json);
        return array;
    }

    public static String jsonToString(JSONObject json)
    {
        // Serializes compactly and passes the text through convertToUTF8 before returning it.
        return WebViewConnect.convertToUTF8(json.toString());
    }

    public static int jsonParseInt(JSONObject json, String name, int defaultNum)
    {
        int ret = defaultNum;
        try
        {
            // Like the other parse helpers, this returns the default when the key is missing or
            // can't be coerced; org.json coerces where it can, so the string "12" reads as 12.
            ret = json.getInt(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultNum;
        }
        return ret;
    }

    public static long jsonParseLong(JSONObject json, String name, long defaultNum)
    {
        long ret = defaultNum;
        try
        {
            ret = json.getLong(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultNum;
        }
        return ret;
    }

    public static boolean jsonParseBool(JSONObject json, String name, boolean defaultBool)
    {
        boolean ret = defaultBool;
        try
        {
            ret = json.getBoolean(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultBool;
        }
        return ret;
    }

    public static float jsonParseFloat(JSONObject json, String name, float defaultNum)
    {
        double ret = defaultNum;
        try
        {
            // Reads the value as a double and narrows it, so values beyond float precision are
            // rounded.
            ret = json.getDouble(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultNum;
        }
        return (float) ret;
    }

    public static double jsonParseDouble(JSONObject json, String name, double defaultNum)
    {
        double ret = defaultNum;
        try
        {
            ret = json.getDouble(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultNum;
        }
        return ret;
    }

    public static JSONObject jsonParseJSON(JSONObject json, String name, JSONObject defaultJson)
    {
        JSONObject ret = defaultJson;
        try
        {
            ret = json.getJSONObject(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultJson;
        }
        return ret;
    }

    public static JSONArray jsonParseJSONArray(JSONObject json, String name, JSONArray defaultArray)
    {
        JSONArray ret = defaultArray;
        try
        {
            ret = json.getJSONArray(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultArray;
        }
        return ret;
    }

    public static JSONObject jsonArrayParseJSONObject(JSONArray array, int index, JSONObject defaultJson)
    {
        JSONObject ret = defaultJson;
        try
        {
            ret = array.getJSONObject(index);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultJson;
        }
        return ret;
    }

    public static String jsonArrayParseJSONString(JSONArray array, int index, String defaultString)
    {
        String ret = defaultString;
        try
        {
            // The element is cast to String; only a JSONException, such as one for an out-of-range
            // index, falls back to the default.
            ret = (String) array.get(index);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultString;
        }
        return ret;
    }



    public static String jsonParseString(JSONObject json, String name, String defaultString)
    {
        String ret = defaultString;
        try
        {
            ret = json.getString(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            ret = defaultString;
        }
        // A found value and a non-null default both pass through convertToUTF8; a null default
        // comes back as null.
        return (ret == null) ? null : WebViewConnect.convertToUTF8(ret);
    }

    public static int jsonChildrenNum(JSONObject json)
    {
        // Counts top-level keys only.
        return json.length();
    }

    public static int jsonArrayChildrenNum(JSONArray array)
    {
        return array.length();
    }

    public static boolean isGotURLWebView()
    {
        return WebViewConnect.isGotURLWebView();
    }

    public static void openWebView(String ver, String tag, int x, int y, int width, int height, float defaultFontSize)
    {
        WebViewConnect.openWebView(ver, tag, x, y, width, height, defaultFontSize);
    }

    public static void closeWebView()
    {
        WebViewConnect.closeWebView();
    }

    public static native void encode(byte[] data, int len);

    public static native void encodeGP(byte[] data, int len);

    /**
     * Frame numbers advance 60 times per second: milliseconds times 6, divided by 100. The call
     * sleeps 1 ms at a time until the number differs from currentFrame; for example, with
     * currentFrame 60 starting at t=1000, it waits until t reaches 1017 (6102/100 = 61) and
     * returns 61.
     */
    public static long getCurrentFrame(long currentFrame)
    {
        long t = System.currentTimeMillis();
        long f;
        f = t * 6 / 100;

        while (f == currentFrame)
        {
            try
            {
                Thread.sleep(1);
            } catch (Exception e)
            {
            }
            f = System.currentTimeMillis() * 6 / 100;
        }
        m_FpsCount++;

        // m_Mspf uses t read before the wait, so it measures the time between the start of this
        // call and the start of the previous one.
        m_Mspf = t - m_PrivTime;
        m_PrivTime = t;
        // m_Fps is refreshed about once a second with the number of calls counted since; because
        // m_LastTime starts at 0, the first call publishes 1.
        if (t - m_LastTime >= 1000)
        {
            m_Fps = m_FpsCount;
            m_FpsCount = 0;
            m_LastTime = t;
        }
        return f;
    }

    public static int getFps()
    {
        return m_Fps;
    }

    public static long getMspf()
    {
        return m_Mspf;
    }

    /// メモリ確認
    public static void memory()
    {
        // Native heap sizes are converted from bytes to KB by integer division.
        long free = Debug.getNativeHeapFreeSize() / 1024;
        long alloc = Debug.getNativeHeapAllocatedSize() / 1024;
        DebugLog.d("MainActivity", "memory() alloc:" + Long.toString(alloc) + "KB free:" + Long.toString(free) + "KB");
        trace("alloc:" + Long.toString(alloc) + "KB free:" + Long.toString(free) + "KB");
    }

    public static void playSound(int sindex, String file, boolean loop)
    {
        DebugLog.d("MainActivity", "playSound(" + sindex + ", " + file + ", " + loop + ") ");
        try
        {
            // Strips everything from the first '.', so "bgm.ogg" and "bgm.v2.ogg" both become
            // "bgm"; a name without a dot passes unchanged.
            int i = file.indexOf('.');
            if (i != -1)
            {
                file = file.substring(0, i);
            }
            // Errors, including a null file name, are logged through trace and not rethrown; the
            // other sound helpers behave the same way.
            m_sound.play(sindex, file, loop, m_MyActivity);
        } catch (Exception e)
        {
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "playSound(" + sindex + ", " + file + ", " + loop + ") " + msg);
            trace(msg);
        }
    }

    public static void stopSound(int sindex)
    {
        DebugLog.d("MainActivity", "stopSound(" + sindex + ") ");
        try
        {
            m_sound.stop(sindex);
        } catch (Exception e)
        {
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "stopSound(" + sindex + ") " + msg);
            trace(msg);
        }
    }

    public static void pauseSound(int sindex, boolean pause)
    {
        DebugLog.d("MainActivity", "pauseSound(" + sindex + ", " + pause + ") ");
        try
        {
            m_sound.pause(sindex, pause);
        } catch (Exception e)
        {
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "pauseSound(" + sindex + ", " + pause + ") " + msg);
            trace(msg);
        }
    }

    public static void setSoundVolume(int sindex, float l, float r)
    {
        DebugLog.d("MainActivity", "setSoundVolume(" + sindex + ", " + l + ", " + r + ") ");
        try
        {
            m_sound.setVolume(sindex, l, r);
        } catch (Exception e)
        {
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "setSoundVolume(" + sindex + ", " + l + ", " + r + ") " + msg);
            trace(msg);
        }
    }

    public static int getSoundState(int sindex)
    {
        // Returns 0 when the sound manager throws.
        int state = 0;
        try
        {
            state = m_sound.getState(sindex);
        } catch (Exception e)
        {
            String msg;
            msg = e.toString();
            DebugLog.d("MainActivity", "getSoundState(" + sindex + ") " + msg);
            trace(msg);
        }
        return state;
    }

    public void onCompletion(MediaPlayer mp)
    {
    }

    public static int openFile(String fileName)
    {
        // Each file helper goes through m_MyActivity and its m_fileMgr, so it needs onCreate to
        // have run first.
        return m_MyActivity.m_fileMgr.openFile(fileName);
    }

    public static int seekFile(int fileId, int offset, int mode)
    {
        return m_MyActivity.m_fileMgr.seekFile(fileId, offset, mode, m_MyActivity, FF2_APP_MODE);
    }

    public static void closeFile(int fileId)
    {
        m_MyActivity.m_fileMgr.closeFile(fileId);
    }

    public static int getFileSize(int fileId)
    {
        return m_MyActivity.m_fileMgr.getFileSize(fileId, m_MyActivity, FF2_APP_MODE);
    }

    public static byte[] loadFile(int fileId, int size) throws Exception
    {
        return m_MyActivity.m_fileMgr.loadFile(fileId, size, m_MyActivity, FF2_APP_MODE);
    }

    public static int getFileSizeAsset(String fileName)
    {
        return FF2FileManager.getFileSizeAsset(fileName, m_MyActivity);
    }

    public static byte[] loadFileAsset(String fileName)
    {
        return FF2FileManager.loadFileAsset(fileName, m_MyActivity);
    }

    public static void createSaveFile(int size)
    {
        FF2FileManager.createSaveFile(size, m_MyActivity, FF2_APP_MODE);
    }

    public static void trace(String log)
    {
        DebugLog.d("MainActivity", log);
    }

    public static byte[] readFrameBuffer(int x, int y, int width, int height)
    {
        // Allocates 4 bytes per pixel for RGBA; for example, 320x240 gives 307200 bytes. If m_GL
        // is unset or the read throws, the zero-filled buffer is still returned.
        byte buf[] = new byte[width * height * 4];
        if (m_GL != null)
        {
            try
            {
                ByteBuffer linear = ByteBuffer.wrap(buf);
                linear.position(0);
                // Pack alignment 4 matches RGBA rows, so the rows carry no padding; glReadPixels
                // returns rows starting from the bottom edge of the framebuffer.
                m_GL.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 4);
                m_GL.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, linear);
            } catch (Exception e)
            {
                DebugLog.d("MainActivity", "readFrameBuffer(" + x + ", " + y + ", " + width + ", " + height + ") Exception");
                e.printStackTrace();
            }
        }
        return buf;
    }

    public static int getScale()
    {
        // These geometry getters return the values last stored by onSurfaceChanged, which are all
        // 0 before the first surface change.
        return m_Scale;
    }

    public static int getViewOfsX()
    {
        return m_ofsX;
    }

    public static int getViewOfsY()
    {
        return m_ofsY;
    }

    public static int getViewWidth()
    {
        return m_Width;
    }

    public static int getViewHeight()
    {
        return m_Height;
    }

    public static int getViewRealWidth()
    {
        return m_RealWidth;
    }

    public static int getViewRealHeight()
    {
        return m_RealHeight;
    }

    public static void webTo()
    {
        // Opens a fixed web page through ACTION_VIEW in whichever app handles it, starting the
        // intent from m_MyActivity.
        Uri uri = Uri.parse("https://www.publisher.example/privacy/");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        m_MyActivity.startActivity(i);
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static int getLanguage()
    {
        // Returns the signed byte read in onCreate.
        return m_Lang;
    }
}
