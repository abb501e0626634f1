/*
 * Calls MainActivity's static bridge methods the way the engine would, under Robolectric, and
 * checks what reaches the engine through the calls logged under the MainActivity tag. Each test
 * starts the game with the fixture OBB and a local HTTP server. That server echoes the request's
 * method and body, delays /slow by three seconds and answers /missing with 404. Worker threads
 * queue HTTP results in MainActivity.m_connectRes, and the engine receives them only when a frame
 * is drawn, so tests wait for the queue and then call onDrawFrame.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** MainActivity's bridge to the engine, called as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
    private MainActivity game;
    private HttpServer server;
    private String url;
    private final CountDownLatch slowRequestArrived = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        // m_connectRes is static and outlives an activity, so results left by an earlier test are
        // dropped before this one starts.
        MainActivity.m_connectRes.clear();
        game = Fixtures.startGame();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The reply body is METHOD:body. A GET with no body therefore answers with the 4 bytes
            // GET:, and a POST of a=1 with the 8 bytes POST:a=1, which are the lengths the
            // assertions expect.
            byte[] body = (exchange.getRequestMethod() + ":" + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            if (path.equals("/slow")) {
                slowRequestArrived.countDown();
                try {
                    // Three seconds is longer than the 2.5-second bound in the cancel test, so
                    // that test passes only if cancelling cuts the connection.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }
            // A 404 still carries the 4-byte body, which is why the failure case sees a response
            // of (404,4).
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The engine calls that follow the given number of calls. */
    private static List<String> callsSince(int count) {
        List<String> calls = Fixtures.engineCalls();
        return calls.subList(count, calls.size());
    }

    /** Waits for the request's result, then draws the frame that hands it to the engine. */
    private List<String> httpResult() throws Exception {
        Fixtures.waitFor(() -> !MainActivity.m_connectRes.isEmpty());
        // The count is taken after the result has arrived but before the frame, so only calls the
        // frame made are returned, render() included.
        int before = Fixtures.engineCalls().size();
        game.onDrawFrame(null);
        return callsSince(before);
    }

    @Test
    public void httpResultsReachTheEngine() throws Exception {
        MainActivity.connectHTTP("GET", url + "/get", null, 0);
        assertEquals(Arrays.asList("NativeHttpConnectionResponce(200,4)", "NativeHttpConnectionReceiveData(4:GET:)",
                "NativeHttpConnectionDidFinish()", "render()"), httpResult());

        byte[] post = "a=1".getBytes(StandardCharsets.US_ASCII);
        MainActivity.connectHTTP("POST", url + "/post", post, post.length);
        assertTrue(httpResult().contains("NativeHttpConnectionReceiveData(8:POST:a=1)"));
    }

    @Test
    public void httpFailuresReachTheEngineWithTheirTags() throws Exception {
        MainActivity.connectHTTP("GET", url + "/missing", null, 0);
        List<String> result = httpResult();
        assertEquals("NativeHttpConnectionResponce(404,4)", result.get(0));
        assertTrue(result.get(1).startsWith("NativeHttpConnectionDidFailWithError(404,"));
        assertEquals("NativeHttpConnectionDidFinish()", result.get(2));

        // The peer announces 20 bytes but sends only the 5 bytes of short and then closes; this
        // must be reported with the DataSize tag.
        int shortAnswer = Fixtures.rawHttpAnswer("HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\n",
                "short".getBytes(StandardCharsets.US_ASCII));
        MainActivity.connectHTTP("GET", "http://127.0.0.1:" + shortAnswer + "/short", null, 0);
        assertTrue(httpResult().get(1).startsWith("NativeHttpConnectionDidFailWithError(DataSize,"));

        // Stopping the server leaves its port closed, so the connection is refused and the failure
        // carries the etc tag.
        int closedPort = server.getAddress().getPort();
        server.stop(0);
        MainActivity.connectHTTP("GET", "http://127.0.0.1:" + closedPort + "/get", null, 0);
        assertTrue(httpResult().get(1).startsWith("NativeHttpConnectionDidFailWithError(etc,"));
    }

    /** Waits until every request's worker has ended, then lets the results they posted arrive. */
    private static void requestsEnded() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Workers are matched by class name and joined; idling the main looper afterwards
            // delivers anything they posted.
            if (thread.getClass().getName().equals("ires.NetConnection$HttpThread")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelledOrReplacedRequestsDeliverNothing() throws Exception {
        // replaced before it has connected: only the new request's answer comes back
        MainActivity.connectHTTP("GET", url + "/slow", null, 0);
        MainActivity.connectHTTP("GET", url + "/get", null, 0);
        requestsEnded();
        assertEquals(1, MainActivity.m_connectRes.size());
        assertTrue(httpResult().contains("NativeHttpConnectionReceiveData(4:GET:)"));

        MainActivity.connectHTTP("GET", url + "/slow", null, 0);
        // The latch and the short sleep make sure the slow request is inside the server's wait
        // before it is cancelled.
        slowRequestArrived.await();
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        MainActivity.cancelHTTP();
        requestsEnded();
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertTrue(MainActivity.m_connectRes.isEmpty());
    }

    @Test
    public void soundPlaysPausesAndStopsObbEntries() throws Exception {
        // Every prepared player reports a 1000 ms duration with no preparation delay, so the
        // one-shot sound can end when the looper is advanced.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        MainActivity.playSound(0, "bgm.ogg", true);
        MainActivity.playSound(1, "se.ogg", false);
        // the player and the pool keep no file of the sound open
        String cache = game.getCacheDir().getCanonicalPath() + File.separator;
        // Each entry of /proc/self/fd links to something the process has open, and none may lie in
        // the cache folder. A descriptor closed between listing and reading is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = "";
            try {
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (NoSuchFileException closedMeanwhile) {
            }
            assertFalse(target, target.startsWith(cache));
        }
        assertEquals(1, MainActivity.getSoundState(0));
        assertEquals(1, MainActivity.getSoundState(1));
        assertTrue(MainActivity.m_sound.sound[0].isLooping());

        MainActivity.setSoundVolume(0, 0.5f, 0.25f);
        assertEquals(0.5f, shadowOf(MainActivity.m_sound.sound[0]).getLeftVolume(), 0f);
        MainActivity.pauseSound(0, true);
        assertEquals(2, MainActivity.getSoundState(0));
        MainActivity.pauseSound(0, false);
        assertEquals(1, MainActivity.getSoundState(0));

        // the short sound ends by itself, the looping one plays on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, MainActivity.getSoundState(1));
        assertEquals(1, MainActivity.getSoundState(0));

        MediaPlayer bgm = MainActivity.m_sound.sound[0];
        // onPause pauses the player, and it is playing again once a frame has been drawn after
        // onResume.
        game.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(bgm).getState());
        game.onResume();
        game.onDrawFrame(null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm).getState());

        MainActivity.stopSound(0);
        assertEquals(0, MainActivity.getSoundState(0));
        assertFalse(new File(game.getCacheDir(), "sound0.ogg").exists());
    }

    @Test
    public void missingSoundLeavesThePortStopped() {
        MainActivity.playSound(2, "missing.ogg", false);
        assertEquals(0, MainActivity.getSoundState(2));
    }

    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchesReachTheEngineInTheFittedArea() {
        // A 1920x1080 surface is fitted to a 1620-wide area with 150 pixels on each side (150 +
        // 1620 + 150 = 1920). x then maps to (x - 150) / 1620 and y to y / 1080, so (960, 540)
        // becomes 0.5, 0.5, and y = 5 becomes 0.00462963.
        game.onSurfaceChanged(null, 1920, 1080);
        assertEquals(150, MainActivity.getViewOfsX());
        assertEquals(1620, MainActivity.getViewWidth());
        int before = Fixtures.engineCalls().size();
        touch(MotionEvent.ACTION_DOWN, 960, 540);
        // 261 is ACTION_POINTER_DOWN (5) plus pointer index 1 shifted by 8 (256). The second
        // pointer, at (150, 1080), sits on the area's left edge and bottom and arrives as 0 and 1.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 960, 540, 150, 1080);
        touch(MotionEvent.ACTION_DOWN, 960, 5);
        assertEquals(Arrays.asList("touch(0,1,0.5,0.5,0,0)", "touch(261,2,0.5,0.5,0,1)", "touch(0,1,0.5,0.00462963,0,0)"),
                callsSince(before));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onLargeScreensATouchFromTheEdgeIsSwallowedUntilItEnds() {
        // With the sw600dp qualifier, a touch that starts at y = 5 is swallowed along with its
        // move and up; only the next down reaches the engine.
        game.onSurfaceChanged(null, 1920, 1080);
        int before = Fixtures.engineCalls().size();
        touch(MotionEvent.ACTION_DOWN, 960, 5);
        touch(MotionEvent.ACTION_MOVE, 960, 540);
        touch(MotionEvent.ACTION_UP, 960, 540);
        touch(MotionEvent.ACTION_DOWN, 960, 540);
        assertEquals(Arrays.asList("touch(0,1,0.5,0.5,0,0)"), callsSince(before));
    }

    @Test
    public void backAsksTheEngineAndYesQuits() {
        int before = Fixtures.engineCalls().size();
        // Consuming the key leaves quitting to the dialog, whose positive button brings appEnd and
        // quit after BackKeyEvent and finishes the activity.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.DIG_MESSAGE), shadowOf(exit).getMessage().toString());
        Fixtures.click(exit, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("BackKeyEvent()", "appEnd()", "quit()"), callsSince(before));
        assertTrue(game.isFinishing());
    }

    @Test
    public void framesRenderAndResumeOnceAfterPause() throws Exception {
        // 4 x 2 pixels at 4 bytes each make 32 bytes, all zero at this point.
        assertArrayEquals(new byte[4 * 2 * 4], MainActivity.readFrameBuffer(0, 0, 4, 2));
        int before = Fixtures.engineCalls().size();
        game.onDrawFrame(null);
        game.onPause();
        game.onResume();
        game.onDrawFrame(null);
        game.onDrawFrame(null);
        // Pause and resume each reach the engine twice, as onPause() then pause() and as
        // onResume() then resume(), and each drawn frame renders once.
        assertEquals(Arrays.asList("render()", "onPause()", "pause()", "onResume()", "resume()", "render()", "render()"),
                callsSince(before));

        long frame = MainActivity.getCurrentFrame(0);
        // getCurrentFrame must return a count other than the one passed in. That count follows the
        // clock at 6 frames per 100 ms, so 1000 ms is frame 60.
        long next = MainActivity.getCurrentFrame(frame);
        assertNotEquals(frame, next);
        assertEquals(next, System.currentTimeMillis() * 6 / 100, 1);
        for (long end = System.currentTimeMillis() + 1100; System.currentTimeMillis() < end; ) {
            frame = MainActivity.getCurrentFrame(frame);
        }
        assertTrue(MainActivity.getFps() > 30);
        assertTrue(MainActivity.getMspf() < 100);
    }

    @Test
    public void webToOpensThePrivacyPage() {
        MainActivity.webTo();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.publisher.example/privacy/"), view.getData());
    }
}
