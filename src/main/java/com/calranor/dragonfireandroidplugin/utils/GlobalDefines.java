/*
 * Derives a log tag from the simple name of an object's runtime class.
 */
package com.calranor.dragonfireandroidplugin.utils;

public class GlobalDefines
{
    public static String GetTag(Object from) 
    {
        return from.getClass().getSimpleName();
    }
}
