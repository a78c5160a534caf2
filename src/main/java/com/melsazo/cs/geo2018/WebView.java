/*
 * Launcher activity that shows the bundled page in a JavaScript-enabled WebView, with the
 * LoginDatabaseAdapter as its "Android" bridge. It also starts GeoService and chains two
 * AsyncTaskRunner jobs: DATA_SYNC first, then FILES_SYNC once onTaskCompleted hears back from it.
 */
package com.melsazo.cs.geo2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: shows the app's page over the local database, starts GeoService and runs
 * the data sync and then the file sync.
 */
public class WebView extends Activity implements OnAsyncTaskCompleted {

    LoginDatabaseAdapter loginDataBaseAdapter;
    android.webkit.WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginDataBaseAdapter = new LoginDatabaseAdapter(this);

        webView = new android.webkit.WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyAppWebViewClient());
        // The page and the sync tasks get the same adapter instance.
        webView.addJavascriptInterface(loginDataBaseAdapter, "Android");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");

        startService(new Intent(this, GeoService.class));
        new AsyncTaskRunner(this, loginDataBaseAdapter, "DATA_SYNC", this).execute();
    }

    @Override
    public void onTaskCompleted(String task, String result) {
        // A "RESTART" result recreates the activity, and its onCreate starts the chain again from
        // DATA_SYNC; any other result reloads the page.
        if (result.equals("RESTART")) {
            recreate();
            return;
        }
        webView.reload();
        if (task.equals("DATA_SYNC")) new AsyncTaskRunner(this, loginDataBaseAdapter, "FILES_SYNC", this).execute();
    }
}
