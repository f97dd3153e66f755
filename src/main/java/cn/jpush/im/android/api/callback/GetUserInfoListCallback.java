package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/**
 * Gets a list of user infos.
 */
public abstract class GetUserInfoListCallback extends RequestCallback<List<UserInfo>> {
}
