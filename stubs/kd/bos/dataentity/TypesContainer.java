// Stand-in for the host platform's class registry: loads a class by name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        return TYPES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n, true, Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : TypesContainer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found: " + n, e);
            }
        });
    }

    public static void register(String className, Class<?> type) {
        TYPES.put(className, type);
    }
}
