/*
 * Stand-in for the platform's distributed cache: text values by key, each kept until its timeout
 * passes, in memory for the life of the JVM.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public static void put(String key, String value, int timeoutSeconds) {
        ENTRIES.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    /** The value, or null when there is none or its timeout has passed. */
    public static String get(String key) {
        Entry entry = ENTRIES.get(key);
        return entry == null || entry.expiresAt <= System.currentTimeMillis() ? null : entry.value;
    }

    private record Entry(String value, long expiresAt) {
    }
}
