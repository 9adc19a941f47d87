/*
 * Application class whose only behaviour comes from MultiDexApplication, which loads code split
 * across several dex files.
 */
package com.calranor.dragonfireandroidplugin;

import androidx.multidex.MultiDexApplication;

public class DFMultidexApplication extends MultiDexApplication
{
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
