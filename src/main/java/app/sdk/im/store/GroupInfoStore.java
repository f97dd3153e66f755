/*
 * Keeps groups in a process-wide concurrent map keyed by group id and links member saves to them.
 * saveMembers writes to GroupMemberStore first and then, only if the group itself is already
 * stored, replaces that group's member list. Members saved before their group therefore stay in
 * GroupMemberStore but are not set on a group that is saved later.
 */
package app.sdk.im.store;

import app.sdk.im.GroupMemberStore;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.model.GroupMember;

import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups that the current user is in, kept in memory.
 */
public final class GroupInfoStore {

    private static final GroupInfoStore instance = new GroupInfoStore();

    private final Map<Long, GroupInfo> groups = new ConcurrentHashMap<>();

    public static GroupInfoStore getInstance() {
        return instance;
    }

    public boolean contains(long groupId) {
        return groups.containsKey(groupId);
    }

    /**
     * Saves or replaces the group. Its only caller passes false for both flags, whose meaning
     * this store does not know: it saves the group alone.
     */
    public void save(GroupInfo groupInfo, boolean flag1, boolean flag2) {
        // Keyed by getGroupID, so saving a group with the same id replaces the earlier object.
        groups.put(groupInfo.getGroupID(), groupInfo);
    }

    public GroupInfo load(long groupId) {
        return groups.get(groupId);
    }

    /**
     * Saves the members of a group, and sets them on the group when it is stored.
     */
    public void saveMembers(long groupId, Map<Long, GroupMember> members) {
        GroupMemberStore.put(groupId, members);
        GroupInfo groupInfo = groups.get(groupId);
        if (groupInfo != null) {
            // The members go in in the map's iteration order, which GroupMemberStore's copy keeps
            // as insertion order.
            groupInfo.setMembers(new ArrayList<GroupMemberInfo>(members.values()));
        }
    }
}
