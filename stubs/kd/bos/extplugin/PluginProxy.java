/*
 * Stand-in for the platform's PluginProxy: calls the extension plugins registered for a type. The
 * platform hands the plugins in; here the example and the tests register them with register.
 */
package kd.bos.extplugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<Class<?>, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> void register(Class<T> type, T plugin) {
        PLUGINS.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type);
    }

    /** Applies fn to every registered plugin and returns the last one's result, or null when there is none. */
    public <R> R callReplace(Function<T, R> fn) {
        R result = null;
        for (Object plugin : PLUGINS.getOrDefault(type, List.of())) {
            result = fn.apply(type.cast(plugin));
        }
        return result;
    }
}
