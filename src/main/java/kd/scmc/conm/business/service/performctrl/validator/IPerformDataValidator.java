/*
 * Declares a validator that checks data of type T for one operation and check type, with separate
 * quantity, amount and price checks.
 */
package kd.scmc.conm.business.service.performctrl.validator;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 履约数据校验器
 */
public interface IPerformDataValidator<T> {

    /**
     * 按校验类型执行校验，返回错误信息
     */
    List<OperateErrorInfo> execute(T data, String operateKey, String checkType);

    List<OperateErrorInfo> qtyCheck();

    List<OperateErrorInfo> amountCheck();

    List<OperateErrorInfo> priceCheck();
}
