package com.qiniu.droid.rtc;

/**
 * The relay state of a destination room. The server sends it as an int, the ordinal below.
 */
public enum QNMediaRelayState {
    UNKNOWN,
    SUCCESS,
    STOPPED,
    INVALID_TOKEN,
    NO_ROOM,
    ROOM_CLOSED;

    public static QNMediaRelayState parseFrom(int state) {
        // Reordering the constants changes parsing. Out-of-range ints such as -1 or 6 give
        // UNKNOWN.
        return state >= 0 && state < values().length ? values()[state] : UNKNOWN;
    }
}
