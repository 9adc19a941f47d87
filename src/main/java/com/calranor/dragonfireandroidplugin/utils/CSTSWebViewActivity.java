/*
 * Opens the customer support page in a WebView inside the login layout. The URL from
 * R.string.csts_url gets the names in PARAMETERS appended as query parameters, with values from
 * the intent extras, and the cancel button finishes the activity.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calranor.dragonfireandroidplugin.R;

/**
 * Shows the customer support site, R.string.csts_url, with the player's details that
 * NativeAndroid._OpenCSTS puts in the extras as its query parameters, under the extras' names.
 */
public class CSTSWebViewActivity extends Activity
{
    /**
     * The query string follows this order. The intent must carry an extras bundle, and a missing
     * key is appended as the text "null", since String.valueOf gives that for a null object.
     */
    private static final String[] PARAMETERS = {"cstsuid", "country", "language", "payer", "ingameplayerid", "environment", "misc"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());

        Bundle extras = getIntent().getExtras();
        // appendQueryParameter encodes each value, so "fr FR" goes out as "fr%20FR".
        Uri.Builder url = Uri.parse(getString(R.string.csts_url)).buildUpon();
        for (String parameter : PARAMETERS)
        {
            url.appendQueryParameter(parameter, String.valueOf(extras.get(parameter)));
        }

        WebView webView = findViewById(R.id.twitterLoginWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url.build().toString());
    }
}
