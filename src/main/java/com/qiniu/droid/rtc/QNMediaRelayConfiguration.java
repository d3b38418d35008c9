/*
 * Describes a media relay: one fixed source room and a growing list of destination rooms, each
 * with its own relay token.
 */
package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.List;

public class QNMediaRelayConfiguration {
    private final QNMediaRelayInfo mSrcRoomInfo;
    private final List<QNMediaRelayInfo> mDestRoomInfoList = new ArrayList<>();

    public QNMediaRelayConfiguration(QNMediaRelayInfo srcRoomInfo) {
        mSrcRoomInfo = srcRoomInfo;
    }

    public void addDestRoomInfo(QNMediaRelayInfo destRoomInfo) {
        // Appends in call order without checking for duplicates or null.
        mDestRoomInfoList.add(destRoomInfo);
    }

    public QNMediaRelayInfo getSrcRoomInfo() {
        return mSrcRoomInfo;
    }

    /**
     * Returns the backing list itself, so changes made by callers alter this configuration.
     */
    public List<QNMediaRelayInfo> getDestRoomInfoList() {
        return mDestRoomInfoList;
    }
}
