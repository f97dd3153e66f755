/*
 * Base model for a group member, holding only its role as owner or ordinary member.
 */
package cn.jpush.im.android.api.model;

/**
 * A member of a group, with its role in it.
 */
public class GroupMemberInfo {

    public enum Type {
        group_owner,
        group_member
    }

    private Type type;

    public Type getType() {
        return type;
    }
}
