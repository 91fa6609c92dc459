/*
 * Writes prepayment settlements back into a purchase contract's paid amounts. match recognises
 * three scenes. The first is an AP payrecsettle of bizType 202 whose payment's main bill is a
 * contract but whose source is not. The second is AP data with no settlement relation, sourced
 * from a contract or purchase order. The third is PAY data from the same sources. For each node,
 * update adds the amount to the header's paidallamount and paidpreallamount; when the node's entry
 * id names a payentry row, it also adds it to that row's paidamount. One flow is logged per
 * changed field, and the settlement org on every flow comes from the first billentry row, not from
 * the node.
 */
package kd.scmc.conm.business.service.writeback.service.pur;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

public class PurPrePayActualWriteService extends AbstractPurWriteService {

    @Override
    public boolean match(Map<String, Object> data) {
        String settleRelation = (String) data.get("settleRelation");
        String payBillStatus = (String) data.get("payBillStatus");
        String bizType = (String) data.get("bizType");
        String payMainBillEntity = (String) data.get("payMainBillEntity");
        String srcBillEntity = (String) data.get("srcBillEntity");
        String mainBillEntity = (String) data.get("mainBillEntity");
        String accessType = (String) data.get("accessType");

        // Any status other than F or I, or a source of conm_purcontract, fails here. Later
        // branches need an empty relation or PAY access, so such payrecsettle data then returns
        // false.
        if ("AP".equals(accessType) && "payrecsettle".equals(settleRelation) && "202".equals(bizType)
                && ("F".equals(payBillStatus) || "I".equals(payBillStatus)) && "conm_purcontract".equals(payMainBillEntity)
                && !"conm_purcontract".equals(srcBillEntity)) {
            data.put("scene", "purPayRecSettle");
            return true;
        }

        // Same test as directWb, so nodes tagged purPrePayActualAp pass update's gate without an
        // org check.
        if ("AP".equals(accessType) && StringUtils.isEmpty(settleRelation)
                && ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
                && "conm_purcontract".equals(mainBillEntity)) {
            data.put("scene", "purPrePayActualAp");
            return true;
        }
        if ("PAY".equals(accessType)
                && ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
                && "conm_purcontract".equals(mainBillEntity)) {
            data.put("scene", "purPrePayActualPay");
            return true;
        }
        return false;
    }

    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
        Long billId = (Long) bill.getPkValue();
        String billNo = bill.getString("billno");
        DynamicObjectCollection payEntry = bill.getDynamicObjectCollection("payentry");
        // Lookup uses payentry rows, not billentry rows; toMap throws if two rows share a primary
        // key.
        Map<Object, DynamicObject> entryMap = payEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        // If the contract has no billentry rows this stays 0, which both the org comparison and
        // every logged flow then use.
        Long settleOrgId = 0L;
        if (billentry != null && billentry.size() > 0) {
            settleOrgId = billentry.get(0).getLong("entrysettleorg.id");
        }

