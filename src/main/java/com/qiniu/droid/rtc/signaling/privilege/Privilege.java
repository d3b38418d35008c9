/*
 * Lists the two privileges a client can hold, each mapped to the lowercase string used in
 * signaling JSON.
 */
package com.qiniu.droid.rtc.signaling.privilege;

/**
 * 权限信息
 */
public enum Privilege {
    SUBSCRIBE("subscribe"),
    PUBLISH("publish");

    private final String value;

    Privilege(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
