package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * Gets the user infos of a group's members.
 */
public abstract class GetGroupMembersCallback extends RequestCallback<List<UserInfo>> {
}
