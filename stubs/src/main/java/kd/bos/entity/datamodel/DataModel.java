package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's data model: holds one bill; row values are read from and
 * written to the bill's "billentry" rows.
 */
public class DataModel implements IDataModel {
    private final DynamicObject bill;
    private boolean initializing;

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public Object getValue(String key) {
        return bill.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return bill.getDynamicObjectCollection("billentry").get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        bill.getDynamicObjectCollection("billentry").get(row).set(key, value);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }
}
