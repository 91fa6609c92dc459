/*
 * Matches settlement or receipt writeback data to a sales contract receipt plan, then adds the
 * settled amount onto that contract. match reads the data map, picks one of four scene codes and
 * stores it under "scene". update later reads that scene back from each node's data to tag its
 * flow records. For each qualifying node, update raises the header receiptallamount. When the node
 * points at a known payment entry, it also raises that entry's joinpayamount and paidamount. Each
 * changed field gets one flow record through the shared WriteBackFlowService builder.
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
 * 收款计划
 */
public class SalRecPlanWriteService extends AbstractSalWriteService {

    @Override
    public boolean match(Map<String, Object> data) {
        String settleRelation = (String) data.get("settleRelation");
        String bizType = (String) data.get("bizType");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        // A missing confirmLogo counts as false, and every branch below requires it to be true, so
        // data without it never matches.
        boolean confirmLogo = data.get("confirmLogo") != null ? (boolean) data.get("confirmLogo") : false;
        Long recMainBillID = (Long) data.get("recMainBillID");
        String accessType = (String) data.get("accessType");
        String arMainBillEntity = (String) data.get("arMainBillEntity");
        Long arMainBillID = (Long) data.get("arMainBillID");

        // The branches are tested in order and the first hit wins; all of them exclude bizType
        // "101". Example: accessType "AR", settleRelation "recpaysettle", recMainBillEntity
        // "conm_salcontract", recMainBillID 5 and confirmLogo true give scene salRecPlanAr0.
        if ("AR".equals(accessType) && "recpaysettle".equals(settleRelation) && !"101".equals(bizType)
                && "conm_salcontract".equals(recMainBillEntity) && recMainBillID != null && recMainBillID != 0
                && confirmLogo) {
            data.put("scene", "salRecPlanAr0");
            return true;
        } else if ("AR".equals(accessType) && "recself".equals(settleRelation) && !"101".equals(bizType)
                && "conm_salcontract".equals(arMainBillEntity) && arMainBillID != null && arMainBillID != 0
                && confirmLogo && (recMainBillID == null || recMainBillID == 0)) {
            // The recself scene keys on the AR main bill instead of the receipt main bill. It
            // applies only when no nonzero receipt main bill id is present.
            data.put("scene", "salRecPlanAr1");
            return true;
        } else if ("AR".equals(accessType) && "recclearing".equals(settleRelation) && !"101".equals(bizType)
                && "conm_salcontract".equals(recMainBillEntity) && recMainBillID != null && recMainBillID != 0
                && confirmLogo) {
            data.put("scene", "salRecPlanAr2");
            return true;
        } else if ("REC".equals(accessType) && !"101".equals(bizType)
                && "conm_salcontract".equals(recMainBillEntity) && recMainBillID != null && recMainBillID != 0
                && confirmLogo) {
            // REC access ignores settleRelation and needs only the receipt main bill and the
            // confirm flag.
            data.put("scene", "salRecPlanRec");
            return true;
        }
        // No scene is written when nothing matches, so update depends on match having returned
        // true for the same data.
        return false;
    }

    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
        Long billId = (Long) bill.getPkValue();
        String billNo = bill.getString("billno");
        DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
        // Indexes the payment entries by primary key so each node can find its entry;
        // Collectors.toMap throws IllegalStateException if two entries share a key.
        Map<Object, DynamicObject> entryMap = payentry.stream()
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        // 目标单单据头结算组织
        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        // Stays 0 when the bill has no billentry rows; this value serves as the header settle org
        // for nodes without a payment entry.
        Long firstEntrySettleOrgId = 0L;
        if (billentry != null && billentry.size() > 0) {
            firstEntrySettleOrgId = billentry.get(0).getLong("entrysettleorg.id");
        }

