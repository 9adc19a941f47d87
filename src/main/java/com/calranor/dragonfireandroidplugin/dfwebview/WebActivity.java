/*
 * Hosts the plugin's web page screen: it reads the URL, success criteria, error message, timeout
 * and auto-close delay from the launching intent, wires a cancel button to finish(), and hands the
 * WebView to a DFWebView client that loads the URL.
 */
package com.calranor.dragonfireandroidplugin.dfwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class WebActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Intent i = getIntent();
        String url = i.getStringExtra("URL");
        String criteria = i.getStringExtra("criteria");
        String message = i.getStringExtra("errormessage");
        long timeouts = i.getLongExtra("timeoutSecs", 10);
        // The float extra is truncated toward zero when cast, so 2.7 becomes 2 seconds; the -1
        // default means no auto-close.
        long autoCloseAfterLoad = (long) i.getFloatExtra("AutoCloseAfter", -1);
        super.onCreate(savedInstanceState);
        // The layout and view ids are found by name in the host app's package at runtime.
        setContentView(getResources().getIdentifier("activity_login", "layout", getPackageName()));

		Button cancelButton = findViewById(getResources().getIdentifier("cancelButton", "id", getPackageName()));

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
            {
				finish();
			}
		});


        WebView mWebView;
        mWebView= findViewById(getResources().getIdentifier("twitterLoginWebView", "id", getPackageName()));
        DFWebView webViewClient = new DFWebView(this, mWebView, criteria, message, timeouts, autoCloseAfterLoad);
        mWebView.setWebViewClient(webViewClient);
        webViewClient.SetDialogDimension();
        webViewClient.LoadUrl(url);
    }
}
