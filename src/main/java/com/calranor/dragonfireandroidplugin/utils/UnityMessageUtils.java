/*
 * Forwards native events to Unity through UnityPlayer.UnitySendMessage, which takes a GameObject
 * name, a method name and a string payload. Most messages go to the NativeCallbackAndroid object.
 * The TAG enum maps event kinds to method names, and exceptions are packed into one pipe-separated
 * string.
 */
package com.calranor.dragonfireandroidplugin.utils;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class UnityMessageUtils 
{
	private final static String CALLBACK_GO = "NativeCallbackAndroid";
	
	public enum TAG 
	{ 
		COUNTRY, 
		OAUTH, 
		NOTIFICATION, 
		STORAGE, 
		SUPPORT,
		LOWMEMORY,
		CRASHLYTICSLOGS,
		RETRYLOGIN
	}

	public static void SendExceptionCaughtToUnity( String nativeMethodName, String message, StackTraceElement[] ste )
	{
		// For example, name "FM_Load" with a null message and null trace sends
		// "FM_Load|UNKNOWN|NA"; a trace becomes "[frame1, frame2]".
		if( message == null || message.isEmpty() )
		{
			message = "UNKNOWN";
		}

		String stackTrace = "NA";
		if( ste != null )
		{
			stackTrace = Arrays.toString( ste );
		}

		sendMessageToUnity( "OnExceptionCaught", nativeMethodName + "|" + message + "|" + stackTrace );
	}

	/**
	 * Every TAG constant has a branch below; a null t matches none and sends nothing.
	 */
	public static void sendMessageToUnity( TAG t, String obj )
	{
		if (t == TAG.COUNTRY)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnCountryNameRecieved", obj);
		}
		else if (t == TAG.OAUTH)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnOauthVerifierRecieved", obj);
		}
		else if (t == TAG.NOTIFICATION)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnNotificationSettingsAction", obj);
		}
		else if (t == TAG.STORAGE)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnStorageSettingsAction", obj);
		}
		else if (t == TAG.SUPPORT)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnSupportTicketCreated", obj);
		}
		else if (t == TAG.CRASHLYTICSLOGS)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "CrashlyticsNativeLogs", obj);
		}
		else if (t == TAG.RETRYLOGIN)
		{
			UnityPlayer.UnitySendMessage( CALLBACK_GO, "OnActivityResultRetryLogin", obj);
		}
		else if (t == TAG.LOWMEMORY)
		{
			// Low memory warnings go to the GameManagers object instead of the callback object
			UnityPlayer.UnitySendMessage( "GameManagers", "OnMemoryWarning", obj);
		}
		
	}
	
	/**
	 * Any method name can be sent here; it is always delivered to the callback object.
	 */
	public static void sendMessageToUnity( String method, String obj )
	{
		sendMessageToUnity( CALLBACK_GO, method, obj);
	}
	
	private static void sendMessageToUnity( String objectName, String method, String obj )
	{
		UnityPlayer.UnitySendMessage(objectName, method, obj);
	}
}
