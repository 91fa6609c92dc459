package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Stand-in for the host platform's extension proxy: calls the extensions registered for a point. */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();
    private final Class<T> type;
    private final String point;

    private PluginProxy(Class<T> type, String point) {
        this.type = type;
        this.point = point;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String point, Object filter) {
        return new PluginProxy<>(type, point);
    }

    /** Host-side setup: registers an extension for a point; null removes every one. */
    public static void register(String point, Object extension) {
        if (extension == null) {
            EXTENSIONS.remove(point);
        } else {
            EXTENSIONS.computeIfAbsent(point, k -> new ArrayList<>()).add(extension);
        }
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object extension : EXTENSIONS.getOrDefault(point, new ArrayList<>())) {
            results.add(call.apply(type.cast(extension)));
        }
        return results;
    }
}
