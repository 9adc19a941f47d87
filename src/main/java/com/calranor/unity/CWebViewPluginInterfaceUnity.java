/*
 * Forwards webview events to a Unity GameObject, named at construction, through UnitySendMessage.
 * JavaScript calls land in call(message) and go to the GameObject's CallFromJS method. The same
 * name is returned as the interface name, which CWebviewWrapper passes on as the target
 * GameObject.
 */
package com.calranor.unity;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.calranor.webview.CWebViewPluginInterface;
import com.unity3d.player.UnityPlayer;

public class CWebViewPluginInterfaceUnity implements CWebViewPluginInterface
{
	private String mGameObject;
	
	/**
	 * @param gameObject	name of the GameObject that will receive callbacks
	 */
	public CWebViewPluginInterfaceUnity(String gameObject)
	{
		mGameObject = gameObject;
	}

	public void SetKeyboardVisible(boolean visible)
	{
		// Unity receives the flag as the text true or false.
		if(visible)
			UnityPlayer.UnitySendMessage(mGameObject, "SetKeyboardVisible", "true");
		else
			UnityPlayer.UnitySendMessage(mGameObject, "SetKeyboardVisible", "false");
	}
	
	@JavascriptInterface
	public void call(String message)
	{
		call("CallFromJS", message);
	}
	
	public void call(final String method, final String message)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				UnityPlayer.UnitySendMessage(mGameObject, method, message);
			}
		});


	}

	@Override
	public String getInterfaceName() {
		return mGameObject;
	}

	@Override
	public Activity getActivity() {
		return UnityPlayer.currentActivity;
	}
}
