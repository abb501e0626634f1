/*
 * Stand-in for the Play APK expansion downloader library, which no registry here serves:
 * the client's stub, which binds the download service and hands its messages to the client,
 * and the service's start.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    static final int MSG_ONDOWNLOADPROGRESS = 11;
    static final String PARAM_OVERALL_TOTAL = "overallTotal";
    static final String PARAM_OVERALL_PROGRESS = "overallProgress";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    static final int DOWNLOAD_REQUIRED = 2;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            Bundle data = msg.getData();
                            client.onDownloadProgress(new DownloadProgressInfo(
                                    data.getLong(PARAM_OVERALL_TOTAL), data.getLong(PARAM_OVERALL_PROGRESS)));
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            /** Binds without creating the service: the connection comes once the service runs. */
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, 0);
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /**
     * NO_DOWNLOAD_REQUIRED when the main expansion file of the app's version is on storage;
     * otherwise the service is started and DOWNLOAD_REQUIRED comes back.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // The notificationClient argument is ignored in this stub, unlike the library, which hands
        // it to the download service for its notification. The stub also never asks for a licence
        // check, so only 0 or 2 come back, where the library can also return its
        // licence-check-required value.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        String fileName = Helpers.getExpansionAPKFileName(context, true, versionCode);
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
