/*
 * Fetches the main expansion file over HTTP on a worker thread and publishes progress and an
 * outcome through volatile fields that a screen polls. downloadResource cancels any running
 * thread, resets the counters and starts a new DownloadThread. That thread streams into a
 * temporary .part file beside the OBB and renames it into place only if it is still the current
 * download when it finishes. m_thread is the shared token: canselDownload clears it and
 * disconnects, and a thread that is no longer m_thread stops reading and cannot change the status.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the OBB (the main expansion file) from the game's resource server in a background
 * thread, for ResourceDownloadActivity.
 */
public class ResourceDownload
{
    /** The version in the expansion file's name, main.<version>.<package>.obb */
    public static final int RESOURCE_OBB_FILE_VERSION = 1;

    /** The resource server; the OBB's URL is this plus the expansion file's name. */
    public static String RESOURCE_SERVER_URL = "https://download.publisher.example/obb/";

    // getDownloadStatus(): negative values are the errors the screen maps
    private static final int STATUS_NONE = 0;
    /**
     * Stays set after a cancel, because canselDownload does not write the status and the cancelled
     * thread's setStatus calls are ignored.
     */
    private static final int STATUS_DOWNLOADING = 1;
    static final int STATUS_COMPLETE = 2;
    static final int STATUS_ERROR = -1;
    static final int STATUS_OUT_RANGE = -2;
    static final int STATUS_STRAGE_NOT_FREE = -3;
    static final int STATUS_CONNECTION_ERROR = -4;

    /**
     * Applied both to connecting and to each read, so a stalled transfer fails after 30 seconds
     * without data.
     */
    private static final int TIME_OUT_MS = 30 * 1000;
    private static final String APP_SUB_DIR = "portal";

    private final Context m_context;
    /**
     * Written under the lock on this object but read by the worker without it, hence volatile; the
     * getters read the other volatile fields from any thread.
     */
    private volatile DownloadThread m_thread = null;
    private volatile int m_status = STATUS_NONE;
    private volatile int m_fileSize = 0;
    private volatile int m_nowSize = 0;

    private ResourceDownload(Context context)
    {
        m_context = context;
    }

    public static ResourceDownload newInstance(Activity activity)
    {
        return new ResourceDownload(activity);
    }

    /**
     * Starts the download over from the beginning, stopping one that is still running.
     */
    public void downloadResource()
    {
        // The previous thread is disowned before the counters are reset, so any status it reports
        // later is ignored.
        canselDownload();
        synchronized (this)
        {
            m_nowSize = 0;
            m_fileSize = 0;
            m_status = STATUS_DOWNLOADING;
            m_thread = new DownloadThread();
            m_thread.start();
        }
    }

    /**
     * Stops a running download. Its partial file is deleted and never becomes the OBB.
     */
    public void canselDownload()
    {
        DownloadThread thread;
        synchronized (this)
        {
            thread = m_thread;
            // The token is cleared under the lock and the disconnect happens outside it. The
            // rename in run also holds this lock, so it cannot complete for a thread that has just
            // been cancelled.
            m_thread = null;
        }
        if (thread != null)
        {
            thread.cancel();
        }
    }

    public int getDownloadStatus()
    {
        return m_status;
    }

    public int getDownloadNowSize()
    {
        return m_nowSize;
    }

    public int getDownloadFileSize()
    {
        return m_fileSize;
    }

    public static String getObbFilePath(Context context)
    {
        return Helpers.generateSaveFileName(context, ResourceActivity.getExpansionFileName(context));
    }

    public static String getAppFileSubDir(Context context)
    {
        return makeSubDir(context.getFilesDir());
    }

    public static String getAppCacheFileSubDir(Context context)
    {
        return makeSubDir(context.getCacheDir());
    }

    private static String makeSubDir(File parent)
    {
        File dir = new File(parent, APP_SUB_DIR);
        dir.mkdirs();
        return dir.getPath();
    }

    class DownloadThread extends Thread
    {
        private volatile HttpURLConnection m_connection = null;

