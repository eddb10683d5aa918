/*
 * Tests three widgets under Robolectric: a web view, an activity indicator and an ad banner. Each
 * test launches with an empty argument, places its widget under the engine's root form through
 * add(), and drives it with direct calls. Assertions read the widget's shadow or fields and the
 * Engine log of native calls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import engine.Engine;
import engine.Start;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Syncs the root, makes the given view the root's only child, then syncs the view at w by h.
     * Returning the view keeps its own type, so callers can use it at once without a cast.
     */
    static <T extends IView> T add(T view, float w, float h) {
        UIView root = (UIView) Engine.root;
        ViewTreeTest.sync(root, true, 0xFFFFFFFF, -1, 0, 0, 0, -1, 0, 0, 1, 1, null);
        root.doSyncChildren(new IView[] {view});
        ViewTreeTest.sync(view, true, -1, -1, 0, w, h, w / 2, h / 2, 0, 1, 1, null);
        return view;
    }

    @Test
    public void webViewLoadsRunsScriptsAndReportsNavigation() throws Exception {
        Start.launch("");
        // The id 0x401 is 1025 in decimal, which is the first argument expected in the logged
        // NativeOnJSResult and NativeOnFocusChanged calls.
        UIWeb web = add((UIWeb) UIWeb.create(0x401), 300, 200);
        ShadowWebView shadow = shadowOf((WebView) web);
        // Makes the shadow run the client's page-load callbacks on each load, so
        // NativeOnLoadComplete gets logged and the wait below can end.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadHTMLString("<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        Start.runUntil(() -> Engine.called("NativeOnLoadComplete"));
        // A "txt" type must map to text/plain, and an empty type must fall back to text/html.
        web.loadData("a b", "txt");
        assertEquals("text/plain", shadow.getLastLoadDataWithBaseURL().mimeType);
        web.loadData("a b", "");
        assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);
        File file = File.createTempFile("page", ".html");
        FileWriter w = new FileWriter(file);
        w.write("<b>file</b>");
        w.close();
        assertTrue(web.loadFile(file.getPath(), "html"));
        assertEquals("<b>file</b>", shadow.getLastLoadDataWithBaseURL().data);
        // A path that does not exist must return false instead of throwing.
        assertFalse(web.loadFile(file.getPath() + ".missing", "html"));

        web.runJSScript("1+1", true);
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        // Answers the page's evaluation with "2". Call.toString quotes string arguments, which
        // gives the "\"2\"" in the expected text.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals("NativeOnJSResult(1025, \"2\")", Engine.last("NativeOnJSResult").toString());

        // A true result means the widget keeps the navigation itself, and the URL is reported as
        // argument 1 of NativeOnLoadStarting.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://host/next"));
        assertEquals("http://host/next", Engine.last("NativeOnLoadStarting").arg(1));

        // focus as the framework reports it (without the renderer a WebView gets no size, so cannot take focus here)
        web.onFocusChanged(true, View.FOCUS_DOWN, null);
        web.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertEquals("[NativeOnFocusChanged(1025, true), NativeOnFocusChanged(1025, false)]",
                Engine.find("NativeOnFocusChanged").toString());

        // below API 17 no Java object is handed to the page; a script's result comes back as "false"
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to 16 for this block; the finally restores the real level so later code
        // sees it again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            // The id 0x402 is 1026, the id expected in the "false" result below.
            UIWeb old = (UIWeb) UIWeb.create(0x402);
            old.runJSScript("1+1", true);
            assertNull(shadowOf((WebView) old).getJavascriptInterface("jsResults"));
            assertEquals("javascript:1+1", shadowOf((WebView) old).getLastLoadedUrl());
            assertEquals("NativeOnJSResult(1026, \"false\")", Engine.last("NativeOnJSResult").toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void activityIndicatorSpinsThenShowsProgress() throws Exception {
        Start.launch("");
        UIActivityIndicator ai = add((UIActivityIndicator) UIActivityIndicator.create(0x501), 40, 40);
        ai.doAISync(true, 4, false, 0, 0, true, true, false, false, true, 0xFF00FF00);
        ViewTreeTest.frame(App.sActivity);
        // After 200 ms of looper time the four lit segments rise in steps of 20, from 195 to 255,
        // and the other eight stay at 0.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("[195, 215, 235, 255, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(ai.segmentAlphas));
        assertTrue(ai.angle > 0);
        assertEquals(0x00FF00, ai.color & 0xFFFFFF);

        // The second sync switches the widget to progress, so only segment 5 is lit and mHandler
        // is expected to be cleared.
        ai.doAISync(false, 0, true, 0.5f, 1, true, false, false, false, false, 0);
        assertEquals("[0, 0, 0, 0, 0, 255, 0, 0, 0, 0, 0, 0]", Arrays.toString(ai.segmentAlphas));
        assertNull(ai.mHandler);
    }

    @Test
    public void adBannerLoadsOrRetriesWithoutNetwork() throws Exception {
        Start.launch("");
        UIAdView ad = add((UIAdView) UIAdView.create(0x601), 320, 60);
        ConnectivityManager cm = (ConnectivityManager) App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline while the first load runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        ad.doADSync("unit-1", true, 320, 60);
        // offline: the load fails with a network error and is retried at once
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(0, ad.getChildCount());
        assertTrue(ad.adView.isLoading());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Start.runUntil(() -> ad.getChildCount() == 1);
        // The 320x50 banner sits 5 pixels down inside the 60-high widget, which is (60 - 50) / 2.
        assertEquals("0,5 320x50", ad.adView.getLeft() + "," + ad.adView.getTop() + " "
                + ad.adView.getWidth() + "x" + ad.adView.getHeight());

        // a new unit id rebuilds the banner; an invalid one fails without a retry
        ad.doADSync("", false, 0, 0);
        Start.runUntil(() -> true);
        assertEquals(0, ad.getChildCount());
        assertFalse(ad.adView.isLoading());
    }
}
