/*
 * Base user model, exposing only the numeric user id.
 */
package cn.jpush.im.android.api.model;

/**
 * A user's info.
 */
public class UserInfo {

    private long userID;

    public long getUserID() {
        return userID;
    }
}