        for (TrackData node : nodes) {
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            // Both totals are re-read for each node, so several nodes build on the values the
            // previous node set.
            BigDecimal paidallamount = bill.getBigDecimal("paidallamount");
            BigDecimal paidpreallamount = bill.getBigDecimal("paidpreallamount");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            // May be null; the org test then fails, but PAY and direct nodes still pass.
            Long arSettleOrgID = (Long) leafData.get("settleOrgID");
            String accessType = (String) leafData.get("accessType");
            String scene = (String) leafData.get("scene");

            if (settleAmount != null) {
                // Example: paidallamount 500, paidpreallamount 200 and an amount of 80 give 580
                // and 280; a payentry row with paidamount 50 becomes 130.
                BigDecimal newPaidAllAmount = paidallamount.add(settleAmount);
                BigDecimal newPaidPreAllAmount = paidpreallamount.add(settleAmount);

                // 执行付款 或者直接回写
                if ("PAY".equals(accessType) || this.directWb(leafData)
                        || (settleAmount != null && settleOrgId != null && arSettleOrgID != null && arSettleOrgID.compareTo(settleOrgId) == 0)) {
                    // A null or unknown entry id yields null here and sends the node to the
                    // header-only branch below.
                    DynamicObject entry = entryMap.get(curEntryId);
                    if (curEntryId != null && curEntryId != 0 && entry != null) {
                        // Records the payentry id under recplanentryid with isPrePay and
                        // alreadyWrittenBack both true; the header-only branch passes false for
                        // alreadyWrittenBack.
                        this.fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, curEntryId, true, true);

                        BigDecimal paidamount = entry.getBigDecimal("paidamount");
                        BigDecimal newPaidAmount = paidamount.add(settleAmount);
                        entry.set("paidamount", newPaidAmount);
                        trackLog.info("paidamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:" + paidamount.toPlainString()
                                + ",newValue:" + newPaidAmount.toPlainString() + "}");

                        bill.set("paidallamount", newPaidAllAmount);
                        trackLog.info("paidallamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:"
                                + paidallamount.toPlainString() + ",newValue:" + newPaidAllAmount.toPlainString() + "}");

                        bill.set("paidpreallamount", newPaidPreAllAmount);
                        trackLog.info("paidpreallamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:"
                                + paidpreallamount.toPlainString() + ",newValue:" + newPaidPreAllAmount.toPlainString() + "}");

                        // Three flows are logged, one per changed field; only the first carries
                        // the entry sign and id, and build's reset returns the next two to header
                        // level.
                        writeBackFlowService.setBillSign("conm_purcontract")
                                .setBillid(billId)
                                .setBillNumber(billNo)
                                .setField("paidamount")
                                .setFlow(settleAmount)
                                .setEntrySign("payentry")
                                .setBillEntryId(curEntryId)
                                .setSettleOrgId(settleOrgId)
                                .build(scene);

                        writeBackFlowService.setBillSign("conm_purcontract")
                                .setBillid(billId)
                                .setBillNumber(billNo)
                                .setField("paidallamount")
                                .setFlow(settleAmount)
                                .setSettleOrgId(settleOrgId)
                                .build(scene);

                        writeBackFlowService.setBillSign("conm_purcontract")
                                .setBillid(billId)
                                .setBillNumber(billNo)
                                .setField("paidpreallamount")
                                .setFlow(settleAmount)
                                .setSettleOrgId(settleOrgId)
                                .build(scene);
                    } else {
                        // Without a matching payentry row, only the two header totals move.
                        bill.set("paidallamount", newPaidAllAmount);
                        trackLog.info("paidallamount:{ billno:" + billNo + ", oldValue:"
                                + paidallamount.toPlainString() + ",newValue:" + newPaidAllAmount.toPlainString() + "}");

                        bill.set("paidpreallamount", newPaidPreAllAmount);
                        trackLog.info("paidpreallamount:{ billno:" + billNo + ", oldValue:"
                                + paidpreallamount.toPlainString() + ",newValue:" + newPaidPreAllAmount.toPlainString() + "}");

                        // An id that named no payentry row is recorded here as a billentry id;
                        // zero or null skips the parameters.
                        if (curEntryId != null && curEntryId != 0) {
                            this.fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, true, false);
                        }
                        writeBackFlowService.setBillSign("conm_purcontract")
                                .setBillid(billId)
                                .setBillNumber(billNo)
                                .setField("paidallamount")
                                .setFlow(settleAmount)
                                .setSettleOrgId(settleOrgId)
                                .build(scene);

                        writeBackFlowService.setBillSign("conm_purcontract")
                                .setBillid(billId)
                                .setBillNumber(billNo)
                                .setField("paidpreallamount")
                                .setFlow(settleAmount)
                                .setSettleOrgId(settleOrgId)
                                .build(scene);
                    }
                }
            }
        }
    }

    /**
     * 无结算关系、源自合同或采购订单的应付是否直接回写
     */
    private boolean directWb(Map<String, Object> data) {
        // Mirrors match's purPrePayActualAp branch, letting AP data with no settlement relation
        // skip the org comparison in update.
        String settleRelation = (String) data.get("settleRelation");
        String srcBillEntity = (String) data.get("srcBillEntity");
        String mainBillEntity = (String) data.get("mainBillEntity");
        String accessType = (String) data.get("accessType");
        return "AP".equals(accessType) && StringUtils.isEmpty(settleRelation)
                && ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
                && "conm_purcontract".equals(mainBillEntity);
    }
}
