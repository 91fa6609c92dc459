package kd.mpscmm.msbd.common.pojo.tracingtax;

import kd.bos.dataentity.entity.DynamicObject;

/** Replacement for the shared supply-chain module's tax record holder with a dirty flag. */
public class TaxRecordWrapper {
    private final DynamicObject taxRecord;
    private boolean dirty;

    public TaxRecordWrapper(DynamicObject taxRecord) {
        this.taxRecord = taxRecord;
    }

    public DynamicObject getTaxRecord() {
        return taxRecord;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
