// Stand-in for the host platform's shared cache: an in-memory key/value map (timeouts are ignored).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
