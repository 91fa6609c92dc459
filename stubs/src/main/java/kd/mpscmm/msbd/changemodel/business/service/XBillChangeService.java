package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Replacement for the shared supply-chain module's change-bill hooks: the base each change service fills. */
public abstract class XBillChangeService {
    public abstract Map<String, Map<String, String>> getXBillEntryAndOp();

    public abstract void beforeXBillSubmit(DynamicObject xBill);

    public abstract void beforeXBillAudit(DynamicObject xBill);

    public abstract void beforeXBillBizValid(DynamicObject xBill);

    public abstract void afterSrcBillChange(DynamicObject xBill);
}
