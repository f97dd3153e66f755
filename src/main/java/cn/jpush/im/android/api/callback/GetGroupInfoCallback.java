package cn.jpush.im.android.api.callback;

import app.sdk.im.model.GroupInfo;

/**
 * Gets a group's details.
 */
public abstract class GetGroupInfoCallback extends RequestCallback<GroupInfo> {
}
