/*
 * A RequestCallback whose result is the downloaded File; the isBase64 flag is kept for subclasses
 * to read.
 */
package cn.jpush.im.android.api.callback;

import java.io.File;

/**
 * Gets the file that a downloaded avatar was written to.
 */
public abstract class DownloadAvatarCallback extends RequestCallback<File> {

    protected final boolean isBase64;

    public DownloadAvatarCallback(boolean isBase64) {
        this.isBase64 = isBase64;
    }
}
