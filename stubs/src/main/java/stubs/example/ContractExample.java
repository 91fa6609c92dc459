package stubs.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.business.service.performctrl.impl.ContractPerformImpl;
import kd.scmc.conm.business.service.writeback.PurWriteServiceExecutor;

/**
 * The example start: plays the host's part. It seeds a purchase contract and an order into the
 * stand-in, audits the order through ContractPerformImpl (validate, then write back), runs an AP
 * settlement row through the purchase write-back executor and prints the contract's amounts.
 * Arguments: ordered quantity, unit price and settled amount (defaults 40, 10, 150).
 */
public final class ContractExample {
    private ContractExample() {
    }

    public static void main(String[] args) {
        BigDecimal qty = new BigDecimal(args.length > 0 ? args[0] : "40");
        BigDecimal price = new BigDecimal(args.length > 1 ? args[1] : "10");
        BigDecimal settled = new BigDecimal(args.length > 2 ? args[2] : "150");

        RequestContext.get().setUser(10L, "example", "trace-example", "example");
        BizAppServiceHelp.register("conm", "04FF=O0EMI=4", "15");
        DynamicObject org = ref("bos_org", 1001L);
        Map<String, Object> params = new HashMap<>();
        params.put("fpurorderctrl", true);
        SystemParamServiceHelper.putAppParameter("04FF=O0EMI=4", "15", 1001L, params);

        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        contract.set("billno", "PC-0001");
        contract.set("org", org);
        DynamicObject type = ref("conm_type", 1L);
        type.set("excutecontrol", "M&N&P");
        contract.set("type", type);
        contract.set("totalallamount", new BigDecimal("1000"));
        contract.set("orderallamount", BigDecimal.ZERO);
        DynamicObject row = contract.getDynamicObjectCollection("billentry").addNew();
        row.set("seq", 1);
        row.set("unit", ref("bd_measureunits", 7L));
        row.set("baseunit", ref("bd_measureunits", 7L));
        row.set("baseqty", new BigDecimal("100"));
        row.set("priceandtax", price);
        row.set("orderbaseqty", BigDecimal.ZERO);
        row.set("rowclosestatus", "A");
        row.set("entrysettleorg", org);
        SaveServiceHelper.save(new DynamicObject[] { contract });

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        order.set("billno", "PO-0001");
        order.set("billstatus", "B");
        DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
        line.set("seq", 1);
        line.set("conbillentity", ref("bos_entityobject", "conm_purcontract"));
        line.set("conbillid", contract.getPkValue());
        line.set("conbillentryid", row.getPkValue());
        line.set("baseqty", qty);
        line.set("priceandtax", price);
        line.set("amountandtax", qty.multiply(price));
        SaveServiceHelper.save(new DynamicObject[] { order });

        ContractPerformImpl perform = new ContractPerformImpl();
        DynamicObject[] bills = perform.beforeValidate(new DynamicObject[] { order }, "audit");
        Map<String, Object> check = perform.validate(bills, "audit");
        if (Boolean.FALSE.equals(check.get("success"))) {
            for (Object error : (List<?>) check.get("errorInfos")) {
                System.out.println("order refused: " + ((OperateErrorInfo) error).getMessage());
            }
        } else {
            perform.writeback(bills, "audit");
        }

        Map<String, Object> settlement = new HashMap<>();
        settlement.put("accessType", "AP");
        settlement.put("settleRelation", "appaysettle");
        settlement.put("bizType", "201");
        settlement.put("mainBillEntity", "conm_purcontract");
        settlement.put("mainBillID", contract.getPkValue());
        settlement.put("mainBillEntryID", row.getPkValue());
        settlement.put("settleOrgID", 1001L);
        settlement.put("amount", settled);
        List<Map<String, Object>> rows = Collections.singletonList(settlement);
        new PurWriteServiceExecutor().execute(rows);

        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache(contract.getPkValue(), "conm_purcontract");
        System.out.println("orderallamount=" + result.getBigDecimal("orderallamount").toPlainString());
        System.out.println("orderbaseqty=" + result.getDynamicObjectCollection("billentry").get(0)
                .getBigDecimal("orderbaseqty").toPlainString());
        System.out.println("rowclosestatus=" + result.getDynamicObjectCollection("billentry").get(0)
                .getString("rowclosestatus"));
        System.out.println("paidallamount=" + result.getBigDecimal("paidallamount").toPlainString());
    }

    private static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("number", String.valueOf(id));
        return obj;
    }
}
