package com.calranor.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class CWebviewActivity extends Activity
{
	private Activity currentActivity;
	private String gameobject;
	private CWebViewPlugin webview;
	private CWebViewPluginInterfaceAuto webviewPlugin;

	/**
	 * Optional script with its callback method and scheme, run after javascript on the first load;
	 * an empty string means none.
	 */
	private String deferredJavascript;
	private String deferredCallback;
	private String deferredScheme;

	private String javascript;

	private String promotionID;
	private String cpeData;
	private boolean isThereContentToDisplay;

	private void handleJS(String url)
	{
		boolean displaying = false;

		try
		{
			//   ubijs://d%7B%22displaying%22%3Atrue%7D -> ubijs://d + {"displaying":true}
			JSONObject result = new JSONObject(URLDecoder.decode(url.substring(9),"utf-8"));
			// Stored as raw text. discardWebview inserts it unquoted, so it must itself be valid
			// JSON. A message without it, such as the display answer above, keeps the last one.
			cpeData = result.optString("cpedata", cpeData);
			char action = url.charAt(8);
			if (action == 'i')
			{
				isThereContentToDisplay = result.getBoolean("isThereContentToDisplay");
				if (isThereContentToDisplay)
				{
					promotionID = result.getString("promotionID");
					if (deferredJavascript != null && !deferredJavascript.isEmpty() && webview != null)
						webview.EvaluateJSWithCallback("encodeURIComponent(display());", "CallFromJS", "ubijs://d");
					else if (webview != null)
						webview.EvaluateJS("window.location = 'ubijs://d' + encodeURIComponent(display());");
				}
				else
				{
					// No content: close at once, reporting isThereContentToDisplay as false.
					discardWebview();
				}
			}
			else if (action == 'd')
			{
				displaying = result.getBoolean("displaying");
				// A true answer leaves the webview open; a false one closes it with an error
				// result.
				if (!displaying && webviewPlugin != null) //do not show webview
					webviewPlugin.sendErrorToUnity("Do not display the promotion");
			}
			else
			{
				Log.i("CrossPromo", "Error: unexpected ubijs:// link received: " + url);
			}
		}
		catch (Exception e)
		{
			if (webviewPlugin != null)
			{
				webviewPlugin.sendErrorToUnity(e.getMessage());
			}
		}
	}
	
	private void jsCallback(final String url)
	{
		final String scheme = url.substring(0, url.indexOf(":"));
		// file and exit close without a URL; any scheme not handled here also closes, but passes
		// the full URL to Unity as urlToOpen.
		if (scheme.equals("file") || scheme.equals("exit"))
			discardWebview();
		else if (scheme.equals("back"))
			onBackPressed();
		else if (scheme.equals("ints") && webview != null)
		{
			webview.LoadURL("https" + url.substring(scheme.length()));
			webview.SetTransparency(false);
		}
		else if (scheme.equals("ubijs"))
			handleJS(url);
		else //any other scheme, the webview must be closed
			discardWebview(url);
	}
	
	protected void discardWebview()
	{
		discardWebview(null,null);
	}

	protected void discardWebview(String urlToOpen)
	{
		discardWebview(urlToOpen,null);
	}

	/**
	 * The view is destroyed only if it is still present, but the result is sent and the activity
	 * finished on every call.
	 */
	protected void discardWebview(String urlToOpen,String error)
	{
		if (webview != null)
		{
			webview.Destroy();
			webview = null;
			currentActivity = null; //reset reference on activity (its pointer might become invalid)
		}

		try
		{
			// Each later field opens with a quote and comma that close the previous string, so the
			// quotes stay balanced whatever optional fields appear. For example:
			// {"isThereContentToDisplay":true,"promotionID":"p1","cpedata":null} when no cpedata
			// was ever received.
			StringBuilder result = new StringBuilder("{");
			result.append("\"isThereContentToDisplay\":").append(isThereContentToDisplay);
			result.append(",\"promotionID\":\"").append(escapeJson(promotionID));
			if (urlToOpen != null)
			{
				result.append("\",\"urlToOpen\":\"").append(escapeJson(urlToOpen));
			}
			if (error != null)
			{
				result.append("\",\"error\":\"").append(escapeJson(error));
			}
			result.append("\",\"cpedata\":").append(cpeData).append("}");
			if (webviewPlugin != null)
			{
				// sendMessageToUnity drops the message when no GameObject name was given.
				webviewPlugin.sendMessageToUnity("result://" + URLEncoder.encode(result.toString(), "utf-8"));
			}
		}
		catch(UnsupportedEncodingException e) {e.printStackTrace();}

		finish();
	}

	//escape a value for use inside a JSON string literal
	private static String escapeJson(String value)
	{
		// A null becomes the text null, which then sits inside quotes in the result.
		if (value == null)
			return "null";
		// quote escapes the value and wraps it in quotes; those quotes are stripped because
		// discardWebview writes its own.
		String quoted = JSONObject.quote(value);
		return quoted.substring(1, quoted.length() - 1);
	}
	
	@Override
	public void onBackPressed()
	{
		//go back in the webview if possible, otherwise close it
		if(webview != null && webview.canGoBack)
			webview.GoBack();
		else
			discardWebview();
	}

	/**
	 * Reads the options CWebviewWrapper puts in the intent; that wrapper always supplies the
	 * urlSchemes list, and missing margins default to 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Returned by the inner interface's getActivity; discardWebview clears it.
		currentActivity = this;
		//fullscreen, no navbar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		Intent intent = getIntent();
		String initialURL = intent.getStringExtra("url");
		String html = intent.getStringExtra("html");
		boolean isTransparent = intent.getBooleanExtra("transparent", false);
		String jsInterfaceName = intent.getStringExtra("jsInterfaceName");
		int left= intent.getIntExtra("left", 0);
		int top= intent.getIntExtra("top", 0);
		int right= intent.getIntExtra("right", 0);
		int bottom= intent.getIntExtra("bottom", 0);
		ArrayList<String> urlSchemes = intent.getStringArrayListExtra("urlSchemes");
		gameobject = intent.getStringExtra("gameObject");
		javascript = intent.getStringExtra("javascript");
		deferredJavascript = intent.getStringExtra("deferredJavascript");
		deferredCallback = intent.getStringExtra("deferredCallback");
		deferredScheme = intent.getStringExtra("deferredScheme");
	
		webviewPlugin = new CWebViewPluginInterfaceAuto();
		webview = new CWebViewPlugin();		
		webview.Init(webviewPlugin, isTransparent, jsInterfaceName);
		webview.SetMargins(left, top, right, bottom);
	
		for (String scheme : urlSchemes)
			webview.registerURLScheme(scheme);
	
		// Non-empty html takes precedence, with url serving as its base URL.
		if (html != null && !html.isEmpty())
			webview.LoadHTML(html, initialURL);
		else
			webview.LoadURL(initialURL);
		webview.SetVisibility(true);
	}

	/**
	 * Routes webview events into the activity. Errors close it, the first load injects the
	 * configured scripts, later loads add a navigation bar, and page messages go to jsCallback.
	 */
	private class CWebViewPluginInterfaceAuto implements CWebViewPluginInterface
	{
		private boolean 	isFirstLoad;
		
		public CWebViewPluginInterfaceAuto()
		{
			isFirstLoad = true;
		}

		public void SetKeyboardVisible(boolean visible)
		{
		}
		
		@JavascriptInterface
		public void call(String message)
		{
			call("CallFromJS", message);
		}
		
		public void call(String method, String message)
		{
			if(method.equals("CallOnError"))
				sendErrorToUnity("(webview) " + message);
			else if(method.equals("CallOnLoaded"))
			{
				// The deferred script runs only on the first load, and only when javascript is
				// non-empty too.
				if (isFirstLoad)
				{
					isFirstLoad = false;
					if (javascript != null && !javascript.isEmpty() && webview != null)
					{
						webview.EvaluateJS(javascript);
						if (deferredJavascript != null && !deferredJavascript.isEmpty())
							webview.EvaluateJSWithCallback(deferredJavascript, deferredCallback, deferredScheme);
					}
				}
				else if (webview != null)
				{
          webview.EvaluateJS("(function(){var div = document.createElement('div');var spacer = document.createElement('div');div.setAttribute('style', 'background-color:white;border:1px solid white; width:100%; min-height:35px; height:auto; position:fixed; top:0; left:0; z-index:99999;');div.innerHTML  = \"<a href='back://'><img src='https://assets.example/btn/back.png' style='width:auto; height:31px; position:relative; left:2px; top:2px;' /></a>\";div.innerHTML += \"<a href='exit://'><img src='https://assets.example/btn/cross.png' style='width:auto; height:31px; position:absolute; right:2px; top:2px;' /></a>\";document.body.appendChild(div);spacer.setAttribute('style', 'width:100%; min-height:35px; height:35px;');document.body.insertBefore(spacer, document.body.firstChild);})()");
				}
			}
			else if(method.equals("CallFromJS"))
				jsCallback(message);
		}
		
		public void sendMessageToUnity(String message)
		{
			if (gameobject != null && !gameobject.isEmpty())
				UnityPlayer.UnitySendMessage(gameobject, "CallFromJS", message);
		}

		public void sendErrorToUnity(String error)
		{
			// Errors are not sent on their own: they close the webview and travel in the result
			// JSON's error field.
			discardWebview(null,error);
		}

		@Override
		public String getInterfaceName() {
			return "ActivityPlugin";
		}

		@Override
		public Activity getActivity() {
			// Null once discardWebview has run.
			return currentActivity;
		}
	}
}
