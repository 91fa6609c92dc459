/*
 * getName wraps the stored name in a new LocaleString on each call.
 */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform's control layout: key, name, hidden flag and visibility. */
public class ControlAp<T> {
    private final String key;
    private final String name;
    private final boolean hidden;
    private final String visible;

    public ControlAp(String key, String name, boolean hidden, String visible) {
        this.key = key;
        this.name = name;
        this.hidden = hidden;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return new LocaleString(name);
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getVisible() {
        return visible;
    }
}
