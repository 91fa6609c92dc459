package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

/** Replacement for the shared supply-chain module's context: an entity and its field mapping. */
public class CommonContext {
    private String entityId;
    private final Map<String, String> properytMapping = new HashMap<>();

    public static CommonContext get() {
        return new CommonContext();
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }
}
