package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's form config cache, filled by the host side. */
public final class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** Host-side setup: the config of a form. */
    public static void putFormConfig(String formId, FormConfig config) {
        CONFIGS.put(formId, config);
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.get(formId);
    }
}
