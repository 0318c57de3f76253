// Stand-in for the host platform: a cache region in this server's memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class LocalMemoryCache {
    private static final Map<String, LocalMemoryCache> REGIONS = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public static synchronized LocalMemoryCache getOrCreate(String region) {
        return REGIONS.computeIfAbsent(region, r -> new LocalMemoryCache());
    }

    public static synchronized void reset() {
        REGIONS.clear();
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
