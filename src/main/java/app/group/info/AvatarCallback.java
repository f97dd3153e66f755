/*
 * Receives the result of a group avatar download and hands the remaining group-detail loading to
 * an AvatarApplyTask submitted on BaseTask.executor.
 */
package app.group.info;

import cn.jpush.im.android.api.callback.DownloadAvatarCallback;

import app.sdk.common.task.AsyncTask;
import app.sdk.im.model.GroupInfo;

import java.io.File;

class AvatarCallback extends DownloadAvatarCallback {

    final GroupInfoTask owner;
    final GroupInfo groupInfo;

    AvatarCallback(GroupInfoTask owner, boolean isBase64, GroupInfo groupInfo) {
        super(isBase64);
        this.owner = owner;
        this.groupInfo = groupInfo;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, File avatarFile) {
        // The response code and file are ignored, so details load even when the download failed.
        AsyncTask.submit(new AvatarApplyTask(this), BaseTask.executor);
    }
}
