/*
 * Fetches one group through the request that GroupInfoTask builds, passing false as its third
 * constructor argument, and hands the body parsed as a GroupInfo to the callback with code 0 and
 * no further loading.
 */
package app.group.info;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;

import app.sdk.common.json.JsonUtils;
import app.sdk.im.model.GroupInfo;
import app.sdk.im.util.CallbackDispatcher;

/**
 * Asks for a group at the address that GroupInfoTask asks, and calls back the parsed
 * group, with neither its avatar nor its members.
 */
class GroupInfoFetcher extends GroupInfoTask {

    GroupInfoFetcher(long groupId, GetGroupInfoCallback callback, boolean cacheable) {
        super(groupId, callback, false, cacheable);
    }

    @Override
    protected void onResponse(String content) {
        CallbackDispatcher.dispatch(callback, 0, "group fetched", JsonUtils.fromJson(content, GroupInfo.class));
    }
}
