/*
 * Exercises GroupInfoTask and GroupMembersTask against a ChatServer under Robolectric, each test
 * adding its own group and users and pointing ApiConstants.baseUrl at the groups or the members
 * address. setUp installs the Context and current user 3 before any task runs, and tearDown stops
 * the server and calls GroupMembersTask.clearLoadingGroups so that its loading state does not
 * carry into the next test. Answers come back through the Result helper, which runs the main
 * looper while it waits, so callbacks posted to the main thread can arrive even though the test
 * thread is blocked.
 */
package app.group.info;

import android.os.Looper;

import app.core.lib.sdk.log.context.AppContext;
import app.sdk.common.json.JsonUtils;
import app.sdk.im.AppConfig;
import app.sdk.im.ApiConstants;
import app.sdk.im.model.CachedUserInfo;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.model.GroupMember;
import app.sdk.im.store.GroupInfoStore;
import app.sdk.im.store.UserInfoStore;
import app.stub.ChatServer;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetGroupMembersCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupMemberInfo;
import cn.jpush.im.android.api.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GroupInfoTask and GroupMembersTask against the stand-in server. The stores live for the whole
 * run, so each test has groups and users of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTasksTest {

    /**
     * The signed-in user in every test, and a member or user in several of them.
     */
    private static final long CURRENT_UID = 3;

    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so groups and users added to it don't carry over.
        server = new ChatServer();
        AppContext.set(RuntimeEnvironment.getApplication());
        AppConfig.set(CURRENT_UID, "test-app-key");
    }

    @After
    public void tearDown() {
        server.stop();
        GroupMembersTask.clearLoadingGroups();
    }

    // a group's details

    @Test
    public void groupComesBackWithItsAvatarOnDisk() throws Exception {
        byte[] avatar = {9, 8, 7};
        server.addGroup(101, avatar, 1, 2, CURRENT_UID);
        ApiConstants.baseUrl = server.groupsBase();
        Result<GroupInfo> result = new Result<>();
        // The callback comes on another thread; result.await below blocks until it answers and
        // checks for code 0.
        new GroupInfoTask(101, groupCallback(result), true, false, true, false).execute();

        GroupInfo group = result.await(0);
        assertEquals(101, group.getGroupID());
        // Compares the bytes on disk with those given to the server, so the avatar must already be
        // downloaded when the callback runs.
        assertArrayEquals(avatar, Files.readAllBytes(group.getAvatarFile().toPath()));
        // The group must also be in the static GroupInfoStore by the time of the callback.
        assertTrue(GroupInfoStore.getInstance().contains(101));
    }

    @Test
    public void unknownGroupGivesTheServersError() throws Exception {
        ApiConstants.baseUrl = server.groupsBase();
        Result<GroupInfo> result = new Result<>();
        // Group 102 was never added to the server, so the task must pass on the server's 404 with
        // a null group.
        new GroupInfoTask(102, groupCallback(result), false).execute();
        assertNull(result.await(404));
    }

    @Test
    public void forcedMemberFetchGetsTheGroupAtTheMembersAddressAndFails() throws Exception {
        server.addGroup(103, null, 1, CURRENT_UID);
        ApiConstants.baseUrl = server.groupsBase();
        Result<GroupInfo> result = new Result<>();
        new GroupInfoTask(103, groupCallback(result), true, true, false, false).execute();
        // The test expects exactly this code and a null group.
        assertNull(result.await(871102));

        // the failed member load gave the group's slot back: the next load needn't wait it out
        server.addUser(1);
        // Users are added only now, so the member fetch below can succeed after the earlier
        // failure.
        server.addUser(CURRENT_UID);
        ApiConstants.baseUrl = server.membersBase();
        Result<List<UserInfo>> members = new Result<>();
        new GroupMembersTask(103, membersCallback(members), false, false).execute();
        // The expected order is the order of the uids given to addGroup for group 103.
        assertEquals(Arrays.asList(1L, CURRENT_UID), userIds(members.await(0)));
    }

    // a group's members

    @Test
    public void membersComeWithUserInfosFromTheStoreAndTheServer() throws Exception {
        server.addGroup(201, null, 11, 12, CURRENT_UID);
        server.addUser(12);
        server.addUser(CURRENT_UID);
        // User 11 is in the store but not on the server, so the fetch succeeds only if known users
        // come from UserInfoStore and the server is asked for the rest.
        UserInfoStore.getInstance().put(JsonUtils.fromJson("{\"userID\":11}", CachedUserInfo.class));
        ApiConstants.baseUrl = server.membersBase();
        Result<List<UserInfo>> result = new Result<>();
        new GroupMembersTask(201, membersCallback(result), false, false).execute();
        // The expected order follows the group's member order, not which source gave each user.
        assertEquals(Arrays.asList(11L, 12L, CURRENT_UID), userIds(result.await(0)));
    }

    @Test
    public void requestCallbackGetsTheMembersWithTheirTypes() throws Exception {
        server.addGroup(202, null, 21, 22);
        server.addUser(21);
        server.addUser(22);
        ApiConstants.baseUrl = server.membersBase();
        Result<List<GroupMemberInfo>> result = new Result<>();
        // A plain RequestCallback over GroupMemberInfo gets the member objects instead of user
        // infos.
        new GroupMembersTask(202, new RequestCallback<List<GroupMemberInfo>>() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<GroupMemberInfo> members) {
                result.set(responseCode, members);
            }
        }, false, false).execute();

        List<GroupMemberInfo> members = result.await(0);
        // The first uid given to addGroup must come back first, as owner, and the next as an
        // ordinary member.
        assertEquals(21, ((GroupMember) members.get(0)).getUid());
        assertEquals(GroupMemberInfo.Type.group_owner, members.get(0).getType());
        assertEquals(GroupMemberInfo.Type.group_member, members.get(1).getType());
    }

    @Test
    public void savedMembersAnswerOnTheMainThread() throws Exception {
        server.addGroup(203, null, 31, CURRENT_UID);
        server.addUser(31);
        server.addUser(CURRENT_UID);
        ApiConstants.baseUrl = server.membersBase();
        Result<List<UserInfo>> first = new Result<>();
        new GroupMembersTask(203, membersCallback(first), false, false).execute();
        first.await(0);
        // The first fetch asks the server and answers off the main thread.
        assertTrue(first.thread != Looper.getMainLooper().getThread());

        // Group 203 now lists only member 31, so an answer of 31 and the current user shows that
        // the next fetch used the saved members instead of asking the server.
        server.addGroup(203, null, 31);
        Result<List<UserInfo>> local = new Result<>();
        // Differs from the first fetch only in its last argument; the assertions below expect the
        // saved list and an answer on the main thread.
        new GroupMembersTask(203, membersCallback(local), false, true).execute();
        assertEquals(Arrays.asList(31L, CURRENT_UID), userIds(local.await(0)));
        assertEquals(Looper.getMainLooper().getThread(), local.thread);
    }

    @Test
    public void unknownUserGives871307() throws Exception {
        // User 41 is given to addGroup but never added with addUser, and the test expects exactly
        // code 871307 with a null list.
        server.addGroup(204, null, 41);
        ApiConstants.baseUrl = server.membersBase();
        Result<List<UserInfo>> result = new Result<>();
        new GroupMembersTask(204, membersCallback(result), false, false).execute();
        assertNull(result.await(871307));
    }

    private static GetGroupInfoCallback groupCallback(final Result<GroupInfo> result) {
        return new GetGroupInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo) {
                // Records the code and the group; the message is not checked.
                result.set(responseCode, groupInfo);
            }
        };
    }

    private static GetGroupMembersCallback membersCallback(final Result<List<UserInfo>> result) {
        return new GetGroupMembersCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> users) {
                result.set(responseCode, users);
            }
        };
    }

    private static List<Long> userIds(List<UserInfo> users) {
        // Keeps list order, so the assertions compare order as well as ids.
        List<Long> ids = new ArrayList<>();
        for (UserInfo user : users) ids.add(user.getUserID());
        return ids;
    }

    /** One callback's answer, and the thread it came on. */
    private static final class Result<T> {
        /**
         * One count, released by the first set; await stops waiting once it reaches zero.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private int code;
        private T value;
        /**
         * Package-visible so tests can check which thread answered; values written before
         * countDown are visible once the latch has opened.
         */
        Thread thread;

        void set(int code, T value) {
            this.code = code;
            this.value = value;
            this.thread = Thread.currentThread();
            // Counts down last, so code, value and thread are all set before await reads them.
            done.countDown();
        }

        /** Runs the main Looper until the answer comes, checks its code and gives its value. */
        T await(int expectedCode) throws InterruptedException {
            // Up to 500 rounds of 20 ms, about ten seconds; each round first runs queued
            // main-looper work, since a callback posted to the main thread would otherwise never
            // run while the test thread waits.
            for (int i = 0; i < 500 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(20, TimeUnit.MILLISECONDS);
            }
            // Fails with "answered" when no callback came in time, before the code is compared.
            assertEquals("answered", 0, done.getCount());
            assertEquals(expectedCode, code);
            return value;
        }
    }
}
