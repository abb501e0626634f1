/*
 * Shows a full-screen download screen. The activity starts a ResourceDownload. A SurfaceView runs
 * its own thread that alternates a state-machine tick (doRun) with a frame draw (doDraw) at about
 * 60 per second. Touches arrive on the UI thread, are queued as TouchEventInfo records, and are
 * drained by the render thread only once the error dialog is fully shown. All layout uses a
 * 480×320 virtual screen that is scaled uniformly and letterboxed into the real surface. The loop
 * ends when m_appQuit is set, and an unfinished download is then cancelled.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ResourceDownloadActivity extends FragmentActivity
{
    /**
     * Read by the render thread on every pass of run(); setting it ends the loop and triggers
     * download cancellation.
     */
    private volatile boolean m_appQuit = false;
    /**
     * True between onResume and onPause; while it is false the render thread only sleeps and
     * neither ticks nor draws.
     */
    private volatile boolean m_appPause = false;
    private ResourceDownloadView m_view; 

    /**
     * Holds the most recently created instance; exitApp reaches the activity through it.
     */
    private static ResourceDownloadActivity m_ResourceDownloadActivity = null;

    ResourceDownload m_resourceDownload;

    private float m_touchX = 0.0f;
    private float m_touchY = 0.0f;
    /**
     * Last mapped action; an unmapped MotionEvent action leaves it unchanged, so the queued record
     * repeats the previous action.
     */
    private int m_touchAction = TOUCH_NONE;
    public static final int TOUCH_NONE = 0;
    public static final int TOUCH_DOWN = 1;
    public static final int TOUCH_MOVE = 2;
    public static final int TOUCH_UP = 3;
    
    class TouchEventInfo
    {
        float x;
        float y;
        int action;

        TouchEventInfo(float x, float y, int action)
        {
            this.x = x;
            this.y = y;
            this.action = action;
        }
    }
    /**
     * Filled by onTouchEvent on the UI thread and drained in order by dialogButtonPushProc on the
     * render thread, hence the synchronized wrapper.
     */
    private List<TouchEventInfo> m_touchEventAry = Collections.synchronizedList(new LinkedList<TouchEventInfo>());
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stored before anything else so exitApp can find this instance even from the dialog
        // fragment.
        m_ResourceDownloadActivity = this;

        m_resourceDownload = ResourceDownload.newInstance(this);

        DebugLog.d("ResourceDownloadActivity onCreate", "resource Download");

        // Creating the view registers its surface callbacks; the render thread only starts once
        // the surface exists.
        m_view = new ResourceDownloadView(this);

        setContentView(m_view);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Enables ticking and drawing in run(); onPause clears it again.
        m_appPause = true;
        // Applies the immersive flags on resume; hideSystemUI later adds the layout flags and the
        // re-hide listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && m_view != null)
        {
            m_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }      
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_appPause = false;

        DebugLog.d("ResourceDownloadActivity", "onPause()");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        m_appQuit = true;

        DebugLog.d("ResourceDownloadActivity", "onDestroy()");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_CANCEL is treated as a release, so a cancelled gesture can still complete a
        // button press if it ends over that button.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            m_touchAction = TOUCH_DOWN;
            break;

        case MotionEvent.ACTION_MOVE:
            m_touchAction = TOUCH_MOVE;
            break;

        case MotionEvent.ACTION_UP:
            m_touchAction = TOUCH_UP;
            break;
            
        case MotionEvent.ACTION_CANCEL:
            m_touchAction = TOUCH_UP;
            break;        }

        m_touchX = event.getX();
        m_touchY = event.getY();
        
        // Every event is queued, including moves, so the dialog logic can replay the down/move/up
        // sequence in order.
        m_touchEventAry.add(new TouchEventInfo(m_touchX, m_touchY, m_touchAction));

        return super.onTouchEvent(event);
    }

    public void onBackPressed()
    {
        // Leaving is confirmed through a dialog instead of finishing at once; the fragment manager
        // keeps it across configuration changes.
        new ExitDialogFragment().show(getSupportFragmentManager(), "alert_dialog");
    }

    public static class ExitDialogFragment extends DialogFragment
    {
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String DIG_TITLE = getResources().getString(R.string.DIG_TITLE);
            String DIG_MESSAGE = getResources().getString(R.string.DIG_MESSAGE);
            String DIG_POSITIVE = getResources().getString(R.string.DIG_POSITIVE);
            String DIG_NEGATIVE = getResources().getString(R.string.DIG_NEGATIVE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setIcon(R.drawable.icon);
            dialog.setTitle(DIG_TITLE);
            dialog.setMessage(DIG_MESSAGE);
            dialog.setPositiveButton(DIG_POSITIVE,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                    // Confirming goes through the static instance, which also stops the render
                    // loop.
                    exitApp();
                }
            });
            dialog.setNegativeButton(DIG_NEGATIVE,new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,int which)
                {
                }
            });
            return dialog.create();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Re-hides the system bars whenever focus returns, for example after the exit dialog
        // closes.
        hideSystemUI(m_view);
    }

    @Override
    public void onUserInteraction()
    {
        hideSystemUI(m_view);
    }

    /**
     * Sets immersive full-screen flags and installs a listener that reapplies the same flags
     * whenever the system bars change visibility, so they hide again after the user reveals them.
     */
    private void hideSystemUI(View view)
    {
        if(view == null)
        {
            return;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            view.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener()
                    {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        }
                    });

        }
    }

    public static ResourceDownloadActivity getInstance()
    {
        return m_ResourceDownloadActivity;
    }

    public static void exitApp()
    {
        ResourceDownloadActivity activity = ResourceDownloadActivity.getInstance();

        // Setting the flag before finish() stops run() on its next check and makes it cancel an
        // incomplete download.
        activity.m_appQuit = true;
        activity.finish();
    }

    /**
     * Renders the download screen and owns the render thread. Each pass runs doRun to advance the
     * state machine and fades, then locks the surface and calls doDraw, then waits out the rest of
     * the frame budget.
     */
    class ResourceDownloadView extends SurfaceView implements SurfaceHolder.Callback, Runnable
    {
        /**
         * Virtual screen size; all drawing and hit-testing coordinates are in these units.
         */
        public static final int GWX = 480;
        public static final int GWY = 320;

        int m_width = 1920;
        int m_height = 1080;

        /**
         * Uniform factor from virtual to surface pixels. Both scale fields are always set to the
         * same value by surfaceChanged.
         */
        float m_scaleWidth = 1.0f;
        float m_scaleHeight = 1.0f;

        // 左右か上下どっちかにマージンが入る
        float m_marginWidth = 0;
        float m_marginHeight = 0;

        SurfaceHolder m_surfaceHolder;

        Thread m_runThread;
        Paint m_paint;
        Matrix m_matrix;

        /**
         * Counts logic ticks; MODE_FREE waits for 30 of them before starting the download.
         */
        int m_loopCount = 0;
        int m_drawCount = 0;

        float m_fpsResult = 0;

        public static final int MODE_ERROR = -1;
        public static final int MODE_FREE = 0;
        public static final int MODE_START = 1;
        public static final int MODE_DOWNLOADIND = 2;
        public static final int MODE_FADEOUT = 3;
        public static final int MODE_EXIT = 100;
        public static final int MODE_APP_FINISH = 200;
        
        /**
         * Current state: FREE waits, START launches the download, DOWNLOADIND polls it, ERROR
         * shows the dialog, FADEOUT waits for the dialog to vanish, EXIT idles, and APP_FINISH
         * closes the app.
         */
        int m_modeState = MODE_FREE;
        /**
         * Non-zero while the error dialog should be visible; doRun fades the dialog in while this
         * is set and out once it is ERROR_NONE.
         */
        int m_errorCode = 0;
        /**
         * Target state that MODE_FADEOUT switches to once the dialog alpha reaches 0.
         */
        int m_nextModeState = MODE_FREE;
        public static final int ERROR_ERROR = -1;
        public static final int ERROR_OUT_RANGE = -2;
        public static final int ERROR_CONNECTION_ERROR = -3;
        public static final int ERROR_STRAGE_NOT_FREE = -4;
        public static final int ERROR_NONE = 0;

        int m_progressMax = 0;
        int m_progressNow = 0;
        float m_progressPer = 0.0f;

        Resources m_res = null;
        
        public ResourceDownloadView(Context context)
        {
            super(context);

            m_res = context.getResources();

            m_surfaceHolder = getHolder();
            // RGBA_8888 gives the alpha needed for the fading dialog and the curtain overlay.
            m_surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            m_surfaceHolder.addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
            m_surfaceHolder = holder;

            m_paint = new Paint();
            m_matrix = new Matrix();

            m_paint.setAntiAlias(true);

            // Bitmaps come from the app's assets and are reloaded each time the surface is
            // created, since surfaceDestroyed recycles them.
            m_imageActive.load("active.png");
            m_imageBar1.load("bar1.png");
            m_imageBar2.load("bar2.png");
            m_imageCli_l_b.load("cli_l_b.png");
            m_imageErrorbg.load("errorbg.png");
            m_imageNoactive.load("noactive.png");

            m_imageCli_l_b.setFilterBitmap(true);
            m_imageCli_l_b.setAntiAlias(true);

            m_imageBar1.setFilterBitmap(true);
            m_imageBar1.setAntiAlias(true);
            
            m_imageBar2.setFilterBitmap(true);
            m_imageBar2.setAntiAlias(true);

            m_imageActive.setFilterBitmap(true);
            m_imageActive.setAntiAlias(true);

            m_imageNoactive.setFilterBitmap(true);
            m_imageNoactive.setAntiAlias(true);

            m_imageErrorbg.setFilterBitmap(true);
            m_imageErrorbg.setAntiAlias(true);

            // The thread is created only once, so a recreated surface reuses the running loop,
            // which idles while the holder is null.
            if (m_runThread == null)
            {
                m_runThread = new Thread(this);
                m_runThread.start();
            }

        }

        public void surfaceChanged(SurfaceHolder holder, int format,
                int width, int height)
        {
            m_surfaceHolder = holder;

            m_width = width;
            m_height = height;

            // Picks the smaller axis ratio so the whole 480×320 area fits. For example, at
            // 1920×1080, bx=4 and by=3.375, so the scale is 3.375, the virtual width is 1620 px
            // and each side gets a 150 px margin.
            float bx = m_width / (float) GWX;
            float by = m_height / (float) GWY;

            if (bx > by)
            {
                m_scaleWidth = m_scaleHeight = by;
                m_marginWidth = (m_width - (m_scaleWidth * GWX)) / 2;
                m_marginHeight = 0;
            }
            else
            {
                m_scaleWidth = m_scaleHeight = bx;
                m_marginWidth = 0;
                m_marginHeight = (m_height - (m_scaleHeight * GWY)) / 2;
            }

            if(m_res != null)
            {
                // Strings are loaded here and not in the constructor. Until the first
                // surfaceChanged, the text fields hold their empty placeholders and the arrays
                // draw nothing.
                m_strDownloading = m_res.getString(R.string.res_download_downloading);
                m_strError = convMultiLineString(m_res.getString(R.string.res_download_error));
                m_strConnectionError = convMultiLineString(m_res.getString(R.string.res_download_connection_error));
                m_strButtonYes = convMultiLineString(m_res.getString(R.string.res_download_retry));
                m_strButtonNo = convMultiLineString(m_res.getString(R.string.res_download_finish));
            }
            
        }

        public synchronized void surfaceDestroyed(SurfaceHolder holder)
        {
            // A null holder makes run() idle, so no canvas is locked after the surface is gone.
            // The lock waits for a frame being drawn, so its canvas and bitmaps stay valid.
            m_surfaceHolder = null;

            m_imageActive.release();
            m_imageBar1.release();
            m_imageBar2.release();
            m_imageCli_l_b.release();
            m_imageErrorbg.release();
            m_imageNoactive.release();
        }

        public void run()
        {
            final float FPS = 60;

            long beforeTime = System.currentTimeMillis();
            // A first frame that runs before any paused pass waits until 200 ms after start; the
            // paused branch resets this to 16.
            float leaveTime = 16 * 12.5f;

            long prevFrameTime = 0;
            long currentTime = 0;
            int prevDrawCount = 0;

            long lastGoTime = 0;
            long nextTime = beforeTime + (long) leaveTime;
            while (!m_appQuit)
            {
                // While paused or without a surface, the loop polls every 200 ms and resets the
                // frame timing, so time spent paused is not counted as lateness on return.
                if(m_appPause == false || m_surfaceHolder == null)
                {
                    leaveTime = 16;
                    lastGoTime =  System.currentTimeMillis() + (long) leaveTime ;
                    nextTime = lastGoTime;

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                   m_loopCount++;

                    doRun();

                    // When the budget has gone to zero or below, the frame is logic-only: doRun
                    // still ran but nothing is drawn, which lets ticks catch up.
                    if (leaveTime > 0) synchronized (this)
                    {
                        Canvas canvas = (m_surfaceHolder == null) ? null : m_surfaceHolder.lockCanvas();

                        if (canvas != null)
                        {
                            m_drawCount++;

                            doDraw(canvas);

                            m_surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }

                    currentTime = System.currentTimeMillis();
                    // Recomputes the draw rate about once a second. For example, 58 draws over
                    // 1000 ms gives 58. The first pass fires at once because prevFrameTime starts
                    // at 0.
                    if (currentTime - prevFrameTime >= 1000)
                    {
                        m_fpsResult = (m_drawCount - prevDrawCount)
                                * (1000f / (currentTime - prevFrameTime));
                        prevDrawCount = m_drawCount;
                        prevFrameTime = currentTime;
                    }

                    while(true)
                    {
                        currentTime = System.currentTimeMillis();
                        // Example at 60 FPS (16.67 ms a frame): a budget of 16 with elapsed 18 gives
                        // 16 + 16.67 - 18 = 14.67 ms for the next frame.
                        float elapsed = (currentTime - nextTime);
                        if(elapsed >= leaveTime)
                        {
                            // carry the oversleep into the next frame, skipping at most four frames
                            leaveTime += (1000 / FPS) - elapsed;
                            if(leaveTime <= -(1000 / FPS) * 4)
                            {
                                leaveTime = -(1000 / FPS) * 4;
                            }

                            beforeTime = currentTime;
                            break;
                        }
                        else
                        {
                            try
                            {
                                // Polls in half-millisecond sleeps until the budget has elapsed.
                                Thread.sleep(0,500000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    lastGoTime = currentTime;
                    // The next frame's elapsed time is measured from the end of this wait, so the
                    // carried budget accounts for the whole frame.
                    nextTime = lastGoTime;
                }
            }

            // An incomplete download is cancelled only after the loop ends, which happens once
            // m_appQuit is set.
            if (m_appQuit && m_resourceDownload.getDownloadStatus() != ResourceDownload.STATUS_COMPLETE)
            {
                m_resourceDownload.canselDownload();
            }
        }

        /**
         * Advances one logic tick. It runs the state machine, copies progress from the downloader,
         * and steps the animation counters and the dialog and curtain fades by a fixed amount each
         * tick.
         */
        public void doRun()
        {
            int resStatus = m_resourceDownload.getDownloadStatus();
            
            switch (m_modeState)
            {
            case MODE_FREE:
                m_screenCurtainOpen = true;
                // The curtain fades out during these 30 ticks before the download is started.
                if(m_loopCount >= 30)
                {
                    m_modeState = MODE_START;
                }
                
                break;
            case MODE_ERROR:
                int pushedButton = -1;
                // Touches are discarded until the dialog is fully opaque, so taps made while it
                // fades in cannot press a button. At +25 a tick, that takes 11 ticks.
                if (m_errorDialogAlpha < 0xff)
                {
                    m_touchEventAry.clear();
                }
                else
                {
                    pushedButton = dialogButtonPushProc();
                }

                switch (m_errorCode)
                {
                case ERROR_ERROR:
                    m_errorMessage = m_strError;
                    break;
                // An out-of-range status shows the connection-error text, and a storage status
                // shows the general error text.
                case ERROR_OUT_RANGE:
                    m_errorMessage = m_strConnectionError;
                    break;
                case ERROR_CONNECTION_ERROR:
                    m_errorMessage = m_strConnectionError;
                    break;
                case ERROR_STRAGE_NOT_FREE:
                    m_errorMessage = m_strError;
                    break;
                }

                // Either button clears the error code so the dialog fades out, then MODE_FADEOUT
                // moves on to the chosen state.
                if(pushedButton == BTN_RETRY)
                {
                    m_errorCode = ERROR_NONE;
                    m_modeState = MODE_FADEOUT;
                    m_nextModeState = MODE_START;
                }
                else if(pushedButton == BTN_EXIT)
                {
                    m_errorCode = ERROR_NONE;
                    m_modeState = MODE_FADEOUT;
                    m_nextModeState = MODE_APP_FINISH;
                }
                break;
            case MODE_START:
                m_errorCode = ERROR_NONE;
                // Called on each entry to START, so a retry from the dialog calls it again.
                m_resourceDownload.downloadResource();
                m_modeState = MODE_DOWNLOADIND;
                break;
            case MODE_DOWNLOADIND:
                if (resStatus == ResourceDownload.STATUS_COMPLETE)
                {
                    // On completion the curtain closes for 40 ticks. At +8 a tick it is fully
                    // opaque after 32, so the switch to MainActivity happens behind a black
                    // screen.
                    if(m_downloadCompleteWait <= 0)
                    {
                        m_modeState = MODE_EXIT;
                        Intent intent = new Intent(ResourceDownloadActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        m_appQuit = true;
                        break;
                    }

                    m_screenCurtainOpen = false;
                    m_downloadCompleteWait--;
                }

                // These checks still run on the completion path, but a complete status matches
                // none of them.
                if (resStatus == ResourceDownload.STATUS_ERROR)
                {
                    m_errorCode = ERROR_ERROR;
                    m_modeState = MODE_ERROR;
                }
                else if(resStatus == ResourceDownload.STATUS_OUT_RANGE)
                {
                    m_errorCode = ERROR_OUT_RANGE;
                    m_modeState = MODE_ERROR;
                }
                else if(resStatus == ResourceDownload.STATUS_STRAGE_NOT_FREE)
                {
                    m_errorCode = ERROR_STRAGE_NOT_FREE;
                    m_modeState = MODE_ERROR;
                }
                else if(resStatus == ResourceDownload.STATUS_CONNECTION_ERROR)
                {
                    m_errorCode = ERROR_CONNECTION_ERROR;
                    m_modeState = MODE_ERROR;
                }
                break;
            case MODE_FADEOUT:
                if(m_errorDialogAlpha <= 0)
                {
                    // The button highlight flags are cleared here so the next dialog shown does
                    // not start with a lit button.
                    m_modeState = m_nextModeState;
                    m_touchExitBtn = false;
                    m_touchRetryBtn = false;
                }
                break;
            case MODE_EXIT:
                break;
            case MODE_APP_FINISH:
                // Ten ticks after exit was chosen, the activity finishes and the loop stops.
                m_appFinishCount++;
                if(m_appFinishCount >= 10)
                {
                    finish();
                    m_appQuit = true;
                }
                break;
            }

            // Progress is frozen while the error dialog is up.
            if(m_modeState != MODE_ERROR)
            {
                m_progressNow = m_resourceDownload.getDownloadNowSize();
                m_progressMax = m_resourceDownload.getDownloadFileSize();

                // With no known size yet, progress shows 0 of 1 instead of dividing by zero.
                if (m_progressMax > 0)
                {
                    m_progressPer = m_progressNow / (float) m_progressMax;
                }
                else
                {
                    m_progressNow = 0;
                    m_progressMax = 1;
                    m_progressPer = 0;
                }

                // The ratio is clamped to 0..1, so the bar and percentage never leave their range
                // even if the downloader reports more than the file size.
                if (m_progressPer < 0)
                {
                    m_progressPer = 0;
                }
                else if (m_progressPer > 1)
                {
                    m_progressPer = 1;
                }
            }

            if(m_modeState == MODE_START || m_modeState == MODE_DOWNLOADIND)
            {
                // The crystal animation only advances while starting or downloading.
                m_crystalCount++;
            }

            if(m_errorCode != ERROR_NONE)
            {
                // The dialog fades in or out by 25 per tick and is clamped to 0..255, so a full
                // fade takes 11 ticks.
                m_errorDialogAlpha += 25;
            }
            else
            {
                m_errorDialogAlpha -= 25;
            }
            if(m_errorDialogAlpha > 255)
            {
                m_errorDialogAlpha = 255;
            }
            if(m_errorDialogAlpha < 0)
            {
                m_errorDialogAlpha = 0;
            }

            if(m_screenCurtainOpen)
            {
                // The curtain moves by 8 per tick and is clamped to 0..255; 255 is fully black.
                m_screenCurtainAlpha -= 8;
            }
            else
            {
                m_screenCurtainAlpha += 8;
            }
            if(m_screenCurtainAlpha > 255)
            {
                m_screenCurtainAlpha = 255;
            }
            if(m_screenCurtainAlpha < 0)
            {
                m_screenCurtainAlpha = 0;
            }

        }

        /**
         * Empty placeholders that stand in for the resource strings until surfaceChanged loads
         * them.
         */
        final String noneStr = "";
        final String[] noneStrAry = new String[]{};
        String m_strDownloading = noneStr;
        String[] m_strError = noneStrAry;
        String[] m_strConnectionError = noneStrAry;
        String[] m_strButtonYes = noneStrAry;
        String[] m_strButtonNo = noneStrAry;
        
        Image m_imageActive = new Image();
        Image m_imageBar1 = new Image();
        Image m_imageBar2 = new Image();
        Image m_imageCli_l_b = new Image();
        Image m_imageErrorbg = new Image();
        Image m_imageNoactive = new Image();

        int m_crystalCount = 0;
        
        int m_errorDialogAlpha = 0;
        /**
         * Set each tick in MODE_ERROR from m_errorCode; it keeps its last value while the dialog
         * fades out.
         */
        String m_errorMessage[] = noneStrAry;
        
        /**
         * Draws one frame in back-to-front order: background, label and percentage, the progress
         * bar, the crystal animation, then the error dialog if it is visible. The curtain is drawn
         * last so its alpha darkens everything.
         */
        public void doDraw(Canvas canvas)
        {
            canvas.drawColor(Color.BLACK);
            
            m_paint.setARGB(255, 255, 255, 255);
            m_paint.setTextSize(20 * m_scaleWidth);

            drawText(canvas,m_strDownloading,89,195,Color.WHITE,16);

            // For example, progress 0.4567 gives "45.67%".
            String str = String.format("%.2f", m_progressPer * 100) + "%";
            drawTextCT(canvas, str, 240, 195, Color.WHITE,16);

            m_imageBar1.draw(canvas, 89, 170);
            // The fill's horizontal scale is 298 times the progress ratio, so its bitmap width is
            // multiplied by up to 298 at 100%.
            m_imageBar2.draw(canvas, 91, 172, 298 * m_progressPer, 1.0f);

            // The frame changes every 4 ticks and cycles through 12 frames of 48×96 laid out 10
            // per row. For example, crystalCount 44 gives cno=11, so sx=48 and sy=96, which is the
            // second frame of row two.
            int cno = m_crystalCount / 4 % 12;
            int sx = (cno % 10) * 48;
            int sy = (cno / 10) * 96;
            
            m_imageCli_l_b.drawRectCC(canvas, 240, 110, 48, 96, sx,sy,48,96);
            if(m_errorDialogAlpha > 0)
            {
                m_imageErrorbg.setAlpha(m_errorDialogAlpha);
                m_imageErrorbg.drawCC(canvas, 240, 160,0.6666667f);
                
                // Both buttons use the inactive image unless dialogButtonPushProc marked one as
                // held under the finger.
                Image imgNo = m_imageNoactive;
                Image imgYes = m_imageNoactive;
                if(m_touchExitBtn)
                {
                    imgNo = m_imageActive;
                }
                if(m_touchRetryBtn)
                {
                    imgYes = m_imageActive;
                }

                // The button images share one Image object when neither is held, so both alphas
                // are set before drawing.
                imgNo.setAlpha(m_errorDialogAlpha);
                imgYes.setAlpha(m_errorDialogAlpha);
                
                imgNo.drawCC(canvas, 170, 216,0.6666667f);
                imgYes.drawCC(canvas, 310, 216,0.6666667f);

                drawTextCC(canvas, m_strButtonNo, 170, 216,Color.argb(m_errorDialogAlpha,255,255,255),18);
                drawTextCC(canvas, m_strButtonYes, 310, 216,Color.argb(m_errorDialogAlpha,255,255,255),18);

                drawTextCC(canvas, m_errorMessage, 240,90,Color.argb(m_errorDialogAlpha,255,255,255),13);
            }

            // Drawn over the whole canvas, not only the 480×320 area, so the margins fade too.
            canvas.drawColor(Color.argb(m_screenCurtainAlpha, 0, 0, 0));
        }

        int m_appFinishCount = 0;
        boolean m_screenCurtainOpen = true;
        int m_screenCurtainAlpha = 255;

        /**
         * Draws with the top of the text at virtual (x,y). Subtracting fm.top, which is negative,
         * moves the baseline down by the ascent.
         */
        private void drawText(Canvas canvas, String str, float x, float y, int color,float size)
        {
            m_paint.setColor(color);
            m_paint.setTextSize(size * m_scaleWidth);
            Paint.FontMetrics fm = m_paint.getFontMetrics();
            canvas.drawText(str, x * m_scaleWidth + m_marginWidth, (y) * m_scaleHeight - fm.top + m_marginHeight, m_paint);

        }

        /**
         * Draws lines left-aligned with the first line's top at y; each later line is one font
         * height (bottom minus top) lower.
         */
        private void drawText(Canvas canvas, String[] strAry, float x, float y, int color,float size)
        {
            m_paint.setColor(color);
            m_paint.setTextSize(size * m_scaleWidth);
            for(int i=0;i<strAry.length;i++)
            {
                String str = strAry[i];
                Paint.FontMetrics fm = m_paint.getFontMetrics();
                canvas.drawText(str, x * m_scaleWidth + m_marginWidth, (y) * m_scaleHeight
                        - fm.top + m_marginHeight + i * (fm.bottom - fm.top), m_paint);
            }

        }

        /**
         * Centers the text horizontally on x by subtracting half its measured width; y is the top
         * edge.
         */
        private void drawTextCT(Canvas canvas, String str, float x, float y, int color,float size)
        {
            m_paint.setColor(color);
            m_paint.setTextSize(size * m_scaleWidth);

            float textWidth = m_paint.measureText(str);
            Paint.FontMetrics fm = m_paint.getFontMetrics();
            canvas.drawText(str, (x) * m_scaleWidth - textWidth / 2.0f + m_marginWidth,
                    (y) * m_scaleHeight - fm.top + m_marginHeight, m_paint);
        }

        /**
         * Centers each line on x. The first line is vertically centered on y and the following
         * lines stack below it, so a multi-line block extends downward from there.
         */
        private void drawTextCC(Canvas canvas, String[] strAry, float x, float y, int color,float size)
        {
            m_paint.setColor(color);
            m_paint.setTextSize(size * m_scaleWidth);
            for(int i=0;i<strAry.length;i++)
            {
                String str = strAry[i];
                float textWidth = m_paint.measureText(str);
                Paint.FontMetrics fm = m_paint.getFontMetrics();
                canvas.drawText(str, (x) * m_scaleWidth - textWidth / 2.0f + m_marginWidth,
                        (y) * m_scaleHeight - fm.top + m_marginHeight
                                - (fm.bottom - fm.top) / 2 + i * (fm.bottom - fm.top), m_paint);
            }

        }

        /**
         * Centers the text both horizontally and vertically on virtual (x,y) using half the font
         * height.
         */
        private void drawTextCC(Canvas canvas, String str, float x, float y, int color,float size)
        {
            m_paint.setColor(color);
            m_paint.setTextSize(size * m_scaleWidth);

            float textWidth = m_paint.measureText(str);
            Paint.FontMetrics fm = m_paint.getFontMetrics();
            canvas.drawText(str, (x) * m_scaleWidth - textWidth / 2.0f + m_marginWidth,
                    (y) * m_scaleHeight - fm.top + m_marginHeight
                            - (fm.bottom - fm.top) / 2, m_paint);
        }

        private String[] convMultiLineString(String str)
        {
            // The regex is an escaped line feed, so the text splits at each newline character into
            // one array entry per line.
            return str.split("\\\n");
        }

        /**
         * The button that received the current gesture's TOUCH_DOWN; it is reset to BTN_NONE on
         * any release.
         */
        int m_touchButton = BTN_NONE;
        boolean m_touchRetryBtn = false;
        boolean m_touchExitBtn = false;
        
        private boolean isTouchRect(float x, float y, float w, float h)
        {
            return isTouchRect(m_touchX, m_touchY, x, y, w, h);
        }


        /**
         * Maps a surface-pixel touch into virtual units before testing the half-open rectangle.
         * For example, at scale 3.375 with a 150 px margin, x=723.75 maps to (723.75-150)/3.375 =
         * 170.
         */
        private boolean isTouchRect(float touchX, float touchY, float x, float y, float w, float h)
        {
            touchX = (touchX - m_marginWidth)/ m_scaleWidth;
            touchY = (touchY - m_marginHeight)/ m_scaleHeight;
            
            return (x <= touchX && touchX < x + w && y <= touchY && touchY < y + h);
        }

        // BTN_RETRY, BTN_EXIT, or -1 for none
        private int dialogButtonPushProc()
        {
            // Replays queued touches in order. A press counts only if the release lands on the
            // same button that took the TOUCH_DOWN, and the held button is highlighted while the
            // finger stays over it.
            int pushedButton = -1;
            while(m_touchEventAry.size() > 0)
            {
                TouchEventInfo touchEvent = m_touchEventAry.get(0);

                m_touchExitBtn = false;
                // The hit rectangle is centered on the button's draw position (170,216), 130.67 by
                // 42.67 virtual units.
                if(isTouchRect(touchEvent.x , touchEvent.y, 170 - 392 / 3.0f / 2, 216 - 128 / 3.0f / 2, 392 / 3.0f, 128 / 3.0f))
                {
                    if(m_touchButton == BTN_NONE && touchEvent.action == TOUCH_DOWN)
                    {
                        m_touchButton = BTN_EXIT;
                    }
                    if(m_touchButton == BTN_EXIT)
                    {
                        m_touchExitBtn = true;

                        if(touchEvent.action == TOUCH_UP)
                        {
                            pushedButton = BTN_EXIT;
                        }
                    }
                }
                
                m_touchRetryBtn = false;
                if(isTouchRect(touchEvent.x , touchEvent.y, 310 - 392 / 3.0f / 2, 216 - 128 / 3.0f / 2, 392 / 3.0f, 128 / 3.0f))
                {
                    if(m_touchButton == BTN_NONE && touchEvent.action == TOUCH_DOWN)
                    {
                        m_touchButton = BTN_RETRY;
                    }
                    if(m_touchButton == BTN_RETRY)
                    {
                        m_touchRetryBtn = true;

                        if(touchEvent.action == TOUCH_UP)
                        {
                            pushedButton = BTN_RETRY;
                        }
                    }
                }
                

                // Any release ends the gesture, even off the buttons, so a press that slides off
                // and back cannot fire from a later down elsewhere.
                if(touchEvent.action == TOUCH_UP)
                {
                    m_touchButton = BTN_NONE;
                }
                
                m_touchEventAry.remove(0);

                // Stops after the first completed press; any touches still queued are left for
                // later ticks.
                if(pushedButton != -1)
                {
                    break;
                }
            }

            return pushedButton;
        }

        public static final int BTN_NONE = 0;
        public static final int BTN_RETRY = 1;
        public static final int BTN_EXIT = 2;

        /**
         * Ticks to keep the closing curtain going after completion before switching activities.
         */
        int m_downloadCompleteWait = 40;
        
        /**
         * Wraps one asset bitmap with its own paint and reusable matrix and rectangles. All draw
         * methods convert virtual coordinates with the view's current scale and margins, and they
         * draw nothing once the bitmap is absent.
         */
        class Image
        {
            Bitmap bitmap = null;
            
            BitmapDrawable drawable = null;
            Paint paint = new Paint();
            Matrix matrix = new Matrix();
            Rect rect = new Rect();
            RectF rectF = new RectF();
            
            public Image()
            {
            }

            public void setAntiAlias(boolean enable)
            {
                paint.setAntiAlias(enable);
            }

            public void setFilterBitmap(boolean enable)
            {
                paint.setFilterBitmap(enable);
            }

            /**
             * Returns 0 on success and -1 if the asset cannot be opened or closed. A close failure
             * still leaves the decoded bitmap in place.
             */
            public int load(String fileName)
            {
                AssetManager assets = getResources().getAssets();
                InputStream is = null;
                try
                {
                    is = assets.open(fileName);
                    // BitmapFactory returns null for data it cannot decode, and the draw methods
                    // then skip this image.
                    bitmap = BitmapFactory.decodeStream(is);
                }
                catch (IOException e)
                {
                    DebugLog.e("ResourceDownloadActivity Image",e.toString());
                    return -1;
                }
                finally
                {
                    if(is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            DebugLog.e("ResourceDownloadActivity Image",e.toString());
                            return -1;
                        }
                    }
                }

                return 0;

            }

            public Bitmap getImage()
            {
                return bitmap;
            }
            
            public void setAlpha(int alpha)
            {
                paint.setAlpha(alpha);
            }

            public void draw(Canvas canvas, float x, float y)
            {
                draw(canvas, x, y, 1, 1);
            }

            public void draw(Canvas canvas, float x, float y, float s)
            {
                draw(canvas, x, y, s, s);
            }

            /**
             * Scales first, then translates, so (x,y) is the bitmap's top-left corner in virtual
             * units and sx, sy multiply its pixel size on top of the screen scale.
             */
            public void draw(Canvas canvas, float x, float y, float sx, float sy)
            {
                if (bitmap == null)
                {
                    return;
                }

                matrix.reset();
                matrix.postScale(m_scaleWidth * sx, m_scaleHeight*sy );
                matrix.postTranslate(m_marginWidth + m_scaleWidth * x, m_marginHeight + m_scaleHeight * y );
                canvas.drawBitmap(bitmap, matrix, paint);
            }

            public void drawCC(Canvas canvas, float x, float y)
            {
                if (bitmap == null)
                {
                    return;
                }

                drawCC(canvas, x, y, 1, 1);
            }

            public void drawCC(Canvas canvas, float x, float y, float s)
            {
                if (bitmap == null)
                {
                    return;
                }

                drawCC(canvas, x, y, s, s);
            }

            /**
             * Moves the bitmap's center to the origin first, so after scaling and translation it
             * is centered on virtual (x,y). The half sizes use integer division.
             */
            public void drawCC(Canvas canvas, float x, float y, float sx, float sy)
            {
                if (bitmap == null)
                {
                    return;
                }

                matrix.reset();
                matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
                matrix.postScale(m_scaleWidth * sx, m_scaleHeight * sy);
                matrix.postTranslate(m_marginWidth + m_scaleWidth * x, m_marginHeight + m_scaleHeight * y);

                canvas.drawBitmap(bitmap, matrix, paint);
            }

            /**
             * Copies the source rectangle of the sheet into a w×h virtual box centered on (x,y);
             * it is used for single animation frames.
             */
            public void drawRectCC(Canvas canvas, float x, float y, float w, float h, int sr_x, int sr_y, int sr_w, int sr_h)
            {
                if (bitmap == null)
                {
                    return;
                }

                float dw = m_scaleWidth * w;
                float dh = m_scaleHeight * h;
                float dx = (x - w / 2) * m_scaleWidth + m_marginWidth;
                float dy = (y - h / 2) * m_scaleHeight + m_marginHeight;

                rect.set(sr_x, sr_y, sr_x + sr_w, sr_y + sr_h);
                rectF.set(dx, dy, dx + dw, dy + dh);

                canvas.drawBitmap(bitmap, rect, rectF, paint);
            }

            /**
             * Recycles and clears the bitmap, so later draws skip this image until load runs
             * again.
             */
            public void release()
            {
                if (bitmap != null)
                {
                    bitmap.recycle();
                    bitmap = null;
                }

            }
        }


    }

}
