package app.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON of the app's models: only the fields marked {@code @Expose} are written and read.
 */
public abstract class JsonUtils {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
