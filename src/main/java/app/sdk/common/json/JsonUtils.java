/*
 * Wraps one shared Gson instance; the Class overload suits plain types and the TypeToken overload
 * keeps generic element types such as List<CachedUserInfo>.
 */
package app.sdk.common.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Reads JSON into objects.
 */
public final class JsonUtils {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        return gson.fromJson(json, type.getType());
    }
}
