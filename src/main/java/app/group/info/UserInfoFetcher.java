/*
 * Fetches several users in one GET whose query joins their ids with commas, and on success stores
 * each returned user in UserInfoStore before calling back the list. Transport failures become a
 * null response and non-2xx answers are passed through, so BaseTask.handleResponse maps them to -1
 * or the server's status and onFailure forwards that to the callback.
 */
package app.group.info;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;

import app.sdk.common.json.JsonUtils;
import app.sdk.im.AppConfig;
import app.sdk.im.ApiConstants;
import app.sdk.im.model.CachedUserInfo;
import app.sdk.im.store.UserInfoStore;
import app.sdk.im.util.CallbackDispatcher;
import app.sdk.im.util.RequestSigner;
import app.sdk.net.http.result.HttpResponse;
import app.sdk.net.http.result.NetworkError;
import app.sdk.net.http.result.ResponseError;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Asks the server for users in one request, puts each in UserInfoStore and calls back the
 * list of those it knows.
 */
class UserInfoFetcher extends BaseTask {

    enum FetchMode {
        USER_IDS
    }

    /**
     * The ids asked for, in the order they go into the query.
     */
    private final List<Long> uids;

    UserInfoFetcher(List<Long> uids, FetchMode mode, GetUserInfoListCallback callback, boolean cacheable) {
        super(callback, cacheable);
        this.uids = uids;
    }

    @Override
    protected HttpResponse loadCachedOrRemote() throws InterruptedException {
        HttpResponse cached = super.loadCachedOrRemote();
        // A cacheable task that has already run returns its earlier response without a new
        // request.
        if (cached != null) return cached;

        StringBuilder ids = new StringBuilder();
        for (Long uid : uids) {
            // The separator is skipped before the first id, so ids 1, 2 and 3 give "1,2,3"; an
            // empty list leaves nothing after "ids=".
            ids.append(ids.length() == 0 ? "" : ",").append(uid);
        }
        String url = ApiConstants.baseUrl + "users?ids=" + ids;
        // The signer takes the current user id as a decimal string.
        String key = RequestSigner.sign(String.valueOf(AppConfig.getCurrentUid()), AppConfig.getAppKey());
        try {
            return HttpClient.send(url, key);
        } catch (ResponseError error) {
            return error.getResponse();
        } catch (NetworkError e) {
            return null;
        }
    }

    @Override
    protected void onFailure(int errorCode, String errorMessage) {
        CallbackDispatcher.dispatch(callback, errorCode, errorMessage);
    }

    @Override
    protected void onResponse(String content) {
        // Gson needs the TypeToken's full generic type to build CachedUserInfo elements; a bare
        // List type would give generic maps instead.
        List<CachedUserInfo> users = JsonUtils.fromJson(content, new TypeToken<List<CachedUserInfo>>() {
        });
        for (CachedUserInfo user : users) {
            // Every user is stored before the callback runs, so the callback can already find them
            // in UserInfoStore.
            UserInfoStore.getInstance().put(user);
        }
        CallbackDispatcher.dispatch(callback, 0, "users fetched", users);
    }
}
