/*
 * Builds the JSON body of a set-privileges signaling message from one action plus a set of
 * privileges. Callers create it with an action, add privileges in any order, then call toJson,
 * which reads the current set on every call.
 */
package com.qiniu.droid.rtc.signaling.privilege;

import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.signal.SignalType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 权限请求协议数据
 */
public class PrivilegeRequest {
    public static final SignalType TYPE = SignalType.SET_PRIVILEGES;
    /**
     * A HashSet, so adding the same privilege twice keeps one entry, and the order of the array
     * written by toJson is not fixed.
     */
    private final Set<Privilege> privileges = new HashSet<>();
    private final PrivilegeAction action;

    /**
     * 创建一个权限请求对象
     *
     * @param action 操作类型
     */
    public PrivilegeRequest(PrivilegeAction action) {
        this.action = action;
    }

    /**
     * 添加一个操作权限，相同的权限只保留一个
     *
     * @param p 操作权限
     */
    public void addPrivilege(Privilege p) {
        this.privileges.add(p);
    }

    /**
     * 转换为Json对象
     *
     * @return 包含请求信息的Json对象
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "action", this.action.getValue());
        // With no privileges added, the privileges key is left out and the JSON holds only action.
        if (!this.privileges.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Privilege p : this.privileges) {
                jsonArray.put(p.getValue());
            }
            JsonUtil.put(json, "privileges", jsonArray);
        }
        return json;
    }
}
