/*
 * Configures how purchase contract changes are handled and tidies up the contract after a change
 * has been written back to it. getXBillEntryAndOp tells the inherited change service, for each of
 * five entries (products, payments, terms, print templates, suppliers), which toolbar,
 * add/delete/modify buttons, change-type field and source-id field to use. afterSrcBillChange runs
 * only for conm_xpurcontract bills. It can reset the confirm status and rebuild the upper-case
 * amount texts, and if either step changed anything it saves the bill once.
 */
package kd.scmc.conm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.scmc.conm.business.helper.AmountHelper;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class XPurContractChangeService extends XBillChangeService {
    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // The result is keyed by each entry's entity key. Each value map holds the same control
        // keys: entity, entry_toolbar, btn_add, btn_delete, btn_modify, changetype and srcid.
        Map<String, Map<String, String>> result = new HashMap<>();

        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("entry_toolbar", "tbmainentry");
        value.put("btn_add", "addrow");
        value.put("btn_delete", "deleterow");
        value.put("btn_modify", "modifyrow");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");

        // The product entry map goes into result before the row-cancel flag below is added.
        // Because the same map object is stored, the flag still shows up in the returned result.
        result.put(value.get("entity"), value);

        // 合同产品明细：行关闭控制
        Boolean rowCancel = XContractHelper.isRowCancel("conm_xpurcontract");
        // isRowCancel may return null, so the null check comes before unboxing. Only an explicit
        // TRUE adds rowcancel=false. Null or FALSE leaves the key out of the map.
        if (rowCancel != null && rowCancel) {
            value.put("rowcancel", "false");
        }

        // ② 付款明细分录
        Map<String, String> payvalue = new HashMap<>();
        payvalue.put("entity", "payentry");
        payvalue.put("entry_toolbar", "tbpayentry");
        payvalue.put("btn_add", "addrow_pay");
        payvalue.put("btn_delete", "deleterow_pay");
        payvalue.put("btn_modify", "modifyrow_pay");
        payvalue.put("changetype", "payentrychangetype");
        payvalue.put("srcid", "payentrysrcid");

        result.put(payvalue.get("entity"), payvalue);

        // ③ 条款解析分录
        Map<String, String> termvalue = new HashMap<>();
        termvalue.put("entity", "termentry");
        termvalue.put("entry_toolbar", "tbtermentry");
        termvalue.put("btn_add", "addrow_term");
        termvalue.put("btn_delete", "deleterow_term");
        termvalue.put("btn_modify", "modifyrow_term");
        termvalue.put("changetype", "termentrychangetype");
        termvalue.put("srcid", "termentrysrcid");

        result.put(termvalue.get("entity"), termvalue);

        // ④ 套打模板分录
        Map<String, String> suitvalue = new HashMap<>();
        suitvalue.put("entity", "suitentry");
        suitvalue.put("entry_toolbar", "tbsuitentry");
        suitvalue.put("btn_add", "addrow_suit");
        suitvalue.put("btn_delete", "deleterow_suit");
        suitvalue.put("btn_modify", "modifyrow_suit");
        suitvalue.put("changetype", "suitentrychangetype");
        suitvalue.put("srcid", "suitentrysrcid");

        result.put(suitvalue.get("entity"), suitvalue);


        // ⑤ 供应商分录
        Map<String, String> suppliervalue = new HashMap<>();

        suppliervalue.put("entity", "supplierentry");
        suppliervalue.put("entry_toolbar", "tbsupplierentry");
        suppliervalue.put("btn_add", "addrow_supplier");
        suppliervalue.put("btn_delete", "deleterow_supplier");
        suppliervalue.put("btn_modify", "modifyrow_supplier");
        // Unlike the other entries, this change-type field key does not follow the
        // <entity>changetype pattern, so it must be kept exactly as written.
        suppliervalue.put("changetype", "schangetype");
        suppliervalue.put("srcid", "supplierentrysrcid");

        result.put(suppliervalue.get("entity"), suppliervalue);

        return result;
    }

    @Override
    public void beforeXBillSubmit(DynamicObject xBill) {
        // 变更单据提交前事件点
        System.out.println();
    }

    @Override
    public void beforeXBillAudit(DynamicObject xBill) {
        // 变更单据审核前事件点
        System.out.println();
    }

    @Override
    public void beforeXBillBizValid(DynamicObject xBill) {
        // 变更单据业务校验前事件点
        System.out.println();
    }

    @Override
    public void afterSrcBillChange(DynamicObject xBill) {
        if ("conm_xpurcontract".equals(xBill.getDataEntityType().getName())) {

            // Records whether either step below changed the bill, so the bill is saved at most
            // once.
            Boolean isNeedUpdate = false;

            // 非协同协商的合同，重置确认状态
            Boolean iscollaconsult = (Boolean) xBill.get("iscollaconsult");
            // Only an explicit FALSE resets the status to E. A null iscollaconsult leaves
            // confirmstatus untouched.
            if (Boolean.FALSE.equals(iscollaconsult)) {
                xBill.set("confirmstatus", "E");
                isNeedUpdate = true;
            }

            // 大写金额为空时重新计算
            boolean upperFieldNotNull = xBill.get("uppertotalallamount") != null
                    && xBill.get("uppertotalamount") != null && xBill.get("uppertotaltaxamount") != null;
            // Recalculation happens only when all three upper-case amount fields are non-null and
            // at least one of them reads as an empty string. If any of the three is null, nothing
            // is recalculated.
            if (upperFieldNotNull) {
                boolean isUpperAmountNull = StringUtils.isEmpty(xBill.getString("uppertotalallamount"))
                        || StringUtils.isEmpty(xBill.getString("uppertotalamount"))
                        || StringUtils.isEmpty(xBill.getString("uppertotaltaxamount"));
                if (isUpperAmountNull) {
                    AmountHelper.setConUpperTotalAmount(xBill);
                    isNeedUpdate = true;
                }
            }

            // One update persists both the status reset and the recalculated amounts. When neither
            // applied, nothing is written.
            if (isNeedUpdate) {
                // 单据修改保存
                SaveServiceHelper.update(new DynamicObject[] { xBill });
            }
        }
    }
}
