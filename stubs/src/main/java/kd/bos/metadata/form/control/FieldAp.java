package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** Stand-in for the host platform's field layout. */
public class FieldAp extends ControlAp<FieldAp> {
    public FieldAp(String key, String name, boolean hidden, String visible) {
        super(key, name, hidden, visible);
    }
}
