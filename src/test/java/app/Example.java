/*
 * Runs the fetch flow end to end under Robolectric. It sets up a ChatServer with group 7 and users
 * 1 to 3 and hands the app Context, user 3 and an app key to the static config. It then fetches
 * the group, its members as user infos, and its members with their types, one after another. One
 * semaphore makes each fetch wait up to ten seconds for its callback before the next starts, and
 * ApiConstants.baseUrl switches between the server's two addresses in between.
 */
package app;

import app.core.lib.sdk.log.context.AppContext;
import app.group.info.GroupInfoTask;
import app.group.info.GroupMembersTask;
import app.sdk.im.AppConfig;
import app.sdk.im.ApiConstants;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.model.GroupMember;
import app.stub.ChatServer;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetGroupMembersCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Does the app's part: starts the stand-in server with a sample group, hands in the app's
 * settings, then fetches the group and its members and prints what comes back.
 * Run it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ChatServer server = new ChatServer();
        server.addGroup(7, new byte[]{1, 2, 3}, 1, 2, 3);
        for (long uid = 1; uid <= 3; uid++) server.addUser(uid);
        // Must come before the first callback, since getAvatarFile reads the files folder through
        // AppContext.
        AppContext.set(RuntimeEnvironment.getApplication());
        // UserInfoFetcher signs its requests with this user id and key through RequestSigner.
        AppConfig.set(3, "example-app-key");

        final Semaphore done = new Semaphore(0);
        // Set only between waits, so a fetch still running never sees the address meant for the
        // next one.
        ApiConstants.baseUrl = server.groupsBase();
        new GroupInfoTask(7, new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo group) {
                System.out.println("group: code " + responseCode + ", id " + group.getGroupID()
                        + ", avatar on disk " + group.getAvatarFile().exists());
                done.release();
            }
        }, false).execute();
        // tryAcquire returns false after ten seconds without throwing, so a missing callback lets
        // the run go on instead of hanging.
        done.tryAcquire(10, TimeUnit.SECONDS);

        ApiConstants.baseUrl = server.membersBase();
        // The two member fetches differ only in callback type: GetGroupMembersCallback takes user
        // infos, while a plain RequestCallback over GroupMemberInfo takes the members themselves.
        new GroupMembersTask(7, new GetGroupMembersCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> users) {
                StringBuilder ids = new StringBuilder();
                for (UserInfo user : users) ids.append(' ').append(user.getUserID());
                System.out.println("member users: code " + responseCode + ", user ids" + ids);
                done.release();
            }
        }, false, false).execute();
        done.tryAcquire(10, TimeUnit.SECONDS);
        new GroupMembersTask(7, new RequestCallback<List<GroupMemberInfo>>() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<GroupMemberInfo> members) {
                StringBuilder list = new StringBuilder();
                for (GroupMemberInfo member : members) {
                    // The cast to GroupMember is needed for getUid, which GroupMemberInfo lacks.
                    list.append(' ').append(((GroupMember) member).getUid()).append('=').append(member.getType());
                }
                System.out.println("members: code " + responseCode + ", uid=type" + list);
                done.release();
            }
        }, false, false).execute();
        done.tryAcquire(10, TimeUnit.SECONDS);
        server.stop();
    }
}
