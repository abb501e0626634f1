/*
 * Tests the download screen against a local HTTP server that serves the OBB under /obb/ and gives
 * each request the next status from answers. Before each test the server starts on a free port and
 * ResourceDownload.RESOURCE_SERVER_URL is pointed at it; afterwards the screen is taken down and
 * the server stopped. The screen tests create and size the view's surface by hand, poll the view's
 * fields until the progress, the error box or the game's start appears, and press the error box's
 * buttons with touch events at their game-unit positions. Other tests drive ResourceDownload
 * directly for cancelling, having no network, and a file too large to keep.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The download screen, against a resource server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 200000 random bytes, so a correct download shows up as an exact byte match; at 1000 bytes
     * per write the body takes 200 writes.
     */
    private final byte[] obb = new byte[200000];
    /** The answers the server gives in turn; the last one stays. SLOW sends the OBB in small steps. */
    private int[] answers = {200};
    /**
     * 0 is not an HTTP status, so it cannot clash with a planned answer; the handler replies 200
     * for it.
     */
    private static final int SLOW = 0;
    /**
     * Shared across the server's threads; the value before the increment picks the answer, so
     * request n gets answers[n], or the last entry once n runs past the end.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ActivityController<ResourceDownloadActivity> controller;
    private ResourceDownloadActivity.ResourceDownloadView view;

    @Before
    public void startServer() throws Exception {
        // Seed 1 gives the same OBB bytes on every run.
        new Random(1).nextBytes(obb);
        // Port 0 lets the system pick a free port; the real one is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/obb/", exchange -> {
            int answer = answers[Math.min(requests.getAndIncrement(), answers.length - 1)];
            // Only a 200 or SLOW answer for exactly the expansion file's name succeeds; otherwise
            // the planned status is sent with length -1, which means no body.
            boolean ok = (answer == 200 || answer == SLOW) && exchange.getRequestURI().getPath()
                    .equals("/obb/" + ResourceActivity.getExpansionFileName(app));
            exchange.sendResponseHeaders(ok ? 200 : answer, ok ? obb.length : -1);
            OutputStream body = exchange.getResponseBody();
            // With SLOW each 1000-byte write waits 20 ms, so the 200 writes take about four
            // seconds.
            for (int at = 0; ok && at < obb.length; at += 1000) {
                body.write(obb, at, 1000);
                if (answer == SLOW) {
                    sleep(20);
                }
            }
            body.close();
        });
        server.start();
        // Static, so every ResourceDownload made during the test asks this server.
        ResourceDownload.RESOURCE_SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/obb/";
    }

    /**
     * Swallows the interruption because the server's handler lambda may not throw
     * InterruptedException.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    @After
    public void stop() {
        // controller stays null when a test never built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    /** Started by an intent, its surface created and sized as the system would. */
    private void startScreen() {
        // The view is the content's first child; its surface callbacks are called directly with
        // 1920x1080, the size the tap arithmetic assumes.
        controller = Robolectric.buildActivity(ResourceDownloadActivity.class,
                new Intent(app, ResourceDownloadActivity.class)).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        view = (ResourceDownloadActivity.ResourceDownloadView) content.getChildAt(0);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1920, 1080);
    }

    private void waitForGameStart() throws Exception {
        // peek leaves the intent queued so the next line can take it and check that it is the
        // game.
        Fixtures.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(obb, Files.readAllBytes(Fixtures.obbFile().toPath()));
    }

    private void waitForErrorBox() throws Exception {
        // The box counts as shown only once its alpha has reached 255.
        Fixtures.waitFor(() -> view.m_modeState == ResourceDownloadActivity.ResourceDownloadView.MODE_ERROR
                && view.m_errorDialogAlpha == 255);
    }

    /** A tap on a button of the error box, at its place in game units (480x320 fitted to 1920x1080). */
    private void tap(float gameX, float gameY) {
        // 320 game units scaled to 1080 pixels is a factor of 3.375, so 480 becomes 1620 wide,
        // centred in 1920 with 150 on each side; for example (310, 216) lands at (1196.25, 729).
        float x = gameX * 3.375f + 150;
        float y = gameY * 3.375f;
        long now = SystemClock.uptimeMillis();
        // A down then an up at the same point, 50 ms apart, makes one tap.
        controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        controller.get().onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void downloadsTheObbShowsProgressAndStartsTheGame() throws Exception {
        startScreen();
        waitForGameStart();
        // Once done, both counters equal the OBB size and the fraction is exactly 1.
        assertEquals(obb.length, view.m_progressMax);
        assertEquals(obb.length, view.m_progressNow);
        assertEquals(1.0f, view.m_progressPer, 0f);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void failedAnswerShowsTheErrorBoxAndRetryDownloadsAgain() throws Exception {
        // The first request gets 404 and the retry gets 200.
        answers = new int[] {404, 200};
        startScreen();
        waitForErrorBox();
        assertEquals(ResourceDownloadActivity.ResourceDownloadView.ERROR_ERROR, view.m_errorCode);
        // The box shows the view's own generic error strings, which hold two entries.
        assertSame(view.m_strError, view.m_errorMessage);
        assertEquals(2, view.m_strError.length);
        // A failed answer leaves no OBB behind.
        assertFalse(Fixtures.obbFile().exists());
        // The button at (310, 216) retries, and the second request then succeeds.
        tap(310, 216);
        waitForGameStart();
        assertEquals(2, requests.get());
    }

    @Test
    public void serverDownShowsTheConnectionErrorAndExitFinishes() throws Exception {
        // With the server already stopped the request fails to connect instead of receiving a
        // status.
        server.stop(0);
        startScreen();
        waitForErrorBox();
        assertEquals(ResourceDownloadActivity.ResourceDownloadView.ERROR_CONNECTION_ERROR, view.m_errorCode);
        assertSame(view.m_strConnectionError, view.m_errorMessage);
        // The button at (170, 216) exits: the screen finishes and no game starts.
        tap(170, 216);
        Fixtures.waitFor(() -> controller.get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelNoNetworkAndNoRoomLeaveNoObb() throws Exception {
        controller = Robolectric.buildActivity(ResourceDownloadActivity.class).setup();
        // The download is built on the activity but driven directly, with no surface involved.
        ResourceDownload download = ResourceDownload.newInstance(controller.get());
        answers = new int[] {SLOW};
        download.downloadResource();
        // Waiting for the first bytes makes the cancel land mid-download, by which point the total
        // equals the length the server announced.
        Fixtures.waitFor(() -> download.getDownloadNowSize() > 0);
        assertEquals(obb.length, download.getDownloadFileSize());
        long cancelled = System.currentTimeMillis();
        download.canselDownload();
        File folder = Fixtures.obbFile().getParentFile();
        // The partial OBB must be deleted, emptying the folder well before the slow answer could
        // end, and the status then reads 1.
        Fixtures.waitFor(() -> folder.list().length == 0);
        // the whole answer would take four seconds
        assertTrue(System.currentTimeMillis() - cancelled < 2000);
        assertEquals(1, download.getDownloadStatus());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network a start ends with status -2; the network info is put back
        // afterwards so the next step can connect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        download.downloadResource();
        Fixtures.waitFor(() -> download.getDownloadStatus() == -2);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A raw server announces a Content-Length of 2^50 bytes; the start ends with status -3 and
        // leaves the OBB folder empty.
        ResourceDownload.RESOURCE_SERVER_URL = "http://127.0.0.1:" + Fixtures.rawHttpAnswer(
                "HTTP/1.1 200 OK\r\nContent-Length: 1125899906842624\r\n\r\n", new byte[0]) + "/";
        download.downloadResource();
        Fixtures.waitFor(() -> download.getDownloadStatus() == -3);
        assertEquals(0, folder.list().length);
    }

    @Test
    public void theSurfaceIsNotDestroyedUnderAFrameBeingDrawn() throws Exception {
        controller = Robolectric.buildActivity(ResourceDownloadActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Only the view is used here; its surface is the proxy below, not one the system made.
        view = (ResourceDownloadActivity.ResourceDownloadView) content.getChildAt(0);
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch posted = new CountDownLatch(1);
        // a surface whose canvas the render thread holds until the test lets the frame go
        SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    // lockCanvas first signals that a frame has begun and then blocks until the
                    // test releases it; every call, lockCanvas included, returns null.
                    if (method.getName().equals("lockCanvas")) {
                        drawing.countDown();
                        posted.await();
                    }
                    return null;
                });
        view.surfaceCreated(surface);
        // Waits until the render thread is inside lockCanvas.
        assertTrue(drawing.await(10, TimeUnit.SECONDS));
        // surfaceDestroyed runs on its own thread and must still be waiting after 300 ms, because
        // the frame holding the canvas has not finished.
        Thread destroy = new Thread(() -> view.surfaceDestroyed(surface));
        destroy.start();
        destroy.join(300);
        assertTrue(destroy.isAlive());
        // Releasing the frame lets surfaceDestroyed return; the join has no limit, so the test
        // would hang if it never did.
        posted.countDown();
        destroy.join();
    }

    @Test
    public void backAsksFirstAndYesEndsTheScreen() {
        controller = Robolectric.buildActivity(ResourceDownloadActivity.class).setup();
        // Back does not leave at once: it shows the DIG_MESSAGE question, and the screen keeps
        // running until yes is pressed.
        controller.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DIG_MESSAGE), shadowOf(ask).getMessage().toString());
        assertFalse(controller.get().isFinishing());
        Fixtures.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }
}
