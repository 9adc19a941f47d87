/*
 * Captures a data string and a Handler at construction for a Runnable whose run() body is
 * implemented natively.
 */
package com.calranor.dragonfireandroidplugin;

import android.os.Handler;

// Class and field names are kept because the native run() refers to them by name.
class DFMainActivity$2  implements Runnable {
    final String val$dataToSend;
    final Handler val$mHandler;
    DFMainActivity$2(String dataToSend, Handler handler)
    {
        this.val$dataToSend = dataToSend;
        this.val$mHandler = handler;
    }

    @Override
    public native void run();
}
