/* Stand-in for the host platform: JSONUtils (the same Jackson mapping as kd.bos.util.JSONUtils). */
package kd.bos.config.client.util;

import java.io.IOException;

public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return kd.bos.util.JSONUtils.toString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, type);
    }

    public static <T> T cast(String json, Class<T> type, Class<?>[] parameters) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, type, parameters);
    }
}
