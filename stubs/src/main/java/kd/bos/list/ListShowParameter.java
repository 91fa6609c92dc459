package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's F7 list parameter: custom params and a list filter. */
public class ListShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
