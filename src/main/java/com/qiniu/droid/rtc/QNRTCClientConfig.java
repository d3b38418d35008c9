/*
 * Holds the mode and role for a client, keeping the rule that RTC mode always pairs with the
 * BROADCASTER role.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.http.Logger;

public class QNRTCClientConfig {
    private static final String TAG = "QNRTCClientConfig";

    private QNClientMode mMode;
    private QNClientRole mRole;

    public QNRTCClientConfig() {
        this(QNClientMode.RTC, QNClientRole.BROADCASTER);
    }

    /**
     * Outside RTC mode the given role is kept as passed.
     */
    public QNRTCClientConfig(QNClientMode mode, QNClientRole role) {
        mMode = mode;
        mRole = role;
        if (mMode == QNClientMode.RTC) {
            mRole = QNClientRole.BROADCASTER;
        }
    }

    public QNClientMode getMode() {
        return mMode;
    }

    /**
     * Changing the mode resets the role, RTC to BROADCASTER and any other mode to AUDIENCE, so
     * call setRole after setMode.
     */
    public void setMode(QNClientMode mode) {
        mMode = mode;
        if (mMode == QNClientMode.RTC) {
            mRole = QNClientRole.BROADCASTER;
        } else {
            mRole = QNClientRole.AUDIENCE;
        }
    }

    public QNClientRole getRole() {
        return mRole;
    }

    /**
     * In RTC mode the role cannot change: the call is logged as an error and ignored.
     */
    public void setRole(QNClientRole role) {
        if (mMode == QNClientMode.RTC) {
            Logger.error(TAG, "setRole called with error client mode: " + mMode.name());
            return;
        }
        mRole = role;
    }
}
