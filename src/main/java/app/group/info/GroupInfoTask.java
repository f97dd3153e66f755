/*
 * Fetches one group's info over HTTP, parses it into GroupInfo, optionally downloads its avatar
 * first, then runs follow-up sub-tasks for member and owner data before reporting to the callback.
 * onResponse either starts the avatar download, whose AvatarCallback later calls loadGroupDetails
 * on BaseTask.executor, or calls loadGroupDetails directly. loadGroupDetails executes the
 * sub-tasks, waits for all of them, stores the group only when the current user is a member, and
 * dispatches one success or error result. The constructors differ only in which of the
 * downloadAvatar, forceMemberFetch and fetchGroupOwner flags they set, whose defaults are true,
 * false and false.
 */
package app.group.info;

import android.text.TextUtils;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;

import app.sdk.common.task.AsyncTask;
import app.sdk.common.task.TaskCallback;
import app.sdk.common.json.JsonUtils;
import app.sdk.im.AppConfig;
import app.sdk.im.ApiConstants;
import app.sdk.im.store.GroupInfoStore;
import app.sdk.im.avatar.AvatarDownloader;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.model.GroupMember;
import app.sdk.im.util.CallbackDispatcher;
import app.sdk.im.util.RequestSigner;
import app.sdk.net.http.result.HttpResponse;
import app.sdk.net.http.result.NetworkError;
import app.sdk.net.http.result.ResponseError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupInfoTask
        extends BaseTask {

    /**
     * Path segment that buildUrl places between ApiConstants.baseUrl and the group id.
     */
    private static final String groupPath = decode("", 78, 9, 85, 89, 90);

    /**
     * Outcome messages for loadGroupDetails: index 0 goes with a group the store could not load, 1
     * with a failed sub-request, 2 with success.
     */
    private static final String[] resultMessages = {
            decode("", 75, 80, 18, 20, 13),
            decode("", 75, 80, 18, 20, 13),
            decode("", 75, 80, 18, 20, 13),
    };

    private long groupId;
    // 是否下载群头像
    private boolean downloadAvatar = true;
    /**
     * When true, the member sub-task runs even if GroupInfoStore has no entry for this group yet.
     */
    private boolean forceMemberFetch = false;
    /**
     * When true, a GroupInfoFetcher sub-task is added, and its HTTP status counts in the success
     * check.
     */
    private boolean fetchGroupOwner = false;

    /**
     * @param groupId
     * @param callback (GroupInfo)
     * @param cacheable
     */
    public GroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean cacheable) {
        super(callback, cacheable);
        this.groupId = groupId;
    }

    /**
     * @param groupId
     * @param callback (GroupInfo)
     * @param downloadAvatar
     * @param cacheable
     */
    public GroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean downloadAvatar, boolean cacheable) {
        super(callback, cacheable);
        this.groupId = groupId;
        this.downloadAvatar = downloadAvatar;
    }

    /**
     * @param groupId
     * @param callback            (GroupInfo)
     * @param downloadAvatar
     * @param forceMemberFetch    true: 群成员信息一定会重新获取
     * @param fetchGroupOwner
     * @param cacheable
     */
    public GroupInfoTask(long groupId, GetGroupInfoCallback callback,
                         boolean downloadAvatar, boolean forceMemberFetch,
                         boolean fetchGroupOwner, boolean cacheable) {
        super(callback, cacheable);
        this.groupId = groupId;
        this.downloadAvatar = downloadAvatar;
        this.forceMemberFetch = forceMemberFetch;
        this.fetchGroupOwner = fetchGroupOwner;
    }

    // Strings are stored XOR-obscured with a rolling five-value key.
    private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with position, so character 7 is XORed with k2 because 7 % 5 is 2.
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
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Starts every sub-task with execute and gathers their AsyncTask handles in the same order; a
     * null or empty list yields no handles, which the success check in loadGroupDetails treats as
     * success.
     */
    private List<AsyncTask<HttpResponse>> collectResults(List<BaseTask> tasks) {
        List<AsyncTask<HttpResponse>> results = new ArrayList<>();
        if (null != tasks) {
            for (BaseTask task : tasks) {
                task.execute();
                results.add(task.getAsyncTask());
            }
        }
        return results;
    }

    /**
     * Runs the follow-up sub-tasks for an already parsed group, blocks until all have finished,
     * then stores the group and dispatches one result to the callback.
     */
    void loadGroupDetails(final GroupInfo groupInfo) {
        List<BaseTask> tasks = new ArrayList<>();

        // A group not yet in the local store skips the member fetch unless forceMemberFetch is
        // set.
        if (GroupInfoStore.getInstance().contains(groupId) || forceMemberFetch) {
            RequestCallback<List<GroupMemberInfo>> membersCallback = new RequestCallback<List<GroupMemberInfo>>() {
                @Override
                public void gotResult(int responseCode, String responseMessage, List<GroupMemberInfo> groupMembers) {
                    // Only a zero response code with a non-null list updates the group; otherwise
                    // the parsed members stay, and the sub-task's HTTP status alone decides the
                    // overall result.
                    if (0 == responseCode) {
                        if (null != groupMembers) {
                            groupInfo.setMembers(groupMembers);
                            for (GroupMemberInfo groupMemberInfo : groupMembers) {
                                if (groupMemberInfo.getType() == GroupMemberInfo.Type.group_owner) {
                                    // The cast holds because GroupMembersTask hands this kind of
                                    // callback the GroupMember objects it built from JSON; if
                                    // several members are owners, the last one wins.
                                    GroupMember groupMember = (GroupMember) groupMemberInfo;
                                    groupInfo.setOwner(groupMember.getUid());
                                }
                            }
                        }
                    }
                }
            };
            // notifyMainThread is false, so this task never returns the -201 stored-members
            // response, whose status would fail the 2xx check below.
            GroupMembersTask membersTask = new GroupMembersTask(groupId, membersCallback, false, false);
            tasks.add(membersTask);
        }

        if (fetchGroupOwner) {
            // The fetcher has no callback; only its HTTP status is used, in the success check.
            GroupInfoFetcher fetcher = new GroupInfoFetcher(groupId, null, false);
            tasks.add(fetcher);
        }

        // Sub-tasks are already running before the completion handler is attached.
        final List<AsyncTask<HttpResponse>> results = collectResults(tasks);
        final AsyncTask<Void> task = AsyncTask.all(results).then(new TaskCallback<Void, Void>() {
            @Override
            public Void onComplete(AsyncTask<Void> allDone) {
                GroupInfo resultGroupInfo = groupInfo;
                /// 确保在群中才更新保存群信息
                if (groupInfo.getMember(AppConfig.getCurrentUid()) != null) {
                    GroupInfoStore.getInstance().save(groupInfo, false, false);
                    // The copy reloaded from the store is reported instead of the parsed object;
                    // if the store returns null, the result becomes the error at index 0.
                    resultGroupInfo = GroupInfoStore.getInstance().load(groupInfo.getGroupID());
                }

                boolean ok = true;
                for (AsyncTask<HttpResponse> t : results) {
                    // Any sub-task with no response or a status outside 200 to 299 fails the whole
                    // load: 204 passes, while 304 or -201 fail.
                    if (t.getResult() == null || t.getResult().statusCode < 200 || t.getResult().statusCode >= 300) {
                        ok = false;
                        break;
                    }
                }
                // Sub-request failure takes priority, so an error is reported even when the group
                // was just saved.
                if (!ok) {
                    CallbackDispatcher.dispatch(callback, 871102, resultMessages[1]);
                } else if (resultGroupInfo != null) {
                    CallbackDispatcher.dispatch(callback, 0, resultMessages[2], resultGroupInfo);
                } else {
                    CallbackDispatcher.dispatch(callback, 871316, resultMessages[0]);
                }
                return null;
            }
        });
        try {
            // Blocks the calling thread until the handler has run; on interrupt the trace is
            // printed and the method returns without rethrowing.
            task.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String buildUrl() {
        // groupId is appended in decimal, so group 42 makes the URL end in 42.
        return ApiConstants.baseUrl + groupPath + groupId;
    }

    @Override
    protected HttpResponse loadCachedOrRemote() throws InterruptedException {
        // Any non-null response from the base implementation is used as is, with no request sent.
        HttpResponse cached = super.loadCachedOrRemote();
        if (null != cached) return cached;

        String url = buildUrl();
        // The request key is signed from the current uid, as a string, and the app key.
        String key = RequestSigner.sign(String.valueOf(AppConfig.getCurrentUid()), AppConfig.getAppKey());
        try {
            return HttpClient.send(url, key);
        } catch (ResponseError error) {
            return error.getResponse();
        } catch (NetworkError e) {
            return null;
        }
    }

    @Override
    protected void onFailure(int errorCode, String errorMessage) {
        super.onFailure(errorCode, errorMessage);
        // A failed main request goes straight to the callback and no sub-tasks run.
        CallbackDispatcher.dispatch(callback, errorCode, errorMessage);
    }

    @Override
    protected void onResponse(String content) {
        super.onResponse(content);
        GroupInfo groupInfo = JsonUtils.fromJson(content, GroupInfo.class);
        File avatarFile = groupInfo.getAvatarFile();
        // The avatar is downloaded only when enabled, when the group names an avatar, and when a
        // local file path is known but the file is missing; an existing file or a null path goes
        // straight to loadGroupDetails.
        if (downloadAvatar && !TextUtils.isEmpty(groupInfo.getAvatar()) && (avatarFile != null && !avatarFile.exists())) {
            AvatarDownloader downloader = new AvatarDownloader();
            // Detail loading resumes from AvatarCallback on BaseTask.executor, not on this thread.
            downloader.download(groupInfo.getAvatar(), new AvatarCallback(this, false, groupInfo));
        } else {
            loadGroupDetails(groupInfo);
        }
    }
}
