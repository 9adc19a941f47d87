package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calranor.dragonfireandroidplugin.DFMainActivity;
import com.calranor.dragonfireandroidplugin.UnityMessages;
import com.calranor.unity.CWebViewPluginInterfaceUnity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CWebviewTest
{
    private CWebviewActivity page;
    /**
     * Both fields are set by open; view is passed to the client callbacks as the WebView they came
     * from.
     */
    private WebView view;

    /** Unity opens a cross promotion page through the wrapper; Android starts its activity. */
    private ShadowWebView open(CWebviewWrapper wrapper)
    {
        DFMainActivity game = Robolectric.buildActivity(DFMainActivity.class).setup().get();
        // callFromScript later looks up the script interface under the same name, "Unity".
        wrapper.Init(new CWebViewPluginInterfaceUnity("CrossPromo"), true, "Unity");
        // As the tests below show, ubijs carries the page's answers and exit closes the page.
        wrapper.registerURLScheme("ubijs");
        wrapper.registerURLScheme("exit");
        wrapper.LoadURL("https://promo.example/");

        // LoadURL starts the page for a result, so the intent is found among activities started
        // for result.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(CWebviewActivity.class, intent).setup().get();
        // The WebView sits as the first child of the activity's content frame.
        view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // Forgets the messages from starting up so result() sees only what the test causes.
        UnityMessages.clear();
        return shadowOf(view);
    }

    /** What a page script hands back: a JSON string of the URL-encoded JSON. */
    private static String scriptResult(String json)
    {
        // For {"a":1}, URLEncoder gives %7B%22a%22%3A1%7D and quote wraps that in double quotes,
        // which is the form in which evaluateJavascript hands back a string result.
        return JSONObject.quote(URLEncoder.encode(json, StandardCharsets.UTF_8));
    }

    private static JSONObject result() throws Exception
    {
        List<String> results = UnityMessages.sent("CallFromJS");
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("result://"));
        return new JSONObject(URLDecoder.decode(results.get(0).substring(9), "utf-8"));
    }

    @Test
    public void aPromotionExchangeEndsWithTheResultToUnity() throws Exception
    {
        CWebviewWrapper wrapper = new CWebviewWrapper();
        wrapper.EvaluateJS("init();");
        wrapper.EvaluateJSWithUnityCallback("encodeURIComponent(info());", "CrossPromo", "CallFromJS", "ubijs://i");
        ShadowWebView web = open(wrapper);
        assertEquals("https://promo.example/", web.getLastLoadedUrl());
        // 0 is a fully transparent background while the promotion page shows.
        assertEquals(0, web.getBackgroundColor());

        web.getWebViewClient().onPageFinished(view, "https://promo.example/");
        assertEquals("encodeURIComponent(info());", web.getLastEvaluatedJavascript());
        // An info answer that has content makes the page ask for display().
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(scriptResult("{\"isThereContentToDisplay\":true,\"promotionID\":\"P1\",\"cpedata\":{\"k\":1}}"));

        assertEquals("encodeURIComponent(display());", web.getLastEvaluatedJavascript());
        // The display answer's cpedata (k=2) replaces the info answer's (k=1), as the final result
        // shows.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(scriptResult("{\"displaying\":true,\"cpedata\":{\"k\":2}}"));
        assertFalse(page.isFinishing());

        // An https link returns false, leaving the WebView to load it. The exit scheme is taken
        // over: it closes the page, destroys the WebView and sends the result.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://promo.example/next"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "exit://"));
        assertTrue(page.isFinishing());
        assertTrue(web.wasDestroyCalled());
        JSONObject result = result();
        assertTrue(result.getBoolean("isThereContentToDisplay"));
        assertEquals("P1", result.getString("promotionID"));
        assertEquals(2, result.getJSONObject("cpedata").getInt("k"));
    }

    @Test
    public void backWithNoHistoryClosesIt() throws Exception
    {
        open(new CWebviewWrapper());
        // With no history to go back to, back closes the page, and the result carries no error.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertFalse(result().has("error"));
    }

    @Test
    public void anErrorOfThePageClosesItWithTheError() throws Exception
    {
        ShadowWebView web = open(new CWebviewWrapper());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the result's error is the description prefixed
        // with "(webview) ".
        web.getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://promo.example/");
        assertTrue(page.isFinishing());
        assertEquals("(webview) net::ERR_NAME_NOT_RESOLVED", result().getString("error"));
    }

    /** The page's script calls the interface that the page was given, as WebView's bridge does. */
    private static void callFromScript(ShadowWebView web, String message) throws Exception
    {
        Object script = web.getJavascriptInterface("Unity");
        Method call = script.getClass().getMethod("call", String.class);
        // setAccessible lets the reflective call run even when the interface's class is not
        // public.
        call.setAccessible(true);
        call.invoke(script, message);
    }

    @Test
    public void aScriptsMessageReachesThePage() throws Exception
    {
        callFromScript(open(new CWebviewWrapper()), "exit://");
        assertTrue(page.isFinishing());
        assertFalse(result().has("error"));
    }

    @Test
    public void aDisplayAnswerWithoutDataKeepsTheDataOfTheInfo() throws Exception
    {
        ShadowWebView web = open(new CWebviewWrapper());
        // The i and d suffixes of the ubijs scheme carry the info and display answers as
        // URL-encoded JSON, sent here as links instead of through script callbacks.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "ubijs://i" + URLEncoder.encode("{\"isThereContentToDisplay\":true,\"promotionID\":\"P1\",\"cpedata\":{\"k\":1}}", StandardCharsets.UTF_8));
        // This display answer has no cpedata, so the result keeps the info answer's k=1.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "ubijs://d" + URLEncoder.encode("{\"displaying\":true}", StandardCharsets.UTF_8));
        assertFalse(page.isFinishing());

        web.getWebViewClient().shouldOverrideUrlLoading(view, "exit://");
        assertEquals(1, result().getJSONObject("cpedata").getInt("k"));
    }

    @Test
    public void aSecureLinkOpensThePageItNames()
    {
        CWebviewWrapper wrapper = new CWebviewWrapper();
        wrapper.registerURLScheme("ints");
        ShadowWebView web = open(wrapper);
        // An ints link is loaded as https with the same host, path and query, and the background
        // turns to -1, which is opaque white.
        web.getWebViewClient().shouldOverrideUrlLoading(view, "ints://promo.example/points?ints=1");
        assertEquals("https://promo.example/points?ints=1", web.getLastLoadedUrl());
        assertEquals(-1, web.getBackgroundColor());
    }
}
