/*
 * Caches user infos by user id in one process-wide concurrent map; put replaces any earlier entry
 * for the same id, and getUser returns null for an id not seen yet.
 */
package app.sdk.im.store;

import app.sdk.im.model.CachedUserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user infos fetched so far, kept in memory.
 */
public final class UserInfoStore {

    private static final UserInfoStore instance = new UserInfoStore();

    private final Map<Long, CachedUserInfo> users = new ConcurrentHashMap<>();

    public static UserInfoStore getInstance() {
        return instance;
    }

    public CachedUserInfo getUser(long uid) {
        return users.get(uid);
    }

    public void put(CachedUserInfo user) {
        users.put(user.getUserID(), user);
    }
}
