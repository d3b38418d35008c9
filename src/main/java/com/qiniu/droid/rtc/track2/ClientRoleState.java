package com.qiniu.droid.rtc.track2;

import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleOptions;

/**
 * The client's mode, role and role options, shared by the room, the relay and the reporter.
 */
public class ClientRoleState {
    /**
     * Starts in RTC mode as broadcaster. The fields are plain and mutable, so every holder of this
     * object sees a change.
     */
    public QNClientMode mode = QNClientMode.RTC;
    public QNClientRole role = QNClientRole.BROADCASTER;
    public QNClientRoleOptions options = new QNClientRoleOptions(0);
}
