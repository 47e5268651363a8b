/* Stand-in for the host platform: AppCache, one in-process map per app name. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<>();

    /**
     * Values stay in this process, unlike the platform's distributed app cache.
     */
    public static IAppCache get(String app) {
        return APPS.computeIfAbsent(app, a -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
