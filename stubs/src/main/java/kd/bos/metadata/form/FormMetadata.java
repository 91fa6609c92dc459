package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's form metadata: its controls in form order. */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
