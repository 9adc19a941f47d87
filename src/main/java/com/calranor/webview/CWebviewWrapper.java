/*
 * Collects webview options and scripts, then starts CWebviewActivity with them as intent extras;
 * the activity does the actual loading. Without Init, launching and Destroy do nothing, and
 * SetMarginsInPercent cannot read the display. Options set after LoadURL or LoadHTML do not reach
 * an activity that has already started. Destroy finishes that activity through the request code
 * used to start it.
 */
package com.calranor.webview;

import android.content.Intent;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class CWebviewWrapper
{
	private CWebViewPluginInterface pluginInterface;
	/**
	 * Request code shared by startActivityForResult and finishActivity.
	 */
	private int WEBVIEW_ACTIVITY_ID = 732;
	
	//options
	private boolean transparent = false;
	private String jsInterfaceName = null;
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;
	private ArrayList<String> followedURLSchemes = new ArrayList<>();
	
	//custom options
	private StringBuilder javascript = new StringBuilder();
	private StringBuilder deferredJavascript = new StringBuilder();
	private StringBuilder deferredCallback = new StringBuilder();
	private StringBuilder deferredScheme = new StringBuilder();

	private void launchIntent(String url, String html)
	{
		if(pluginInterface == null)
			return;

		// The extra names match what CWebviewActivity.onCreate reads; the gameObject extra is the
		// interface's name.
		Intent i = new Intent(pluginInterface.getActivity(), CWebviewActivity.class);
		i.putExtra("gameObject", pluginInterface.getInterfaceName());
		i.putExtra("url", url);          //initial URL
		i.putExtra("html", html);        //html string to load (instead of url)
		i.putExtra("transparent", transparent); //transparent option
		i.putExtra("jsInterfaceName", jsInterfaceName); //javascript interface name
		i.putExtra("left", left);
		i.putExtra("top", top);
		i.putExtra("right", right);
		i.putExtra("bottom", bottom);
		i.putExtra("javascript", javascript.toString());
		i.putExtra("deferredJavascript", deferredJavascript.toString());
		i.putExtra("deferredCallback", deferredCallback.toString());
		i.putExtra("deferredScheme", deferredScheme.toString());
		i.putStringArrayListExtra("urlSchemes", followedURLSchemes);
		pluginInterface.getActivity().startActivityForResult(i, WEBVIEW_ACTIVITY_ID);
	}
	
	public void Destroy()
	{
		if(pluginInterface != null)
			pluginInterface.getActivity().finishActivity(WEBVIEW_ACTIVITY_ID);
	}
	
	public void EvaluateJS(String js)
	{
		javascript.append(js);
	}

	/**
	 * Each part accumulates across calls, as EvaluateJS does.
	 */
	public void EvaluateJSWithUnityCallback(String js, String gameObjectName, String callbackMethodName, String urlScheme)
	{
		deferredJavascript.append(js);
		deferredCallback.append(callbackMethodName);
		deferredScheme.append(urlScheme);
	}
	
	public void GoBack()
	{
		
	}
	
	public void GoForward()
	{
		
	}
	
	public void Init(CWebViewPluginInterface plugin, boolean transparent, String jsInterfaceName)
	{
		this.pluginInterface = plugin;
		this.transparent = transparent;
		this.jsInterfaceName = jsInterfaceName;
	}
	
	public boolean IsInitialized()
	{
		return false;
	}
	
	/**
	 * baseURL travels as the url extra and serves as the base for the HTML.
	 */
	public void LoadHTML(String html, String baseURL)
	{
		launchIntent(baseURL, html);
	}
	
	public void LoadURL(String url)
	{
		launchIntent(url, null);
	}
	
	public void SetMargins(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
	
	public void SetMarginsInPercent(float left, float top, float right, float bottom)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		pluginInterface.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// Takes fractions of the display: left 0.1 on a 1080-pixel-wide screen gives
		// Math.round(108.0) = 108 pixels.
		SetMargins(Math.round(left * displayMetrics.widthPixels), 
				Math.round(top * displayMetrics.heightPixels), 
				Math.round(right * displayMetrics.widthPixels), 
				Math.round(bottom * displayMetrics.heightPixels));
	}
	
	public void SetTransparency(boolean transparentBackground)
	{
		transparent = transparentBackground;
	}
	
	public void SetVisibility(boolean visible)
	{
		
	}

	/**
	 * Schemes are copied into the intent at launch; unregisterURLScheme removes the first matching
	 * entry.
	 */
	public void registerURLScheme(String scheme) {
		followedURLSchemes.add(scheme);
	}

	public void unregisterURLScheme(String scheme) {
		followedURLSchemes.remove(scheme);
	}
}
