package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

/** Stand-in for the host platform's metadata store: form metadata the host side puts in by number. */
public final class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** Host-side setup: the form metadata of an entity number. */
    public static void putForm(String number, FormMetadata form) {
        FORMS.put("meta-" + number, form);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return "meta-" + number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return FORMS.get(id);
    }
}
