/* Stand-in for the host platform: JSONUtils on Jackson: fields are read and written directly (also those
 * without setters), unknown properties are skipped, untyped whole numbers come back as Long. */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    /** A generic type such as Map.class with {String.class, BigDecimal.class}. */
    public static <T> T cast(String json, Class<T> type, Class<?>[] parameters) throws IOException {
        JavaType t = MAPPER.getTypeFactory().constructParametricType(type, parameters);
        return json == null ? null : MAPPER.readValue(json, t);
    }
}