        void cancel()
        {
            HttpURLConnection connection = m_connection;
            if (connection != null)
            {
                // Disconnecting makes a blocked read throw, so a cancelled thread need not wait
                // out the 30-second timeout.
                connection.disconnect();
            }
        }

        /**
         * Only the current download sets the status, so a cancelled one that ends late changes
         * nothing.
         */
        private void setStatus(int status)
        {
            synchronized (ResourceDownload.this)
            {
                if (m_thread == this)
                {
                    m_status = status;
                }
            }
        }

        public void run()
        {
            File obbFile = new File(getObbFilePath(m_context));
            File partFile = null;
            FileOutputStream fos = null;
            // A failed read is a connection error, a failed write a general one.
            int failStatus = STATUS_CONNECTION_ERROR;
            try
            {
                ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // With no active, connected network, the status becomes STATUS_OUT_RANGE and no
                // connection is opened.
                if (info == null || !info.isConnected())
                {
                    setStatus(STATUS_OUT_RANGE);
                    return;
                }

                m_connection = (HttpURLConnection) new URL(RESOURCE_SERVER_URL + obbFile.getName()).openConnection();
                m_connection.setConnectTimeout(TIME_OUT_MS);
                m_connection.setReadTimeout(TIME_OUT_MS);
                if (m_connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    DebugLog.e("ResourceDownload", "response " + m_connection.getResponseCode());
                    setStatus(STATUS_ERROR);
                    return;
                }

                File dir = obbFile.getParentFile();
                dir.mkdirs();
                // The length is -1 when the server sends none. In that case the space check
                // passes, m_fileSize shows 0, and the size check after the loop is skipped.
                long length = m_connection.getContentLengthLong();
                if (length > dir.getUsableSpace())
                {
                    setStatus(STATUS_STRAGE_NOT_FREE);
                    return;
                }
                m_fileSize = (int) Math.max(length, 0);

                failStatus = STATUS_ERROR;
                // Created in the OBB's own folder, so renameTo moves it within one file system.
                partFile = File.createTempFile(obbFile.getName(), ".part", dir);
                fos = new FileOutputStream(partFile);
                InputStream is = m_connection.getInputStream();
                byte[] buf = new byte[8192];
                for (;;)
                {
                    // failStatus flips around each read and write: an IOException from is.read
                    // reports STATUS_CONNECTION_ERROR, and one from fos.write reports
                    // STATUS_ERROR.
                    failStatus = STATUS_CONNECTION_ERROR;
                    int n = is.read(buf);
                    // Checking the token after each read stops a cancelled download even when
                    // disconnect has not made the read fail.
                    if (n < 0 || m_thread != this)
                    {
                        break;
                    }
                    failStatus = STATUS_ERROR;
                    fos.write(buf, 0, n);
                    m_nowSize += n;
                }
                fos.close();
                fos = null;
                // A stream that ends early, for example 5,000 of 10,000 announced bytes, counts as
                // a connection error. A cancelled thread also reaches this point, but setStatus
                // ignores it.
                if (length >= 0 && m_nowSize != length)
                {
                    setStatus(STATUS_CONNECTION_ERROR);
                    return;
                }

                // The token check and the rename share the lock, so a cancel either lands first
                // and prevents the rename, or lands after a finished one.
                synchronized (ResourceDownload.this)
                {
                    if (m_thread == this)
                    {
                        obbFile.delete();
                        m_status = partFile.renameTo(obbFile) ? STATUS_COMPLETE : STATUS_ERROR;
                    }
                }
            }
            catch (IOException e)
            {
                DebugLog.e("ResourceDownload", e.toString());
                setStatus(failStatus);
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (partFile != null)
                {
                    // After a successful rename the temporary path no longer exists and this
                    // delete does nothing; after a failure or cancel it removes the partial data.
                    partFile.delete();
                }
                if (m_connection != null)
                {
                    m_connection.disconnect();
                }
            }
        }
    }
}
