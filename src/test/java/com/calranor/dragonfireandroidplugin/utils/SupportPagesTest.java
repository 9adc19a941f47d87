/*
 * Tests the web pages the game opens. The CSTS page's URL carries the player's details as query
 * parameters. WebActivity watches loaded URLs for a success fragment, shows an error toast on
 * failed or slow loads, and may close itself a set time after success. startedActivity turns the
 * intent the game started into a real Robolectric activity, so its WebView and WebViewClient can
 * be driven directly. The client callbacks are called by hand in the order a WebView would call
 * them.
 */
package com.calranor.dragonfireandroidplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.R;
import com.calranor.dragonfireandroidplugin.UnityMessages;
import com.calranor.dragonfireandroidplugin.dfwebview.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportPagesTest
{
    private DFMainActivity game;

    @Before
    public void startTheGame()
    {
        game = UnityMessages.startGame();
    }

    private <T extends Activity> T startedActivity(Class<T> type)
    {
        // Building the activity from the started intent gives it the same extras that the bridge
        // call put there.
        return Robolectric.buildActivity(type, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theSupportPageCarriesThePlayersDetails()
    {
        // "a&b=c" checks that the misc value is encoded as one parameter rather than split into
        // two.
        NativeAndroid._OpenCSTS("uid 1", "FR", "fr_FR", true, "P42", "prod", "a&b=c");
        CSTSWebViewActivity page = startedActivity(CSTSWebViewActivity.class);

        WebView webView = page.findViewById(R.id.twitterLoginWebView);
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        // clearQuery drops every parameter so the base address can be compared on its own.
        assertEquals("https://support.example/csts", url.buildUpon().clearQuery().build().toString());
        assertEquals("uid 1", url.getQueryParameter("cstsuid"));
        assertEquals("FR", url.getQueryParameter("country"));
        assertEquals("fr_FR", url.getQueryParameter("language"));
        assertEquals("true", url.getQueryParameter("payer"));
        assertEquals("P42", url.getQueryParameter("ingameplayerid"));
        assertEquals("prod", url.getQueryParameter("environment"));
        assertEquals("a&b=c", url.getQueryParameter("misc"));

        // The cancel button must finish the page.
        page.findViewById(R.id.cancelButton).performClick();
        assertTrue(page.isFinishing());
    }

    private WebActivity webPage;
    private WebView webView;

    private WebViewClient openWebPage(float autoCloseAfter)
    {
        // The arguments are the page address, the text a success URL must contain, the auto-close
        // delay in seconds, a load timeout of 10 that the timeout test idles through, and the
        // error toast text.
        NativeAndroid._OpenUrlinWebView("https://support.example/ticket", "ticket/done", autoCloseAfter, 10, "Support unavailable");
        webPage = startedActivity(WebActivity.class);
        webView = webPage.findViewById(R.id.twitterLoginWebView);
        assertEquals("https://support.example/ticket", shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void reachingTheCriteriaTellsUnityOfSuccess()
    {
        // -1 turns auto close off, so success is reported at once.
        WebViewClient client = openWebPage(-1);
        client.shouldOverrideUrlLoading(webView, "https://support.example/ticket/edit");
        assertEquals(List.of(), UnityMessages.sent("OnSupportTicketCreated"));
        // Only a URL that contains "ticket/done" reports "success", and the page still loads that
        // URL.
        client.shouldOverrideUrlLoading(webView, "https://support.example/ticket/done?id=3");
        assertEquals(List.of("success"), UnityMessages.sent("OnSupportTicketCreated"));
        assertEquals("https://support.example/ticket/done?id=3", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withAutoCloseThePageClosesThatManySecondsAfterSuccess()
    {
        // A delay of 2 holds back both the report and the finish: nothing after 1 second, then
        // "success" and finishing after 2.
        WebViewClient client = openWebPage(2);
        client.shouldOverrideUrlLoading(webView, "https://support.example/ticket/done");
        UnityMessages.idle(1);
        assertEquals(List.of(), UnityMessages.sent("OnSupportTicketCreated"));
        UnityMessages.idle(1);
        assertEquals(List.of("success"), UnityMessages.sent("OnSupportTicketCreated"));
        assertTrue(webPage.isFinishing());
    }

    @Test
    public void aLoadErrorOrATimeoutShowsTheMessage()
    {
        WebViewClient client = openWebPage(-1);
        // The older onReceivedError form, with a code and a description, shows the toast at once.
        client.onReceivedError(webView, -2, "net::ERR", "https://support.example/ticket");
        assertEquals("Support unavailable", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        client.onPageStarted(webView, "https://support.example/ticket", null);
        // A page that starts and does not finish within the 10-second timeout also shows the
        // toast.
        UnityMessages.idle(10);
        assertEquals("Support unavailable", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        client.onPageStarted(webView, "https://support.example/ticket", null);
        // Finishing the load before the timeout cancels it: no toast appears and the page stays
        // open.
        client.onPageFinished(webView, "https://support.example/ticket");
        UnityMessages.idle(10);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(webPage.isFinishing());
    }

    /** A failed load as WebView reports it: of the page itself, or of one part of it. */
    private void failToLoad(WebViewClient client, String url, boolean page)
    {
        // A dynamic proxy stands in for WebResourceRequest: isForMainFrame returns the page flag,
        // and any other method the client calls gets the parsed Uri, which fits getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? page : Uri.parse(url));
        // WebResourceError is abstract, so this subclass supplies code -2 and a description.
        client.onReceivedError(webView, request, new WebResourceError()
        {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR"; }
        });
    }

    @Test
    public void onlyAFailedPageShowsTheMessageNotAFailedPartOfIt()
    {
        WebViewClient client = openWebPage(-1);
        // A failed sub-resource must not show the toast; only a failed main frame does.
        failToLoad(client, "https://support.example/favicon.ico", false);
        assertNull(ShadowToast.getTextOfLatestToast());
        failToLoad(client, "https://support.example/ticket", true);
        assertEquals("Support unavailable", ShadowToast.getTextOfLatestToast());
    }
}
