/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

/** A cache that lives as long as the current thread: values put by one thread are seen only by it. */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
