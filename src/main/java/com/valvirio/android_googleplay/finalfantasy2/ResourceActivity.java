/*
 * Gates the game behind the download of its expansion file. If the file already sits at its save
 * path, the activity hands off to MainActivity at once; otherwise it asks the user to confirm and
 * then starts the library's download service. State and progress come back through the
 * IDownloaderClient callbacks, which drive a horizontal progress dialog, retry prompts and the
 * final launch of MainActivity. The client stub must be created in onCreate before onResume
 * connects it, and onServiceConnected must run before any callback uses mRemoteService. The static
 * start flag, the dialog and the timer are shared by onCreate, startDownload and onDestroy.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.view.SurfaceView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ResourceActivity extends Activity implements IDownloaderClient {
    /**
     * Static, so it outlives a single instance within the process. Once the user has agreed to
     * download, a recreated activity skips the confirmation prompt and goes straight to
     * startDownload.
     */
    static boolean start;
    /**
     * Exists only after startDownload runs, which is why the callbacks and onDestroy check it for
     * null.
     */
    ProgressDialog dlg;
    private IStub mDownloaderClientStub;
    /**
     * Set in onServiceConnected; the state callback and the retry dialog both call through it.
     */
    private IDownloaderService mRemoteService;
    Timer timer;
    /**
     * Counter behind the dot animation; only its low two bits are read.
     */
    int tick;

    /**
     * Passes true for the main-file flag and takes the version from ResourceDownload;
     * expansionFilesDelivered checks for this same name.
     */
    public static String getExpansionFileName(Context context) {
        return Helpers.getExpansionAPKFileName(context, true, ResourceDownload.RESOURCE_OBB_FILE_VERSION);
    }

    /**
     * Resolves the name to the path where the downloader saves files; the file's presence alone
     * counts as delivered.
     */
    static boolean expansionFilesDelivered(Activity activity) {
        String name = getExpansionFileName(activity);
        File f = new File(Helpers.generateSaveFileName(activity, name));
        return f.exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare SurfaceView serves as the content behind the dialogs.
        SurfaceView sv = new SurfaceView(this);
        setContentView(sv);
        // When the file is present no stub is created, so onResume and onStop skip connect and
        // disconnect.
        if (expansionFilesDelivered(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Created before onResume connects it; it routes service messages to this activity's
        // callbacks.
        this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, CustomDownloaderService.class);
        // A download already accepted earlier in this process resumes without asking again.
        if (start) {
            startDownload();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.DOWNLOAD_TITLE));
        alert.setMessage(getString(R.string.DOWNLOAD_START));
        // Not cancelable, so the user must pick Yes to download or No to close the activity.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResourceActivity.this.startDownload();
            }
        });
        alert.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResourceActivity.this.finish();
            }
        });
        alert.show();
    }

    @Override
    protected void onResume() {
        // Null when onCreate returned early because the file was present.
        if (this.mDownloaderClientStub != null) {
            this.mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (this.mDownloaderClientStub != null) {
            this.mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity, and cancelling
        // the timer stops its posts to it.
        if (this.dlg != null) {
            this.dlg.dismiss();
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Entry point for other activities: it opens MainActivity if the file is present, otherwise
     * this activity, which takes over prompting and downloading. Unlike the instance path, the
     * caller is not finished.
     */
    static void startDownload(Activity parent, boolean auth) {
        if (expansionFilesDelivered(parent)) {
            Intent intent = new Intent(parent, MainActivity.class);
            parent.startActivity(intent);
            return;
        }
        Intent intent = new Intent(parent, ResourceActivity.class);
        parent.startActivity(intent);
    }

    private void startDownload() {
        // Set first, so that a recreated activity resumes the download rather than prompting
        // again.
        start = true;
        this.dlg = new ProgressDialog(this);
        this.dlg.setTitle(getString(R.string.DOWNLOAD_TITLE));
        this.dlg.setMessage(getString(R.string.DOWNLOAD_DATA));
        // A max of 1 is a placeholder until the first progress callback sets the real total.
        this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dlg.setMax(1);
        this.dlg.setCancelable(false);
        this.dlg.show();
        this.timer = new Timer();
        // Animates trailing dots on the progress message once per second
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the dialog update is posted to the
                // UI thread.
                ResourceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] loading = {"", ".", "..", "..."};
                        // tick & 3 cycles the suffix through zero to three dots. For example, tick
                        // 5 gives 5 & 3 = 1, one dot, and tick 7 gives three.
                        ResourceActivity.this.dlg.setMessage(ResourceActivity.this.getString(R.string.DOWNLOAD_DATA) + loading[ResourceActivity.this.tick & 3]);
                        ResourceActivity.this.tick++;
                    }
                });
            }
        }, 1000L, 1000L);
        try {
            Intent launchIntent = getIntent();
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
            // Tapping the notification reuses this activity instead of stacking a new one.
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Copying the action and categories from the launching intent makes the notification's
            // intent match the one that opened this activity.
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
            // An existing PendingIntent gets this intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
            // With no download required, the game can start at once.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, CustomDownloaderService.class);
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            // Any failure here is only printed; the progress dialog and timer keep running.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's Messenger in a proxy, then hands the service this client's Messenger
        // so it knows where to send state and progress updates.
        this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        this.mRemoteService.onClientUpdated(this.mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Applied at the end as the dialog's indeterminate mode. True shows an unmeasured bar;
        // false lets the values from onDownloadProgress show. The default of true also covers the
        // error states.
        boolean showDownloading = true;
        switch (newState) {
            // States 1 to 3 keep the bar indeterminate; state 4 switches it to measured progress.
            case 1:
                showDownloading = true;
                break;
            case 2:
                showDownloading = true;
                break;
            case 3:
                showDownloading = true;
                break;
            case 4:
                showDownloading = false;
                break;
            // State 5 launches the game and returns, so the indeterminate update below is skipped.
            case 5:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            // These states, and any unlisted one, show the retry prompt while showDownloading
            // stays true.
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                showError();
                break;
            // For states 8 and 9 the client sets download flag 1 on the service and asks it to
            // continue, without asking the user.
            case 8:
            case 9:
                showDownloading = false;
                this.mRemoteService.setDownloadFlags(1);
                this.mRemoteService.requestContinueDownload();
                break;
            // State 14 shows a save error whose only button closes the activity.
            case 14:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.DOWNLOAD_TITLE));
                alert.setMessage(getString(R.string.SAVE_ERROR));
                alert.setCancelable(false);
                alert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResourceActivity.this.finish();
                    }
                });
                alert.show();
                showDownloading = false;
                break;
        }
        // Null if this callback arrives before startDownload has created the dialog.
        if (this.dlg != null) {
            this.dlg.setIndeterminate(showDownloading);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        if (this.dlg != null) {
            // Max is reset on every update from the overall total, replacing the placeholder 1,
            // and progress comes from the overall count; both long values are cast to int.
            this.dlg.setMax((int) progress.mOverallTotal);
            this.dlg.setProgress((int) progress.mOverallProgress);
        }
    }

    void showError() {
        // Posted to the UI thread because the dialog must be built there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(ResourceActivity.this);
                alert.setTitle(ResourceActivity.this.getString(R.string.DOWNLOAD_TITLE));
                alert.setMessage(ResourceActivity.this.getString(R.string.DOWNLOAD_ERROR));
                alert.setCancelable(false);
                alert.setPositiveButton(ResourceActivity.this.getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Relies on onServiceConnected having already set mRemoteService.
                        ResourceActivity.this.mRemoteService.requestContinueDownload();
                    }
                });
                alert.setNegativeButton(ResourceActivity.this.getString(R.string.NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResourceActivity.this.finish();
                    }
                });
                alert.show();
            }
        });
    }

    static byte[] decode(byte[] password) throws Exception {
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        try {
            bais = new ByteArrayInputStream(password);
            baos = new ByteArrayOutputStream();
            return baos.toByteArray();
        } finally {
            // Each close sits in its own try so that a failure on one still lets the other run.
            try {
                bais.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e2) {
            }
        }
    }

    static byte[] encode(byte[] source) throws Exception {
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        try {
            bais = new ByteArrayInputStream(source);
            baos = new ByteArrayOutputStream();
            return baos.toByteArray();
        } finally {
            // Each close is wrapped separately, as in decode, so one failing close does not skip
            // the other.
            try {
                bais.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e2) {
            }
        }
    }

    public static void encodeLight(byte[] buffer) {
    }
}
