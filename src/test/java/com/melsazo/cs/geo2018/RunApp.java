/*
 * Runs the whole app once under Robolectric against StubServer and prints what it shows, asserting
 * nothing. Two shadows make the host act like a device: DeviceWebView fires the client callbacks
 * on each load and reload, and PrintingNotificationManager echoes each posted notification. The
 * run launches the activity and waits for both syncs to reload the page. It prints the bridge's
 * lists and the saved files, then starts GeoService, waits past its first notification check and
 * destroys it, printing what is started next.
 */
package com.melsazo.cs.geo2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its Android host here, with the conference server replacement,
 * and prints what it shows. Not a test: it asserts nothing.
 * mvn test -Dtest=RunApp [-Ddata=path/to/data.json]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RunApp.DeviceWebView.class, RunApp.PrintingNotificationManager.class})
public class RunApp {

    /** The host's WebView: each load and reload of the page completes, as on a device. */
    @Implements(android.webkit.WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Fires the client's page-load callbacks and then records the load, as a finished load
            // on a device would; without this the page client never hears that loading ended.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void reload() {
            super.reload();
            // After the reload is counted, the last URL is loaded again through loadUrl above, so
            // each reload also fires the page-load callbacks.
            loadUrl(getLastLoadedUrl(), null);
        }
    }

    /** The host's notification manager, printing each notification that the app posts. */
    @Implements(android.app.NotificationManager.class)
    public static class PrintingNotificationManager extends ShadowNotificationManager {
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            System.out.println("[app] notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
                    + " " + Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        }
    }

    @Test
    public void run() throws Exception {
        // -Ddata picks the source data file, defaulting to the stubs one; the server works on a
        // copy named run-app.json, so the source is never changed.
        StubServer.start(System.getProperty("data", "stubs/data.json"), "run-app.json");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WebView.class);
            ActivityController<WebView> controller = Robolectric.buildActivity(WebView.class, launcher).setup();
            // DATA_SYNC and FILES_SYNC each reload the page; a "RESTART" recreates the activity first
            StubServer.runUntil(() -> shadowOf(controller.get().webView).getReloadInvocations() >= 2);

            android.webkit.WebView webView = controller.get().webView;
            System.out.println("[app] page: " + shadowOf(webView).getLastLoadedUrl()
                    + (webView.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
            // The object registered as "Android" is the activity's adapter, so these lists are
            // what the page itself would read.
            LoginDatabaseAdapter android = (LoginDatabaseAdapter) shadowOf(webView).getJavascriptInterface("Android");
            for (String table : new String[]{"V_SCHEDULE", "PERSONS", "ORGANIZATIONS", "THEMES", "TICKERS", "NOTIFICATIONS", "FAVOURITES"}) {
                System.out.println("[app] Android.getList(\"" + table + "\"): " + android.getList(table));
            }
            Path files = app.getFilesDir().toPath();
            try (java.util.stream.Stream<Path> saved = Files.walk(files)) {
                saved.filter(Files::isRegularFile).forEach(file ->
                        System.out.println("[app] saved file: " + files.relativize(file) + " (" + file.toFile().length() + " bytes)"));
            }

            // Robolectric records startService calls without running the service, so the service
            // is built here from the intent that the activity sent.
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<GeoService> service = Robolectric.buildService(GeoService.class, started).create().startCommand(0, 1);
            System.out.println("[app] GeoService started; waiting for its first notification check");
            // The deadline is fixed once, 65000 ms from now, and runUntil keeps idling the main
            // looper in real time until it passes, while the service's timer runs on its own
            // thread.
            long firstCheck = System.currentTimeMillis() + 65000;
            StubServer.runUntil(() -> System.currentTimeMillis() > firstCheck);

            // Clears the recorded starts, so the intent printed below is the one started after
            // destroy.
            shadowOf(app).clearStartedServices();
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[app] GeoService destroyed; GeoReceiver started: " + shadowOf(app).getNextStartedService());
        } finally {
            StubServer.stop();
        }
    }
}
