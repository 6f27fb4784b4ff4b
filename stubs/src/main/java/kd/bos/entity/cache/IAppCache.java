/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.cache;

/** A named application cache shared by all threads of the process. */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
