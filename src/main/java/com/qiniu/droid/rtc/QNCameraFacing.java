/*
 * Which camera a camera track uses: back or front.
 */
package com.qiniu.droid.rtc;

public enum QNCameraFacing {
    BACK,
    FRONT
}
