// Stand-in for the host platform's CacheFactory: hands out the in-memory caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILES = new TempFileCache();
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }
}
