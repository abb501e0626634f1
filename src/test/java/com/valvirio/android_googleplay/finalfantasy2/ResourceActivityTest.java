/*
 * Drives the launcher activity under Robolectric. With no OBB it asks whether to download. A yes
 * starts the downloader service and shows a progress dialog, and the service's state and progress
 * callbacks then become error dialogs, progress values or the start of the game. Before each test
 * setUp clears the static start flag, which outlives any one activity, and makes the downloader
 * service bindable; the OBB test sets the flag itself. Dialogs are identified by the string
 * resource they show, and started activities and services are read from the application's shadow
 * queues.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The launcher: the download question, the downloader service's answers, and the game's start. */
@RunWith(RobolectricTestRunner.class)
public class ResourceActivityTest {
    /**
     * Started activities and services are recorded on the application, so every queue check goes
     * through this object.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CustomDownloaderService> service;

    @Before
    public void setUp() {
        ResourceActivity.start = false;
        service = Fixtures.bindableDownloaderService();
    }

    private ResourceActivity launch() {
        ResourceActivity activity = Robolectric.buildActivity(ResourceActivity.class).setup().get();
        shadowOf(app).clearStartedServices(); // the host lists binds too
        return activity;
    }

    /**
     * Fails unless the latest dialog is showing with the given string resource as its message;
     * returning it lets the caller press its buttons.
     */
    private static AlertDialog dialog(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private String nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Takes the next started activity off the queue, so a second call returning null proves
        // only one was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutObbNoFinishes() {
        ResourceActivity activity = launch();
        AlertDialog question = dialog(R.string.DOWNLOAD_START);
        assertEquals(app.getString(R.string.DOWNLOAD_TITLE), shadowOf(question).getTitle().toString());
        // No leaves the launcher finishing.
        Fixtures.click(question, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesStartsTheServiceWhoseLicenceCheckRefuses() {
        ResourceActivity activity = launch();
        Fixtures.click(dialog(R.string.DOWNLOAD_START), DialogInterface.BUTTON_POSITIVE);
        // dlg is the progress dialog that yes brings up.
        assertTrue(activity.dlg.isShowing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
        // Exactly one service start is queued; the second poll is empty.
        assertNull(shadowOf(app).getNextStartedService());

        // The service runs with the very intent the activity sent, and idling the main looper
        // delivers its answer, which here is the download error.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = dialog(R.string.DOWNLOAD_ERROR);
        // Positive retries and, refused again, a new error dialog appears; assertNotSame proves it
        // is not the old one still showing.
        Fixtures.click(error, DialogInterface.BUTTON_POSITIVE);
        AlertDialog refusedAgain = dialog(R.string.DOWNLOAD_ERROR);
        assertNotSame(error, refusedAgain);
        Fixtures.click(refusedAgain, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Negative finishes the launcher without opening the game.
        assertNull(nextStartedActivity());
    }

    @Test
    public void theDownloadingDotsStopWithTheScreen() throws Exception {
        // The controller is kept so the screen can be paused, stopped and destroyed later.
        ActivityController<ResourceActivity> screen = Robolectric.buildActivity(ResourceActivity.class).setup();
        Fixtures.click(dialog(R.string.DOWNLOAD_START), DialogInterface.BUTTON_POSITIVE);
        // tick rises while the downloading dots animate, so a value above 0 proves the animation
        // is running.
        Fixtures.waitFor(() -> screen.get().tick > 0);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The count taken after destroy must not move across 1.5 seconds, even with the looper
        // idled again, so nothing keeps ticking once the screen is gone.
        int tick = screen.get().tick;
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tick, screen.get().tick);
    }

    @Test
    public void withObbTheGameStartsOnce() throws Exception {
        // With an OBB in place and start set, the launcher opens the game straight away, finishes,
        // shows no dialog and starts the game just once.
        Fixtures.writeObb(new byte[16]);
        ResourceActivity.start = true;
        ResourceActivity activity = launch();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        assertNull(nextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startDownloadOpensTheGameOnlyWithObb() throws Exception {
        // startDownload, called from any activity, opens the launcher while the OBB is missing and
        // the game once it exists.
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceActivity.startDownload(parent, false);
        assertEquals(ResourceActivity.class.getName(), nextStartedActivity());
        Fixtures.writeObb(new byte[16]);
        ResourceActivity.startDownload(parent, false);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void otherServiceAnswers() {
        ResourceActivity activity = launch();
        Fixtures.click(dialog(R.string.DOWNLOAD_START), DialogInterface.BUTTON_POSITIVE);

        // 1000 total and 250 done become the progress dialog's max and progress directly.
        activity.onDownloadProgress(new DownloadProgressInfo(1000, 250));
        assertEquals(1000, activity.dlg.getMax());
        assertEquals(250, activity.dlg.getProgress());

        // State 8 logs download flags 1 under the DownloaderService tag and shows the download
        // error.
        activity.onDownloadStateChanged(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("DownloaderService").toString().contains("download flags: 1"));
        dialog(R.string.DOWNLOAD_ERROR);

        // State 14 shows the save error, and its positive button finishes the launcher.
        activity.onDownloadStateChanged(14);
        Fixtures.click(dialog(R.string.SAVE_ERROR), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // State 5 opens the game.
        activity.onDownloadStateChanged(5);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }
}
