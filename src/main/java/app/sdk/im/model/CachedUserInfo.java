package app.sdk.im.model;

import cn.jpush.im.android.api.model.UserInfo;

/**
 * A user info as UserInfoStore keeps it.
 */
public class CachedUserInfo extends UserInfo {
}
