package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host SDK's extension point run when a contract change bill takes effect. */
public interface IXContractPlugin {
    boolean activeSynContractStatus(DynamicObject[] srcBills, DynamicObject[] xBills);
}
