package com.calranor.webview;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;

/**
 * A WebView in the plugin's activity. Page loads, load errors and navigations to a registered URL
 * scheme are told to the plugin; such a navigation is not loaded.
 */
public class CWebViewPlugin
{
	private CWebViewPluginInterface mPlugin;
	private WebView mWebView;
	private final ArrayList<String> mURLSchemes = new ArrayList<>();

	/**
	 * Whether the WebView has a page to go back to, as of its last finished page.
	 */
	public boolean canGoBack = false;

	public void Init(final CWebViewPluginInterface plugin, boolean transparent, String jsInterfaceName)
	{
		mPlugin = plugin;
		Activity activity = plugin.getActivity();
		mWebView = new WebView(activity);
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (jsInterfaceName != null && !jsInterfaceName.isEmpty())
			mWebView.addJavascriptInterface(plugin, jsInterfaceName);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				canGoBack = view.canGoBack();
				mPlugin.call("CallOnLoaded", url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				mPlugin.call("CallOnError", description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (!mURLSchemes.contains(Uri.parse(url).getScheme()))
					return false;
				mPlugin.call("CallFromJS", url);
				return true;
			}
		});
		SetTransparency(transparent);
		activity.addContentView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void SetMargins(int left, int top, int right, int bottom)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(left, top, right, bottom);
		mWebView.setLayoutParams(params);
	}

	public void registerURLScheme(String scheme)
	{
		mURLSchemes.add(scheme);
	}

	public void LoadURL(String url)
	{
		mWebView.loadUrl(url);
	}

	public void LoadHTML(String html, String baseURL)
	{
		mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
	}

	public void SetVisibility(boolean visible)
	{
		mWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void SetTransparency(boolean transparent)
	{
		mWebView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
	}

	public void EvaluateJS(String js)
	{
		mWebView.evaluateJavascript(js, null);
	}

	/**
	 * Hands the script's result to callbackMethod as urlScheme + result: the same message that
	 * navigating to urlScheme + result gives.
	 */
	public void EvaluateJSWithCallback(String js, final String callbackMethod, final String urlScheme)
	{
		mWebView.evaluateJavascript(js, value ->
		{
			String result = "";
			try
			{
				// The result comes JSON-encoded: a string arrives in quotes.
				Object decoded = new JSONTokener(value).nextValue();
				if (decoded != JSONObject.NULL)
					result = decoded.toString();
			}
			catch (JSONException e)
			{
				result = value;
			}
			mPlugin.call(callbackMethod, urlScheme + result);
		});
	}

	public void GoBack()
	{
		mWebView.goBack();
		canGoBack = mWebView.canGoBack();
	}

	public void Destroy()
	{
		ViewGroup parent = (ViewGroup) mWebView.getParent();
		if (parent != null)
			parent.removeView(mWebView);
		mWebView.destroy();
	}
}
