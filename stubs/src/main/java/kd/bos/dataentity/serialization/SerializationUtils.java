/* Stand-in for the host platform: SerializationUtils (the same Jackson mapping as kd.bos.util.JSONUtils). */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.util.JSONUtils;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        try {
            return JSONUtils.toString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return JSONUtils.cast(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
