/*
 * Sends Android logcat output at five levels, all gated by one static flag. The flag starts true
 * and covers errors as well, so EnableDebugLogs(false) silences every level. Each level has two
 * overloads: one takes an explicit tag, the other derives the tag from the caller object's runtime
 * class through GlobalDefines.GetTag.
 */
package com.calranor.dragonfireandroidplugin.utils;

import android.util.Log;

// This class holds static logs functions that are used to debug
public class LogUtil
{
	private static boolean m_isDebug = true;
	
	// Start Debug Logs (Debug / Error / Info / Verbose / Warning)
	
    public static void EnableDebugLogs( boolean enable )
    {
    	LogUtil.m_isDebug = enable;
    }
	
    /**
     * The tag is the runtime class name, so a subclass instance logs under the subclass name; a
     * null obj throws NullPointerException in GetTag, but only while logging is on.
     */
    public static void PrintDebug( Object obj, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.d( GlobalDefines.GetTag( obj ), msg );
        }
    }

    /**
     * A String argument resolves to this overload, so string tags are never replaced by "String".
     */
    public static void PrintDebug( String TAG, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.d( TAG, msg );
        }
    }

    public static void PrintError( Object obj, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.e( GlobalDefines.GetTag( obj ), msg );
        }
    }

    public static void PrintError( String TAG, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.e( TAG, msg );
        }
    }

    public static void PrintInfo( Object obj, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.i( GlobalDefines.GetTag( obj ), msg );
        }
    }

    public static void PrintInfo( String TAG, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.i( TAG, msg );
        }
    }

    public static void PrintVerbose( Object obj, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.v( GlobalDefines.GetTag( obj ), msg );
        }
    }

    public static void PrintVerbose( String TAG, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.v( TAG, msg );
        }
    }

    public static void PrintWarning( Object obj, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.w( GlobalDefines.GetTag( obj ), msg );
        }
    }

    public static void PrintWarning( String TAG, String msg ) 
    {
        if ( LogUtil.m_isDebug )
        {
            Log.w( TAG, msg );
        }
    }
}
