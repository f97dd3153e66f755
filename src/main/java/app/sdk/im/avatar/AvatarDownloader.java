/*
 * Downloads an avatar address with a blocking GET, writes the body to a per-avatar file under the
 * app's files directory, then reports the outcome through the callback.
 */
package app.sdk.im.avatar;

import app.core.lib.sdk.log.context.AppContext;
import app.sdk.im.util.CallbackDispatcher;

import cn.jpush.im.android.api.callback.DownloadAvatarCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an avatar to the file that {@link #fileFor} names for it.
 */
public class AvatarDownloader {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * @param avatar the avatar's address
     * @return the file in the app's files folder that the avatar is downloaded to
     */
    public static File fileFor(String avatar) {
        File dir = new File(AppContext.get().getFilesDir(), "avatars");
        // The file name is the text after the last slash, so "x/a/b.png" gives "b.png"; two
        // addresses ending in the same name share one file, and an address with no slash uses its
        // whole text.
        return new File(dir, avatar.substring(avatar.lastIndexOf('/') + 1));
    }

    /**
     * Fetches the avatar and calls back (0, message, file), or the HTTP status, or -1
     * when it could not be fetched or written, with a null file.
     */
    public void download(String avatar, DownloadAvatarCallback callback) {
        File file = fileFor(avatar);
        Request request = new Request.Builder().url(avatar).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status calls back with that status and message and writes no file.
            if (!response.isSuccessful()) {
                CallbackDispatcher.dispatch(callback, response.code(), response.message());
                return;
            }
            // Creates the avatars folder on first use, since FileOutputStream cannot create a
            // missing parent folder.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(response.body().bytes());
            }
        } catch (IOException e) {
            // Any read or write failure gives -1 with the exception text, and the success callback
            // below is skipped.
            CallbackDispatcher.dispatch(callback, -1, String.valueOf(e));
            return;
        }
        CallbackDispatcher.dispatch(callback, 0, "avatar downloaded", file);
    }
}
