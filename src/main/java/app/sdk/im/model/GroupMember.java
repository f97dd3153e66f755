/*
 * A GroupMemberInfo that also carries the member's uid from the server and the id of the group it
 * belongs to, which is set after parsing.
 */
package app.sdk.im.model;

import cn.jpush.im.android.api.model.GroupMemberInfo;

/**
 * A member of a group, as the server lists it.
 */
public class GroupMember extends GroupMemberInfo {

    private long uid;
    private long groupId;

    public long getUid() {
        return uid;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
