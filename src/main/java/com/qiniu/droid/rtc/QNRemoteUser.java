/*
 * Read-only id and user data of another user.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteUser {
    String getUserID();

    String getUserData();
}
