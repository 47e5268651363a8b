/* Stand-in for the host platform: ThreadCache, values kept for the current thread. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Ends the current request's values (the runner calls it before each command). */
    public static void clear() {
        VALUES.remove();
    }
}
