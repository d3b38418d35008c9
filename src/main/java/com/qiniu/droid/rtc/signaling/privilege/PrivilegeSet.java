/*
 * Parses the privileges array of a signaling JSON object into a set of recognised privileges,
 * which callers read back as an array.
 */
package com.qiniu.droid.rtc.signaling.privilege;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 权限集合
 */
public class PrivilegeSet {
    private final Set<Privilege> privileges = new HashSet<>();

    /**
     * 从{@link JSONObject}中解析生成{@link Privilege}集合
     *
     * @param json 包含权限信息的{@link JSONObject}
     */
    public PrivilegeSet(JSONObject json) {
        if (json != null) {
            // A null json, a missing key or a value that is not an array all leave the set empty
            // rather than throwing.
            JSONArray array = json.has("privileges") ? json.optJSONArray("privileges") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Entries that do not exactly equal the publish or subscribe string, including
                    // null and unknown names, are skipped; duplicates collapse, so
                    // ["publish","publish","x"] yields a single PUBLISH.
                    String s = array.optString(i, null);
                    if (Privilege.PUBLISH.getValue().equals(s)) {
                        this.privileges.add(Privilege.PUBLISH);
                    } else if (Privilege.SUBSCRIBE.getValue().equals(s)) {
                        this.privileges.add(Privilege.SUBSCRIBE);
                    }
                }
            }
        }
    }

    /**
     * 获取内部存储的权限集合
     *
     * @return 内部存储的权限集合
     */
    public Privilege[] getPrivileges() {
        // A new array is built on each call, so changing it does not touch the stored set; its
        // order follows the HashSet.
        return this.privileges.toArray(new Privilege[0]);
    }
}
