/*
 * Tests of the launcher activity. The launch helper builds the activity and idles the main looper
 * until DATA_SYNC and FILES_SYNC have each reloaded the page; GeoServiceTest reuses it. One test
 * checks the view, its client, JavaScript, the bundled page and the GeoService start. The other
 * drives the "Android" bridge directly, listing schedule rows and starring then unstarring an
 * event. It also checks that the page is hidden while it loads and shown once loaded.
 */
package com.melsazo.cs.geo2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /** Launches the activity and waits for its data sync and file sync to report back. */
    static WebView launch() throws InterruptedException {
        ActivityController<WebView> controller = Robolectric.buildActivity(WebView.class).setup();
        ShadowWebView page = shadowOf(controller.get().webView);
        // Waits for two reloads, one for each finished sync.
        StubServer.runUntil(() -> page.getReloadInvocations() >= 2);
        return controller.get();
    }

    @Test
    public void launchShowsThePageAndStartsTheService() throws Exception {
        WebView activity = launch();
        android.webkit.WebView webView = (android.webkit.WebView)
                activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getWebViewClient() instanceof MyAppWebViewClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        // Checks that the page file ships in assets, since the shadow WebView only records the URL
        // it is given.
        assertNotNull(activity.getAssets().open("index.html"));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(GeoService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void pageBridgeListsAndStarsEvents() throws Exception {
        android.webkit.WebView webView = launch().webView;
        ShadowWebView page = shadowOf(webView);
        LoginDatabaseAdapter android = (LoginDatabaseAdapter) page.getJavascriptInterface("Android");
        android.insertJSONRecords("V_SCHEDULE", new JSONArray()
                .put(new JSONObject().put("CMB_ID", "E1").put("EVT_STATUS", "SCHEDULED"))
                .put(new JSONObject().put("CMB_ID", "E2"))
                .put(new JSONObject().put("CMB_ID", "E3").put("EVT_STATUS", "WITHDRAWN")), "FULL");

        JSONArray schedule = new JSONArray(android.getList("V_SCHEDULE"));
        // E3 is WITHDRAWN and left out, while E2 has no EVT_STATUS and is still listed.
        assertEquals(2, schedule.length());
        assertEquals("E1", schedule.getJSONObject(0).getString("CMB_ID"));
        assertEquals("E2", schedule.getJSONObject(1).getString("CMB_ID"));

        assertEquals("OK", android.addFavourite("E2"));
        assertEquals("[\"E2\"]", android.getList("FAVOURITES"));
        assertEquals("OK", android.removeFavourite("E2"));
        assertEquals("[]", android.getList("FAVOURITES"));

        // the page is hidden while it loads and shown once it has loaded
        page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        page.performSuccessfulPageLoadClientCallbacks();
        // The client callbacks fire first, then the load; runUntil idles the main looper until the
        // client has made the page visible.
        webView.loadUrl(page.getLastLoadedUrl());
        StubServer.runUntil(() -> webView.getVisibility() == View.VISIBLE);
    }
}
