package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform's clone utility: a deep copy of rows and referenced objects. */
public class CloneUtils {
    private final boolean clearPrimaryKey;

    /**
     * The onlyDbProperty argument is ignored in this stub, so every value is copied, unlike the
     * platform's CloneUtils, which copies only database-backed properties when it is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(MainEntityType type, DynamicObject source) {
        DynamicObject copy = copy(source);
        if (clearPrimaryKey) {
            copy.values().remove("id");
        }
        return copy;
    }

    /** Deep copy of an object, its entry rows and the objects it references. */
    public static DynamicObject copy(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getRowType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add(copy(row));
                }
                v = rowsCopy;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            }
            copy.values().put(e.getKey(), v);
        }
        return copy;
    }
}
