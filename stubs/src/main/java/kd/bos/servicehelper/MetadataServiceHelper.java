package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform's metadata service: entity types made on first use. */
public final class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** Host-side setup: puts an entity type with its app, display name or fields. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }
}
