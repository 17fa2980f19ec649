/*
 * Keeps one in-memory string map per region, created on first getCache; nothing expires.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 苍穹平台分布式缓存的替身：每个区域一份内存中的键值。
 */
public class DistributeSessionlessCache {

    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static DistributeSessionlessCache getCache(String region) {
        return REGIONS.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
