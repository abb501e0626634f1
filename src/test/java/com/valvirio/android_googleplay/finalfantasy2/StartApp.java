/*
 * Runs the app's start once and prints each step instead of asserting anything. The order matters.
 * The OBB is written and the downloader service made bindable before the launcher is built,
 * because the launcher checks for the OBB as it starts. The dialog is answered before the
 * started-service queue is read. The service is then run with the intent it was started with, and
 * the main looper idled, so its answer reaches the screen before the last dialog and the next
 * activity are printed.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric, its host here (not part of the test suite): launches the
 * manifest's LAUNCHER activity and prints what the screen shows and which activity opens next.
 * -Dobb=FILE puts FILE in place as the OBB first; -Danswer=yes or no presses that button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A missing property defaults to empty, which skips that step.
        String obb = System.getProperty("obb", "");
        if (!obb.isEmpty()) {
            Fixtures.writeObb(Files.readAllBytes(Paths.get(obb)));
        }
        ServiceController<CustomDownloaderService> downloader = Fixtures.bindableDownloaderService();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity matching MAIN and LAUNCHER in this package; get(0) throws if the
        // manifest declares none.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        System.out.println("Launching " + launcher.activityInfo.name);
        // Built by reflection from the resolved name, so the run follows whatever activity the
        // manifest declares as the launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        shadowOf(app).clearStartedServices(); // the host lists binds too
        printDialog();

        String answer = System.getProperty("answer", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && !answer.isEmpty()) {
            System.out.println("Pressing " + answer);
            // Any answer other than yes presses the negative button.
            Fixtures.click(dialog, answer.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            printDialog();
        }
        Intent service = shadowOf(app).getNextStartedService();
        // A started service is run with its own intent, as the system would; if none was started
        // this step is skipped.
        if (service != null) {
            System.out.println("Started service: " + service.getComponent().getClassName());
            downloader.withIntent(service).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            printDialog();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        System.out.println("Launcher finishing: " + screen.isFinishing());
    }

    /**
     * Prints the latest dialog only while it is showing, so a dismissed one reads as no dialog.
     */
    private static void printDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
        } else {
            System.out.println("No dialog");
        }
    }
}
