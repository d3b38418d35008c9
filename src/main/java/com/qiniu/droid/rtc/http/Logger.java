/*
 * Sends each message to Android's log and to the file log helper. Each entry is tagged with a
 * one-letter level (D, I, W or E) and the calling thread's id. Both writes happen in that order,
 * on the caller's thread.
 */
package com.qiniu.droid.rtc.http;

import android.os.Process;
import android.util.Log;

import com.qiniu.droid.rtc.QNFileLogHelper;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        QNFileLogHelper.getInstance().onLogMessage("D", tag, msg, Process.myTid());
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        QNFileLogHelper.getInstance().onLogMessage("I", tag, msg, Process.myTid());
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        QNFileLogHelper.getInstance().onLogMessage("W", tag, msg, Process.myTid());
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        QNFileLogHelper.getInstance().onLogMessage("E", tag, msg, Process.myTid());
    }
}
