package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform's entity metadata: name, display name, app and fields. */
public class MainEntityType {
    private final String name;
    private String displayName;
    private String appId;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** Host-side setup: declares a field of the entity. */
    public void addField(String key) {
        fields.put(key, () -> key);
    }
}
