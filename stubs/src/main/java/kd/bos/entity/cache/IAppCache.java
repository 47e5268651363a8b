/* Stand-in for the host platform: IAppCache, a cache shared by the whole process for one app. */
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