        for (TrackData node : nodes) {
            // 累计金额默认同步
            BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            String accessType = (String) leafData.get("accessType");
            String scene = (String) leafData.get("scene");
            DynamicObject entry = entryMap.get(curEntryId);

            // A node without a usable payment entry can only raise the header total. Its settle
            // org is compared with the first bill entry's org, not with a payment entry's org.
            if (curEntryId == null || curEntryId == 0 || entry == null) {
                if (firstEntrySettleOrgId != null) {
                    Long arSettleOrgID = (Long) leafData.get("settleOrgID");
                    BigDecimal settleAmount = (BigDecimal) leafData.get("amount");

                    if (settleAmount != null
                            && ("REC".equals(accessType) || arSettleOrgID.compareTo(firstEntrySettleOrgId) == 0)) {
                        // 累计金额累计
                        BigDecimal newReceiptAllAmount = receiptallamount.add(settleAmount);
                        bill.set("receiptallamount", newReceiptAllAmount);
                        // 填充维度分摊参数
                        if (curEntryId != null && curEntryId != 0) {
                            // Allocation parameters are filled against BILL_ENTRY only when the
                            // node carries a nonzero entry id that is not among the payment
                            // entries.
                            fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, false, false);
                        }
                        // 打印追踪日志
                        trackLog.info("receiptallamount:{ billno:" + billNo + ",oldValue:"
                                + receiptallamount.toPlainString() + ",newValue:" + newReceiptAllAmount.toPlainString()
                                + "}");
                        // 累计金额流水
                        writeBackFlowService.setBillSign("conm_salcontract").setBillid(billId).setBillNumber(billNo)
                                .setField("receiptallamount").setFlow(settleAmount)
                                .setSettleOrgId(firstEntrySettleOrgId).build(scene);
                    }
                }

                // Whether or not the amount was applied, nodes on this path never touch payment
                // entry fields.
                continue;
            }

            // 判断结算组织是否一致
            Long settleOrgId = entry.getLong("recentrysettleorg.id");
            // A payment entry without a settle org is skipped entirely, so its node adds nothing
            // even to the header total.
            if (settleOrgId == null) {
                continue;
            }

            Long arSettleOrgID = (Long) leafData.get("settleOrgID");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            BigDecimal joinpayamount = entry.getBigDecimal("joinpayamount");
            BigDecimal paidamount = entry.getBigDecimal("paidamount");

            // Every node needs an amount. REC nodes skip the org check; other nodes need a settle
            // org equal to this payment entry's.
            if (settleAmount == null || (!"REC".equals(accessType) && arSettleOrgID.compareTo(settleOrgId) != 0)) {
                // 如果是非收款组织处理，则再下一个
                continue;
            }

            // 填充维度分摊参数
            fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, curEntryId, false, true);

            // 累计金额累计
            BigDecimal newReceiptAllAmount = receiptallamount.add(settleAmount);
            // Worked example: receiptallamount 100 with settleAmount 30 becomes 130. Below,
            // joinpayamount 20 becomes 50 and paidamount 10 becomes 40, all by the same amount.
            bill.set("receiptallamount", newReceiptAllAmount);
            // 打印追踪日志
            trackLog.info("receiptallamount:{ billno:" + billNo + ",oldValue:" + receiptallamount.toPlainString()
                    + ",newValue:" + newReceiptAllAmount.toPlainString() + "}");

            // 加入付款金额累计
            BigDecimal newJoinPayAmount = joinpayamount.add(settleAmount);
            // joinpayamount and paidamount rise together, so they move in step for every matched
            // node.
            entry.set("joinpayamount", newJoinPayAmount);
            // 打印追踪日志
            trackLog.info("joinpayamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:"
                    + joinpayamount.toPlainString() + ",newValue:" + newJoinPayAmount.toPlainString() + "}");

            // 已付款累计
            BigDecimal newPaidAmount = paidamount.add(settleAmount);
            // The flow records below repeat the same amount and settle org for each changed field.
            // Only the two entry-level records set payentry and the entry id.
            entry.set("paidamount", newPaidAmount);
            // 打印追踪日志
            trackLog.info("paidamount:{ billno:" + billNo + ",seq:" + entry.getString("seq") + ", oldValue:"
                    + paidamount.toPlainString() + ",newValue:" + newPaidAmount.toPlainString() + "}");

            // 累计金额流水
            writeBackFlowService.setBillSign("conm_salcontract").setBillid(billId).setBillNumber(billNo)
                    .setField("receiptallamount").setFlow(settleAmount).setSettleOrgId(settleOrgId).build(scene);
            // 加入付款金额累计流水
            writeBackFlowService.setBillSign("conm_salcontract").setBillid(billId).setBillNumber(billNo)
                    .setEntrySign("payentry").setBillEntryId(curEntryId).setField("joinpayamount").setFlow(settleAmount)
                    .setSettleOrgId(settleOrgId).build(scene);
            // 已付款金额累计流水
            writeBackFlowService.setBillSign("conm_salcontract").setBillid(billId).setBillNumber(billNo)
                    .setEntrySign("payentry").setBillEntryId(curEntryId).setField("paidamount").setFlow(settleAmount)
                    .setSettleOrgId(settleOrgId).build(scene);
        }
    }

}
