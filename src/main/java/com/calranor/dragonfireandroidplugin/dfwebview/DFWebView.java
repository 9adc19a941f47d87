/*
 * Drives a WebView page flow: it shows a short toast when a page fails or is still loading after
 * the set timeout, cancels SSL errors, and reports success to Unity once a navigated URL contains
 * the criteria string. The owner installs it as the WebView's client and calls LoadUrl; the
 * WebView then calls back into onPageStarted, onPageFinished, the error hooks and
 * shouldOverrideUrlLoading. The timeout flag is shared between onPageStarted's delayed task and
 * onPageFinished.
 */
package com.calranor.dragonfireandroidplugin.dfwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calranor.dragonfireandroidplugin.utils.LogUtil;
import com.calranor.dragonfireandroidplugin.utils.UnityMessageUtils;

public class DFWebView extends WebViewClient
{
    private boolean timeout = true;
    private Activity m_activity = null;
    private WebView m_webView = null;
    /**
     * Static, so all instances share these three values and each construction overwrites the
     * previous ones.
     */
    private static String m_criteria = "";
    private static String m_message = "";
    private static long m_timeoutMillis = 0;
	private static final int MARGIN = 50;
    /**
     * Any negative value keeps the activity open after the criteria URL is reached.
     */
    private long m_AutoCloseAfter = -1;

    public DFWebView(Activity activity, WebView web, String criteria, String message, long timeouts, long autoCloseAfterLoad)
    {
        m_activity = activity;
        m_webView = web;
        m_criteria = criteria;
        m_message = message;
        m_timeoutMillis = timeouts * 1000; // to MS
        m_AutoCloseAfter = autoCloseAfterLoad;
    }

    private void DisplayErrorToast()
    {
        // A toast must be shown on the UI thread, so the call is posted there whichever thread
        // calls this.
        m_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(m_activity.getApplicationContext(), m_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void LoadUrl(String url)
    {
        m_webView.getSettings().setLoadsImagesAutomatically(true);
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        m_webView.loadUrl(url);
    }

    public void SetDialogDimension()
    {
        m_activity.getWindowManager().getDefaultDisplay().getSize(new Point());
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        LogUtil.PrintVerbose("DFWebView", "WEBVIEW onPageFinished");
        // Clears the flag that onPageStarted sets, so the page's timeout shows no toast.
        timeout = false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        LogUtil.PrintVerbose("DFWebView", "WEBVIEW onPageStarted");
        timeout = true;
        // With a 10 second timeout, a page finished at 4 s shows nothing, while one still loading
        // at 10 s shows the message.
        Runnable timeouter = new Runnable()
        {
            @Override
            public void run()
            {
                if (timeout)
                {
                    m_activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DisplayErrorToast();
                        }
                    });
                }

            }
        };

        // A no-argument Handler uses this thread's looper; WebViewClient callbacks run on the UI
        // thread, so the check runs there.
        new Handler().postDelayed(timeouter, m_timeoutMillis);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        LogUtil.PrintVerbose("DFWebView", "onReceivedError");
        DisplayErrorToast();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Forwards to the older overload so both callback paths show the same toast. This one is
        // called for every resource, so only a failed page itself shows it.
        if (request.isForMainFrame())
        {
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        LogUtil.PrintVerbose("DFWebView", "WEBVIEW onReceivedSslError");
        // Cancelling stops the load of the page with the certificate problem instead of
        // proceeding.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        LogUtil.PrintVerbose("DFWebView", "DFWebView loading url " + url);

        if (url.contains(m_criteria))
        {
            // Auto-close delays both the success message and finish() by that many seconds, e.g. 3
            // gives 3000 ms; otherwise success is sent at once and the activity stays open.
            if (m_AutoCloseAfter > -1)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.SUPPORT, "success");
                        m_activity.finish();
                    }
                }, m_AutoCloseAfter * 1000);
            }
            else
            {
                UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.SUPPORT, "success");
            }
        }

        // Loading the URL here and returning true keeps every navigation inside this WebView
        // rather than handing it to another app.
        view.loadUrl(url);
        return true;
    }
}
