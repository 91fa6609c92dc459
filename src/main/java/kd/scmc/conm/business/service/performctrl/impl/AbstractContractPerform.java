package kd.scmc.conm.business.service.performctrl.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同履行：履约单（订单及其变更单）对合同的校验与反写
 */
public abstract class AbstractContractPerform {

    /**
     * 履约单操作需要加载的字段
     */
    public abstract List<String> onPreparePropertys(String formId);

    /**
     * 校验前处理，返回参与校验的单据
     */
    public abstract DynamicObject[] beforeValidate(DynamicObject[] bills, String operateKey);

    /**
     * 校验，失败时返回 success=false 及 errorInfos
     */
    public abstract Map<String, Object> validate(DynamicObject[] bills, String operateKey);

    /**
     * 反写合同
     */
    public abstract void writeback(DynamicObject[] bills, String operateKey);

    /**
     * 记录履约
     */
    public abstract void record(DynamicObject[] bills, String operateKey);
}
