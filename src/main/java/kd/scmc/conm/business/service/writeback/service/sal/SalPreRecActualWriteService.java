/*
 * Writes back to a sales contract when a receipt (access type REC) is settled against that
 * contract as its main receipt bill. `match` tags such data with scene "salPreRecActualRec".
 * `update` adds each node's settled amount to the contract's `receiptallamount` and
 * `prereceiptallamount`. When the node's entry id is a payment-entry row, `update` also adds the
 * amount to that row's `paidamount`. Each change is logged through `trackLog` and recorded as a
 * flow through `writeBackFlowService`.
 */
package kd.scmc.conm.business.service.writeback.service.sal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

/**
 * 预收单结算后销售合同的回写
 */
public class SalPreRecActualWriteService extends AbstractSalWriteService {

    @Override
    public boolean match(Map<String, Object> data) {

        String bizType = (String) data.get("bizType");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        // A missing `confirmLogo` counts as false; a value that is not a Boolean throws on the
        // cast.
        boolean confirmLogo = data.get("confirmLogo") != null ? (boolean) data.get("confirmLogo") : false;
        Long recMainBillID = (Long) data.get("recMainBillID");
        String accessType = (String) data.get("accessType");

        // All five conditions must hold: REC access, biz type 101, receipt main bill is a sales
        // contract, not confirmed, and a non-zero main bill id.
        if ("REC".equals(accessType) && "101".equals(bizType) && "conm_salcontract".equals(recMainBillEntity) && !confirmLogo
                && recMainBillID != null && recMainBillID != 0L) {
            data.put("scene", "salPreRecActualRec");
            return true;
        }
        return false;
    }

    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
        // The primary key is cast to Long, so a key of another type throws here.
        Long billId = (Long) bill.getPkValue();
        DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("payentry");
        // Payment rows are keyed by primary key; `Collectors.toMap` throws `IllegalStateException`
        // if two rows share a key.
        Map<Object, DynamicObject> entryMap = payEntry.stream().collect(Collectors.toMap(
                DataEntityBase::getPkValue, v -> v));

        for (TrackData node : nodes) {
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            String billNo = bill.getString("billno");
            // Header totals are read again for each node, so amounts build up across nodes.
            // Example: `receiptallamount` 0 with nodes of 100 and 50 ends at 150.
            BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");
            BigDecimal prereceiptallamount = bill.getBigDecimal("prereceiptallamount");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            String scene = (String) leafData.get("scene");
            Long settleOrgId = (Long) leafData.get("settleOrgID");

            // Only a null amount is skipped; zero is written as is and a negative amount lowers
            // the totals.
            if (settleAmount == null) {
                continue;
            }
            //回写
            BigDecimal newReceiptAllAmount = receiptallamount.add(settleAmount);
            BigDecimal newPreReceiptAllAmount = prereceiptallamount.add(settleAmount);

            DynamicObject entry = entryMap.get(curEntryId);
            // A non-zero id found among the payment rows takes the row branch; anything else falls
            // to header-only write-back.
            if (curEntryId!=null && curEntryId!=0L && entry != null) {
                // 更新付款明细行已付
                BigDecimal paidamount = entry.getBigDecimal("paidamount");
                String accessType = (String) leafData.get("accessType");
                // Inside the row branch, nothing at all is written unless the access type is REC,
                // header totals included.
                if (settleAmount != null && "REC".equals(accessType)) {
                    // 结算维度金额分摊
                    fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, curEntryId, true, true);
                    BigDecimal newPaidAmount = paidamount.add(settleAmount);
                    entry.set("paidamount", newPaidAmount);

                    trackLog.info("paidamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:" + paidamount.toPlainString() + ",newValue:" + newPaidAmount.toPlainString() + "}");

                    bill.set("receiptallamount", newReceiptAllAmount);
                    trackLog.info("receiptallamount:{ billno:" + billNo + ", oldValue:" + receiptallamount.toPlainString() + ",newValue:" + newReceiptAllAmount.toPlainString() + "}");

                    bill.set("prereceiptallamount", newPreReceiptAllAmount);
                    trackLog.info("prereceiptallamount:{ billno:" + billNo + ", oldValue:" + prereceiptallamount.toPlainString() + ",newValue:" + newPreReceiptAllAmount.toPlainString() + "}");

                    // One flow record per changed field (row `paidamount`, then the two header
                    // totals), each carrying the same amount, settlement org and scene.
                    writeBackFlowService
                            .setBillSign("conm_salcontract")
                            .setBillid(billId)
                            .setBillNumber(billNo)
                            .setEntrySign("payentry")
                            .setBillEntryId(curEntryId)
                            .setField("paidamount")
                            .setFlow(settleAmount)
                            .setSettleOrgId(settleOrgId)
                            .build(scene);

                    writeBackFlowService
                            .setBillSign("conm_salcontract")
                            .setBillid(billId)
                            .setBillNumber(billNo)
                            .setField("receiptallamount")
                            .setFlow(settleAmount)
                            .setSettleOrgId(settleOrgId)
                            .build(scene);

                    writeBackFlowService
                            .setBillSign("conm_salcontract")
                            .setBillid(billId)
                            .setBillNumber(billNo)
                            .setField("prereceiptallamount")
                            .setFlow(settleAmount)
                            .setSettleOrgId(settleOrgId)
                            .build(scene);
                }
            } else {
                // The id is null, zero or not a payment row (for example a material-entry id), so
                // only the two header totals change.
                bill.set("receiptallamount", newReceiptAllAmount);
                trackLog.info("receiptallamount:{ billno:" + billNo + ", oldValue:" + receiptallamount.toPlainString() + ",newValue:" + newReceiptAllAmount.toPlainString() + "}");

                bill.set("prereceiptallamount", newPreReceiptAllAmount);
                trackLog.info("prereceiptallamount:{ billno:" + billNo + ", oldValue:" + prereceiptallamount.toPlainString() + ",newValue:" + newPreReceiptAllAmount.toPlainString() + "}");

                // The scene is changed only for the flow records written below; the leaf data
                // keeps its own value.
                scene = "salPreRecActualAr";
                //结算维度金额分摊
                if (curEntryId!=null && curEntryId!=0L) {
                    // Allocation goes against the material entry here, but only when an entry id
                    // exists.
                    fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, true, false);
                }

                writeBackFlowService
                        .setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("receiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);

                writeBackFlowService
                        .setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("prereceiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);
            }
        }
    }
}
