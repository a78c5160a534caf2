package com.melsazo.cs.geo2018;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyAppWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap) {
        paramWebView.setVisibility(4);
    }

    @Override
    public void onPageFinished(WebView paramWebView, String paramString) {
        paramWebView.setVisibility(0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString) {
        return false;
    }
}
