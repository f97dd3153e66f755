package app.sdk.im.store;

import app.sdk.im.GroupMemberStore;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.model.GroupMember;

import cn.jpush.im.android.api.model.GroupMemberInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
     * @param withMembers  also saves the group's members in GroupMemberStore
     * @param onlyIfStored saves nothing when the group is not stored yet
     */
    public void save(GroupInfo groupInfo, boolean withMembers, boolean onlyIfStored) {
        if (onlyIfStored && !contains(groupInfo.getGroupID())) return;
        groups.put(groupInfo.getGroupID(), groupInfo);
        if (withMembers) {
            Map<Long, GroupMember> members = new LinkedHashMap<>();
            for (GroupMember member : groupInfo.getMembers()) {
                members.put(member.getUid(), member);
            }
            saveMembers(groupInfo.getGroupID(), members);
        }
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
            groupInfo.setMembers(new ArrayList<GroupMemberInfo>(members.values()));
        }
    }
}
