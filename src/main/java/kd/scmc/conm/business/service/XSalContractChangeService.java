/*
 * Configures how sales contract changes are handled and repairs upper-case amount texts after a
 * change has been written back to the contract. getXBillEntryAndOp gives the inherited change
 * service the toolbar, button, change-type and source-id keys for four entries (products,
 * payments, terms, print templates), with no supplier entry. afterSrcBillChange acts only on
 * conm_xsalcontract bills and saves the bill only when it recalculated the amounts. Unlike the
 * purchase variant, it never touches the confirm status.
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

public class XSalContractChangeService extends XBillChangeService {
    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // Maps each entry's entity key to its control-key map. The keys follow the same layout as
        // the purchase contract service.
        Map<String, Map<String, String>> result = new HashMap<>();

        // ① 合同产品明细
        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("entry_toolbar", "tbmainentry");
        value.put("btn_add", "addrow");
        value.put("btn_delete", "deleterow");
        value.put("btn_modify", "modifyrow");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");

        // 合同产品明细：行关闭控制
        Boolean rowCancel = XContractHelper.isRowCancel("conm_xsalcontract");
        // The null check avoids unboxing a null. Only an explicit TRUE adds rowcancel=false. The
        // flag is set before the map is stored in result.
        if (rowCancel != null && rowCancel) {
            value.put("rowcancel", "false");
        }
        result.put(value.get("entity"), value);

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

        // ④ 套打模板
        Map<String, String> suitvalue = new HashMap<>();
        suitvalue.put("entity", "suitentry");
        suitvalue.put("entry_toolbar", "tbsuitentry");
        suitvalue.put("btn_add", "addrow_suit");
        suitvalue.put("btn_delete", "deleterow_suit");
        suitvalue.put("btn_modify", "modifyrow_suit");
        suitvalue.put("changetype", "suitentrychangetype");
        suitvalue.put("srcid", "suitentrysrcid");

        result.put(suitvalue.get("entity"), suitvalue);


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

        // A null bill, a null entity type or any other entity name makes this method do nothing.
        if (null != xBill && null != xBill.getDataEntityType()
                && "conm_xsalcontract".equals(xBill.getDataEntityType().getName())) {
            // 大写金额为空时重新计算
            boolean upperFieldNotNull = xBill.get("uppertotalallamount") != null
                    && xBill.get("uppertotalamount") != null && xBill.get("uppertotaltaxamount") != null;
            // All three upper-case amount fields must be non-null. If one is null, the amounts are
            // left as they are.
            if (upperFieldNotNull) {
                boolean isUpperAmountNull = StringUtils.isEmpty(xBill.getString("uppertotalallamount"))
                        || StringUtils.isEmpty(xBill.getString("uppertotalamount"))
                        || StringUtils.isEmpty(xBill.getString("uppertotaltaxamount"));
                // Recalculates and saves only when at least one of the three texts is empty.
                // Otherwise the bill is not written.
                if (isUpperAmountNull) {
                    AmountHelper.setConUpperTotalAmount(xBill);
                    // 单据修改保存
                    SaveServiceHelper.update(new DynamicObject[] { xBill });
                }
            }
        }
    }

}
