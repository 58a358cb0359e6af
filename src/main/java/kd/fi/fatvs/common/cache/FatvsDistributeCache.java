/*
 * Keeps values in the platform's distributed cache as JSON text for one day, so every node reads
 * the same value until it expires.
 */
package kd.fi.fatvs.common.cache;

import kd.bos.cache.DistributeCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 分布式缓存
 */
public class FatvsDistributeCache {

    /** 缓存时长：一天，单位秒 */
    private static final int TIMEOUT_SECONDS = 24 * 60 * 60;

    /**
     * 取缓存值，没有或已过期时返回null
     */
    public static <T> T get(String key, Class<T> type) {
        String value = DistributeCache.get(key);
        return value == null ? null : SerializationUtils.fromJsonString(value, type);
    }

    /**
     * 放入缓存，保留一天
     */
    public static void put(String key, Object value) {
        DistributeCache.put(key, SerializationUtils.toJsonString(value), TIMEOUT_SECONDS);
    }
}
