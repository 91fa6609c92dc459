package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform's entry collection: rows that know their parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient MainEntityType rowType;
    private final transient Object parent;

    public DynamicObjectCollection(MainEntityType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    /** Adds an empty row of this collection's type (host-side setup). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    MainEntityType getRowType() {
        return rowType;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
