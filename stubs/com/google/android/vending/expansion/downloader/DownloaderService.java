/*
 * Stand-in for Google Play's expansion file download service and its licence server, which are
 * not rebuilt. Its licence check always refuses: each attempt (the service's start, a client
 * update once started, a continue) reports STATE_FAILED_UNLICENSED to the connected client, and
 * nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final int STATE_FAILED_UNLICENSED = 15;

    private Messenger mClient;
    private boolean mStarted;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    if (mStarted) {
                        checkLicence();
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    Log.i(TAG, "download flags: " + msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStarted = true;
        checkLicence();
        return START_NOT_STICKY;
    }

    /** The licence server is not rebuilt: the answer is always "not licensed". */
    private void checkLicence() {
        Log.i(TAG, "licence refused");
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                    STATE_FAILED_UNLICENSED, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
