/*
 * Checks the web view the engine opens over the game, and the JSON helpers the engine calls. Each
 * test starts the game first, and the view is found by walking the window's view tree, so a test
 * sees exactly what openWebView and closeWebView added or removed. Page callbacks are triggered by
 * calling the shadow's WebViewClient directly, with proxied requests and a hand-made error. The
 * window-manager test switches the static AddViewType and restores it, together with the offset,
 * in finally, so later tests see the content-view mode again.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import ires.WebView.UnityWebview;
import ires.WebViewConnect;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web view and the JSON helpers, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewAndJsonTest {
    /**
     * A fixed page address; the link and font tests build their URLs from it and its host.
     */
    private static final String PAGE = "https://www.publisher.example/news/";
    private MainActivity game;

    @Before
    public void start() throws Exception {
        game = Fixtures.startGame();
    }

    /**
     * Depth-first search returning the first WebView in child order, or null when the tree has
     * none, which is how a closed view is detected.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private WebView webView() {
        return find(game.getWindow().getDecorView());
    }

    @Test
    public void webViewOpensAUrlOrHtmlAndCloses() {
        // Arguments are a URL or HTML, then position 10,20, size 640x480 and a font scale.
        MainActivity.openWebView(PAGE, "", 10, 20, 640, 480, 1.0f);
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(WebViewConnect.isWebView());
        MainActivity.closeWebView();
        assertFalse(WebViewConnect.isWebView());
        // Closing takes the view out of the window instead of only hiding it.
        assertNull(webView());

        MainActivity.openWebView("", "<b>news</b>", 10, 20, 640, 480, 1.0f);
        // Given HTML is wrapped in html and body tags before it is loaded.
        assertEquals("<html><body><b>news</b></body></html>", shadowOf(webView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void linkMessageHidingAndFonts() throws Exception {
        MainActivity.openWebView(PAGE, "", 0, 0, 640, 480, 1.0f);
        WebView view = webView();

        // A link the page reports is consumed by one read: after getLinkURLWebView returns it,
        // isGotURLWebView is false again and a second read gives null.
        assertFalse(MainActivity.isGotURLWebView());
        WebViewConnect.setURLWebView(PAGE + "link");
        assertTrue(MainActivity.isGotURLWebView());
        assertEquals(PAGE + "link", WebViewConnect.getLinkURLWebView());
        assertFalse(MainActivity.isGotURLWebView());
        assertNull(WebViewConnect.getLinkURLWebView());

        // a poll with no message waiting answers "none"; the page's script leaves its message for the engine's next poll
        assertNull(WebViewConnect.getPollWebViewMessage());
        // The object the page's script sees as UnityInterface; pushMessage is the call the script
        // would make.
        UnityWebview.MyQueueManager page = (UnityWebview.MyQueueManager) shadowOf(view).getJavascriptInterface("UnityInterface");
        page.pushMessage("closed");
        assertEquals("closed", WebViewConnect.getPollWebViewMessage());

        // Hiding makes isWebView report false without closing the view, and unhiding brings it
        // back.
        WebViewConnect.setHideWebView(true);
        assertFalse(WebViewConnect.isWebView());
        WebViewConnect.setHideWebView(false);
        assertTrue(WebViewConnect.isWebView());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // A request ending in either font name is served from the matching asset's bytes; other
        // requests, such as a stylesheet, get null, which leaves the load to the web view.
        for (String font : new String[] {"FOT-UDKakugo_SmallPr6N-M.ttf", "FOT-CaratStd-UB.ttf"}) {
            WebResourceResponse served = client.shouldInterceptRequest(view, "https://www.publisher.example/fonts/" + font);
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets", font).toPath()), served.getData().readAllBytes());
        }
        assertNull(client.shouldInterceptRequest(view, PAGE + "style.css"));
    }

    @Test
    public void fontScaleAppliesOnceAndOnlyToGivenHtml() {
        // With scale 2.0 and given HTML, a finished page sets text zoom to 200, and the second
        // onPageFinished leaves it at 200 rather than 400.
        MainActivity.openWebView("", "<b>news</b>", 0, 0, 640, 480, 2.0f);
        WebView view = webView();
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        assertEquals(200, view.getSettings().getTextZoom());
        MainActivity.closeWebView();

        // A URL page keeps the default zoom of 100 even with scale 2.0.
        MainActivity.openWebView(PAGE, "", 0, 0, 640, 480, 2.0f);
        view = webView();
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        assertEquals(100, view.getSettings().getTextZoom());
    }

    /**
     * getUrl returns the parsed URL and every other method returns mainFrame, which is the answer
     * isForMainFrame needs.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : (Object) mainFrame);
    }

    @Test
    public void onlyAFailedPageHidesTheViewAndOnlyUntilTheNextPage() {
        MainActivity.openWebView(PAGE, "", 0, 0, 640, 480, 1.0f);
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceError notFound = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "not found";
            }
        };
        // An error on a sub-resource such as an image leaves the view visible once the page
        // finishes.
        client.onReceivedError(view, request(PAGE + "logo.png", false), notFound);
        client.onPageFinished(view, PAGE);
        assertEquals(View.VISIBLE, view.getVisibility());

        // An error on the main frame hides the view when the page finishes.
        client.onReceivedError(view, request(PAGE, true), notFound);
        client.onPageFinished(view, PAGE);
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Starting the next page clears that failure, so the view shows again when the new page
        // finishes.
        client.onPageStarted(view, PAGE + "next", null);
        client.onPageFinished(view, PAGE + "next");
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void anOpenViewMovesToANewActivityInItsOwnPlace() {
        UnityWebview web = UnityWebview.createObject();
        web.setInstance(web, game);
        web.openURL(PAGE, "", 10, 20, 640, 480, 1, "", false, 1.0f, game);
        // Moving the open view to another activity keeps its placement: height 480 and top margin
        // 20 as opened, with bottom margin 0.
        web.setInstance(web, Robolectric.buildActivity(Activity.class).setup().get());
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) web.m_frameLayout.getChildAt(0).getLayoutParams();
        assertEquals(480, placed.height);
        assertEquals(20, placed.topMargin);
        assertEquals(0, placed.bottomMargin);
    }

    @Test
    public void inWindowManagerModeAViewReopensAndFollowsTheOffset() {
        // In this mode the frame is placed with WindowManager.LayoutParams, and its x starts at
        // the opened value of 10.
        UnityWebview.AddViewType = UnityWebview.ADD_VIEW_TYPE_WINDOW_MANAGER;
        try {
            UnityWebview web = UnityWebview.createObject();
            web.setInstance(web, game);
            web.openURL(PAGE, "", 10, 20, 640, 480, 1, "", false, 1.0f, game);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, ((WindowManager.LayoutParams) web.m_frameLayout.getLayoutParams()).x);
            // Closing and reopening must work in this mode; idling the main looper after each step
            // lets posted work run before the next check.
            web.closeURL(game);
            shadowOf(Looper.getMainLooper()).idle();
            web.openURL(PAGE, "", 10, 20, 640, 480, 1, "", false, 1.0f, game);
            shadowOf(Looper.getMainLooper()).idle();
            // Starting from the opened x of 10, an offset of 200 gives 110.
            WebViewConnect.setWindowManagerOffset(200, 0);
            web.setOffset_ver2(game);
            assertEquals(110, ((WindowManager.LayoutParams) web.m_frameLayout.getLayoutParams()).x);
        } finally {
            UnityWebview.AddViewType = UnityWebview.ADD_VIEW_TYPE_CONTENT_VIEW;
            WebViewConnect.setWindowManagerOffset(0, 0);
        }
    }

    @Test
    public void jsonHelpersBuildSetAndParseWithDefaults() throws Exception {
        // jsonArrayAddInt and WebViewConnect.jsonSetValueString return the object they changed, so
        // their results are used directly.
        JSONObject json = MainActivity.createJson("{\"n\":1}");
        MainActivity.jsonSetValueInt(json, "n", 2);
        MainActivity.jsonSetValueString(json, "s", "text");
        MainActivity.jsonSetValueBoolean(json, "b", true);
        MainActivity.jsonSetValueDouble(json, "d", 1.5);
        JSONArray array = MainActivity.jsonArrayAddInt(MainActivity.createJSONArray(), 7);
        MainActivity.jsonArrayAddJSONObject(array, MainActivity.createJson("{\"k\":\"v\"}"));
        MainActivity.jsonSetValueJSONArray(json, "arr", array);

        // After the round trip through text there are five keys: n overwritten to 2, plus s, b, d
        // and arr.
        JSONObject parsed = MainActivity.createJson(MainActivity.jsonToString(json));
        assertEquals(5, MainActivity.jsonChildrenNum(parsed));
        assertEquals(2, MainActivity.jsonArrayChildrenNum(MainActivity.jsonParseJSONArray(parsed, "n", null)));
        assertEquals("text", MainActivity.jsonParseString(parsed, "s", "none"));
        assertTrue(MainActivity.jsonParseBool(parsed, "b", false));
        assertEquals(1.5, MainActivity.jsonParseDouble(parsed, "d", 0), 0);
        JSONArray arr = MainActivity.jsonParseJSONArray(parsed, "arr", null);
        // Element 1 of arr is the object with k set to v; element 0 is the int 7, so asking it for
        // an object gives the default null.
        assertEquals("v", MainActivity.jsonParseString(MainActivity.jsonArrayParseJSONObject(arr, 1, null), "k", ""));
        // missing keys, wrong types and bad text give the defaults
        assertEquals(9, MainActivity.jsonParseInt(parsed, "missing", 9));
        assertEquals(9, MainActivity.jsonParseInt(parsed, "s", 9));
        assertEquals("none", MainActivity.jsonParseString(parsed, "missing", "none"));
        assertNull(MainActivity.jsonArrayParseJSONObject(arr, 0, null));
        assertNull(MainActivity.createJson("not json"));

        JSONObject web = WebViewConnect.jsonSetValueString(WebViewConnect.createJson("{}"), "k", "v");
        WebViewConnect.jsonSetValueLong(web, "l", 1L << 40);
        // 1L << 40 is 1099511627776, which must appear as an exact integer in the text and read
        // back unchanged as a long.
        assertEquals("{\"k\":\"v\",\"l\":1099511627776}", WebViewConnect.jsonToString(web));
        assertEquals(1L << 40, WebViewConnect.jsonParseLong(web, "l", 0));
        assertEquals(3.0f, WebViewConnect.jsonParseFloat(web, "missing", 3.0f), 0);
        // A lone bracket does not parse either, so WebViewConnect's createJson gives null too.
        assertNull(WebViewConnect.createJson("["));
    }
}
