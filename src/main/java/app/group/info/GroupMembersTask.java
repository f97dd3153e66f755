/*
 * Loads the member list of one group, resolves each member's user info from UserInfoStore or a
 * UserInfoFetcher request, saves the members when the current user belongs to the group, and
 * reports either UserInfo or GroupMemberInfo lists depending on the callback type. A static set of
 * group ids, which is also its own monitor, lets one load per group proceed at a time:
 * loadCachedOrRemote claims the id, and processMembers, onFailure and a failed parse in onResponse
 * release it. When notifyMainThread is set and GroupMemberStore already holds loaded members, no
 * request is sent; a response with status -201 is returned instead, and onFailure treats error
 * code -201 as the signal to process the stored members.
 */
package app.group.info;

import cn.jpush.im.android.api.callback.GetGroupMembersCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import app.sdk.common.log.Logger;
import app.sdk.common.json.JsonUtils;
import app.sdk.im.AppConfig;
import app.sdk.im.ApiConstants;
import app.sdk.im.GroupMemberStore;
import app.sdk.im.store.GroupInfoStore;
import app.sdk.im.store.UserInfoStore;
import app.sdk.im.model.CachedUserInfo;
import app.sdk.im.model.GroupMember;
import app.sdk.im.util.CallbackDispatcher;
import app.sdk.im.util.RequestSigner;
import app.sdk.net.http.result.HttpResponse;
import app.sdk.net.http.result.NetworkError;
import app.sdk.net.http.result.ResponseError;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupMembersTask
        extends BaseTask {

    private static final String TAG;
    /**
     * Log texts; indices 8 and 9 also serve as the URL parts around the group id in buildUrl.
     */
    private static final String[] logMessages;
    /**
     * Index 0 is the error text for members whose user info could not be resolved; 1 to 3 build a
     * log line and 4 is the success message.
     */
    private static final String[] userInfoMessages;

    /**
     * Ids of groups whose member load is in progress, shared by all instances and guarded by
     * synchronizing on the set itself.
     */
    private static final Set<Long> loadingGroupIds;

    static {
        TAG = decode("", 98, 48, 15, 102, 66);
        logMessages = new String[]{
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
                decode("", 98, 48, 15, 102, 66),
        };
        userInfoMessages = new String[]{
                decode("", 48, 35, 61, 42, 87),
                decode("", 48, 35, 61, 42, 87),
                decode("", 48, 35, 61, 42, 87),
                decode("", 48, 35, 61, 42, 87),
                decode("", 48, 35, 61, 42, 87),
        };

        loadingGroupIds = new HashSet<>();
    }

    private long groupId;
    private boolean notifyMainThread;

    /**
     * The typed public constructors fix the callback type, which later decides whether results are
     * UserInfo or GroupMemberInfo lists.
     */
    public GroupMembersTask(long groupId, GetGroupMembersCallback callback, boolean cacheable, boolean notifyMainThread) {
        this(groupId, (BasicCallback) callback, cacheable, notifyMainThread);
    }

    public GroupMembersTask(long groupId, RequestCallback<List<GroupMemberInfo>> callback, boolean cacheable, boolean notifyMainThread) {
        this(groupId, (BasicCallback) callback, cacheable, notifyMainThread);
    }

    private GroupMembersTask(long groupId, BasicCallback callback, boolean cacheable, boolean notifyMainThread) {
        super(callback, cacheable);
        this.groupId = groupId;
        this.notifyMainThread = notifyMainThread;
    }

    /**
     * Without a callback, members are still resolved and, when the current user belongs, saved.
     */
    public GroupMembersTask(long groupId, boolean cacheable, boolean notifyMainThread) {
        this(groupId, (BasicCallback) null, cacheable, notifyMainThread);
    }

    // Strings are stored XOR-obscured with a rolling five-value key.
    private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Position 11 uses k1, since 11 % 5 is 1.
            switch (i % 5) {
                case 0:
                    key = k0;
                    break;
                case 1:
                    key = k1;
                    break;
                case 2:
                    key = k2;
                    break;
                case 3:
                    key = k3;
                    break;
                default:
                    key = k4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Waits while another load holds this group id, up to 45 seconds per wait, then claims the id
     * for this load.
     */
    private void waitForLoadSlot(long groupId) throws InterruptedException {
        synchronized (loadingGroupIds) {
            int count = 0;
            while (loadingGroupIds.contains(groupId)) {
                Logger.debug(TAG, logMessages[4] + groupId);
                loadingGroupIds.wait(45000);
                Logger.debug(TAG, logMessages[5]);
                // Every wakeup counts, whether from timeout or notifyAll, so after the fourth one
                // the loop stops and the id is claimed anyway, making the longest delay about 180
                // seconds.
                if (++count > 3) {
                    Logger.debug(TAG, logMessages[3]);
                    break;
                }
            }
            loadingGroupIds.add(groupId);
        }
    }

    /**
     * Resolves user info for every uid in members, keeping the members' order through a
     * LinkedHashMap in which null marks a uid not yet resolved.
     */
    private void processMembers(final Map<Long, GroupMember> members) {
        final Map<Long, UserInfo> resolved = new LinkedHashMap<>();
        final List<Long> missing = new ArrayList<>();
        /// load from cache
        Set<Long> uids = members.keySet();
        for (long uid : uids) {
            CachedUserInfo cachedUser = UserInfoStore.getInstance().getUser(uid);
            if (cachedUser == null) {
                // The null placeholder keeps the slot so the later null check catches users the
                // fetch did not return.
                resolved.put(uid, null);
                missing.add(uid);
            } else {
                resolved.put(uid, cachedUser);
            }
        }
        Logger.debug(TAG, logMessages[6] + missing);
        if (missing.size() > 0) {
            UserInfoFetcher fetcher = new UserInfoFetcher(missing, UserInfoFetcher.FetchMode.USER_IDS,
                    new GetUserInfoListCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfos) {
                            Logger.debug(userInfoMessages[1], userInfoMessages[2] + responseCode + userInfoMessages[3] + responseMessage);
                            if (responseCode == 0 && userInfos != null) {
                                for (UserInfo info : userInfos) {
                                    // Users are keyed by their own id, so response order does not
                                    // matter and the map keeps member order.
                                    resolved.put(info.getUserID(), info);
                                }
                                // Any uid still null, say 3 requested and 2 returned, fails the
                                // whole load with 871307 and nothing is saved.
                                boolean failed = resolved.values().contains(null);
                                if (failed) {
                                    CallbackDispatcher.dispatch(GroupMembersTask.this.callback, 871307, userInfoMessages[0]);
                                } else {
                                    // Members are persisted only when the current user is one of
                                    // them.
                                    if (members.containsKey(AppConfig.getCurrentUid())) {
                                        GroupInfoStore.getInstance().saveMembers(groupId, members);
                                    }
                                    // A GetGroupMembersCallback receives UserInfo in member order;
                                    // any other callback, such as the RequestCallback from
                                    // GroupInfoTask, receives the GroupMember objects.
                                    if (callback instanceof GetGroupMembersCallback) {
                                        List<UserInfo> userInfoList = new ArrayList<>(resolved.values());
                                        CallbackDispatcher.dispatch(GroupMembersTask.this.callback, 0, userInfoMessages[4], userInfoList);
                                    } else {
                                        List<GroupMemberInfo> groupMemberInfos = new ArrayList<>(members.values());
                                        CallbackDispatcher.dispatch(GroupMembersTask.this.callback, 0, userInfoMessages[4], groupMemberInfos);
                                    }
                                }
                            } else {
                                CallbackDispatcher.dispatch(GroupMembersTask.this.callback, responseCode, responseMessage);
                            }
                            // The slot is released after both the success and the error dispatch
                            // in this callback.
                            releaseGroup(groupId);
                        }
                    }, false);
            try {
                // The fetcher is driven directly on this thread rather than through execute.
                fetcher.handleResponse(fetcher.loadCachedOrRemote());
            } catch (Exception e) {
                e.printStackTrace();
                // A fetch exception releases the slot first and then reports the same error as
                // unresolved users.
                releaseGroup(groupId);
                CallbackDispatcher.dispatch(callback, 871307, userInfoMessages[0]);
            }
        } else {
            if (members.containsKey(AppConfig.getCurrentUid())) {
                GroupInfoStore.getInstance().saveMembers(groupId, members);
            }
            List<UserInfo> userInfos = new ArrayList<>(resolved.values());
            // This path passes notifyMainThread to dispatch, unlike the fetch path above.
            if (callback instanceof GetGroupMembersCallback)
                CallbackDispatcher.dispatch(notifyMainThread, callback, 0, logMessages[7], userInfos);
            else {
                List<GroupMemberInfo> groupMemberInfos = new ArrayList<>(members.values());
                CallbackDispatcher.dispatch(notifyMainThread, callback, 0, logMessages[7], groupMemberInfos);
            }
            releaseGroup(groupId);
        }
    }

    /**
     * Removes the id and wakes all waiters; each rechecks the set under the lock, so only the
     * first to reacquire it claims the id and the rest keep waiting.
     */
    private void releaseGroup(long groupId) {
        Logger.debug(TAG, logMessages[2] + groupId);
        synchronized (loadingGroupIds) {
            loadingGroupIds.remove(groupId);
            loadingGroupIds.notifyAll();
        }
    }

    /**
     * Drops every claim and wakes all waiters so each can go on to claim its id.
     */
    public static void clearLoadingGroups() {
        synchronized (loadingGroupIds) {
            loadingGroupIds.clear();
            loadingGroupIds.notifyAll();
        }
    }

    private String buildUrl() {
        return ApiConstants.baseUrl + logMessages[8] + groupId + logMessages[9];
    }

    @Override
    protected HttpResponse loadCachedOrRemote() throws InterruptedException {
        HttpResponse cached = super.loadCachedOrRemote();
        if (cached != null) return cached;

        try {
            // The slot is claimed before the stored-members check, so the -201 path also holds the
            // id until processing releases it.
            waitForLoadSlot(groupId);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Rethrown so interruption still aborts the task; the id was not claimed, because
            // waitForLoadSlot adds it only after its wait loop ends.
            throw e;
        }

        Map<Long, GroupMember> members = GroupMemberStore.getMembers(groupId);
        // Skipping the request needs notifyMainThread, a non-empty stored map and GroupMemberStore
        // marking the group loaded; otherwise a request is sent.
        if (notifyMainThread && members != null && !members.isEmpty() && GroupMemberStore.isLoaded(groupId)) {
            Logger.debug(TAG, logMessages[0]);
            HttpResponse response = new HttpResponse();
            response.statusCode = -201;
            return response;
        }

        String url = buildUrl();
        // The id is already claimed, so adding it again leaves the set unchanged.
        synchronized (loadingGroupIds) {
            loadingGroupIds.add(groupId);
        }
        String key = RequestSigner.sign(String.valueOf(AppConfig.getCurrentUid()), AppConfig.getAppKey());
        try {
            return HttpClient.send(url, key);
        } catch (ResponseError error) {
            // An HTTP error response is returned rather than thrown; a network failure returns
            // null.
            return error.getResponse();
        } catch (NetworkError e) {
            return null;
        }
    }

    @Override
    protected void onFailure(int errorCode, String errorMessage) {
        super.onFailure(errorCode, errorMessage);
        // -201 is the status set when stored members are reused; a null store result becomes an
        // empty map, which ends in success with empty lists and no save.
        if (errorCode == -201) {
            Map<Long, GroupMember> members = GroupMemberStore.getMembers(groupId);
            processMembers(members == null ? new HashMap<Long, GroupMember>() : members);
        } else {
            // Other errors release the slot before reporting, so waiting loads for this group can
            // proceed.
            releaseGroup(groupId);
            CallbackDispatcher.dispatch(callback, errorCode, errorMessage);
        }
    }

    @Override
    protected void onResponse(String content) {
        super.onResponse(content);
        final List<Long> uids = new ArrayList<>();
        List<GroupMember> memberList;
        try {
            // If parsing throws, the slot is released before the exception is rethrown, so waiting
            // loads for this group are not blocked.
            memberList = JsonUtils.fromJson(content, new TypeToken<List<GroupMember>>() {
            });
        } catch (RuntimeException e) {
            releaseGroup(groupId);
            throw e;
        }
        final Map<Long, GroupMember> members = new LinkedHashMap<>();
        // Each member is tagged with this group id; a uid listed twice keeps its last entry in the
        // map but appears twice in the logged uids.
        for (GroupMember gm : memberList) {
            long uid = gm.getUid();
            gm.setGroupId(groupId);
            members.put(uid, gm);
            uids.add(uid);
        }
        Logger.debug(TAG, logMessages[1] + uids);
        processMembers(members);
    }
}
