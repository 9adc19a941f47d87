package com.calranor.webview;

import android.app.Activity;

/**
 * Receives the events of a CWebViewPlugin: "CallOnLoaded", "CallOnError" and "CallFromJS".
 */
public interface CWebViewPluginInterface
{
	String getInterfaceName();

	Activity getActivity();

	void call(String method, String message);
}
