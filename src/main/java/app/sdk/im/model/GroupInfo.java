/*
 * Holds a group as parsed from server JSON: its id, avatar address, owner and members, with the
 * owner and the member list replaceable after parsing.
 */
package app.sdk.im.model;

import app.sdk.im.avatar.AvatarDownloader;

import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A group's details, as the server gives them.
 */
public class GroupInfo {

    private long groupID;
    private String avatar;
    private long owner;
    /**
     * Starts empty, so getMember works on JSON that has no members field.
     */
    private List<GroupMember> members = new ArrayList<>();

    public long getGroupID() {
        return groupID;
    }

    /**
     * @return the address of the group's avatar, or null when it has none
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * @return the file that the avatar is downloaded to, or null when the group has no avatar
     */
    public File getAvatarFile() {
        // An empty string counts as no avatar, like null, so no file is derived from it.
        return avatar == null || avatar.isEmpty() ? null : AvatarDownloader.fileFor(avatar);
    }

    public GroupMember getMember(long uid) {
        // Linear scan that returns the first member with that uid, or null when none matches.
        for (GroupMember member : members) {
            if (member.getUid() == uid) return member;
        }
        return null;
    }

    public void setMembers(List<GroupMemberInfo> members) {
        List<GroupMember> list = new ArrayList<>();
        for (GroupMemberInfo member : members) {
            // Each element must really be a GroupMember; a plain GroupMemberInfo makes this cast
            // throw ClassCastException.
            list.add((GroupMember) member);
        }
        // Replaces the list with a fresh copy, so later changes to the argument don't reach this
        // group.
        this.members = list;
    }

    public void setOwner(long uid) {
        this.owner = uid;
    }
}
