/*
 * Keeps each group's members in a concurrent map keyed by group id, each group's own map keyed by
 * uid and kept in insertion order.
 */
package app.sdk.im;

import app.sdk.im.model.GroupMember;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The members of each group, by uid, as GroupInfoStore saved them.
 */
public final class GroupMemberStore {

    private static final Map<Long, Map<Long, GroupMember>> membersByGroup = new ConcurrentHashMap<>();

    public static Map<Long, GroupMember> getMembers(long groupId) {
        // Null for a group never saved, which isLoaded tells apart from a saved empty map.
        return membersByGroup.get(groupId);
    }

    /**
     * @return true when the group's members have been saved
     */
    public static boolean isLoaded(long groupId) {
        return membersByGroup.containsKey(groupId);
    }

    public static void put(long groupId, Map<Long, GroupMember> members) {
        // Copies the given map so later changes by the caller don't reach the store; a second put
        // for the same group replaces the first.
        membersByGroup.put(groupId, new LinkedHashMap<>(members));
    }
}
