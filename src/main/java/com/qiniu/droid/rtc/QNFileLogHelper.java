/*
 * Single shared log writer: getInstance creates it on first use, init picks the file in the app's
 * files directory, and each later log or room-info call appends one timestamped line. The writer
 * opens lazily in append mode on the first write and is flushed after every line, so each line is
 * handed to the file before the call returns. release closes the writer and forgets the file,
 * after which writes are dropped until init runs again.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the SDK's log lines and the room info to a log file in the app's files directory, from
 * init until release.
 */
public class QNFileLogHelper {
    private static final String TAG = "QNFileLogHelper";
    private static final String LOG_FILE_NAME = "qnrtc.log";

    /**
     * Created lazily under the class lock in getInstance and never cleared.
     */
    private static QNFileLogHelper sInstance;

    /**
     * Used only inside synchronized methods, so this non-thread-safe SimpleDateFormat is never
     * used by two threads at once.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private File mLogFile;
    private BufferedWriter mWriter;

    public static synchronized QNFileLogHelper getInstance() {
        if (sInstance == null) {
            sInstance = new QNFileLogHelper();
        }
        return sInstance;
    }

    private QNFileLogHelper() {
    }

    public synchronized void init(Context context) {
        // Only records the path; the file is first opened by write.
        mLogFile = new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    public synchronized void onLogMessage(String levelTag, String tag, String msg, int tid) {
        // Skips building the line before init; write would drop it anyway.
        if (mLogFile == null) {
            return;
        }
        write(mDateFormat.format(new Date()) + " " + tid + " " + levelTag + "/" + tag + ": " + msg);
    }

    public synchronized void setRoomInfoAndSave(String userId, String roomName, String appId) {
        write(mDateFormat.format(new Date()) + " room info: userId=" + userId + ", roomName=" + roomName
                + ", appId=" + appId);
    }

    public synchronized void release() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e.getMessage());
            }
        }
        // Cleared even when close fails, so the first write after the next init opens a fresh
        // writer.
        mWriter = null;
        mLogFile = null;
    }

    private void write(String line) {
        if (mLogFile == null) {
            return;
        }
        try {
            // If opening throws, mWriter stays null and the next line retries the open.
            if (mWriter == null) {
                mWriter = new BufferedWriter(new FileWriter(mLogFile, true));
            }
            mWriter.write(line);
            mWriter.newLine();
            mWriter.flush();
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + e.getMessage());
        }
    }
}
