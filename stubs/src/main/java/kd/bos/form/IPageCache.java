/* Stand-in for the host platform: the texts a form keeps for its lifetime. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
