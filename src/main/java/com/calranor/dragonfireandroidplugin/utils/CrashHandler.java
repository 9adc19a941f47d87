/*
 * Installs a process-wide handler for uncaught exceptions that reports each crash to Unity, saves
 * it to a CrashLog file, then passes it to the previous default handler and exits.
 * CreateCrashHandler must run first, since that saved handler is used on every crash.
 */
package com.calranor.dragonfireandroidplugin.utils;

/**
 * receive exceptions that are not handled by any other handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    static private Thread.UncaughtExceptionHandler _defaultExceptionHandler;
    static public void CreateCrashHandler(){

        // Only the first call captures the default, so a repeated call never saves a CrashHandler
        // that would forward to itself.
        if (_defaultExceptionHandler==null)
            _defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }


    static public void DestroyCrashHandler(){
        Thread.setDefaultUncaughtExceptionHandler(_defaultExceptionHandler);
        _defaultExceptionHandler = null;
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.PrintVerbose("CrashHandler","uncaughtException : "+thread.getName()+":"+ex.getMessage());
        UnityMessageUtils.sendMessageToUnity(UnityMessageUtils.TAG.CRASHLYTICSLOGS,"[CrashHandler] uncaughtException:"+ex.getMessage());
        FileManager.SaveFile(null,"CrashLog",ex);
        _defaultExceptionHandler.uncaughtException(thread, ex);
        System.exit(1);
    }
}
