/*
 * Names how a privilege request applies its privileges, each carrying the string written into the
 * request's action field.
 */
package com.qiniu.droid.rtc.signaling.privilege;

/**
 * 权限动作
 */
public enum PrivilegeAction {
    /**
     * 设置
     */
    SET(""),
    /**
     * 添加
     */
    ADD("add"),
    /**
     * 移除
     */
    REMOVE("remove");

    private final String value;

    PrivilegeAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
