/*
 * Writes back to a sales contract when a receivable or receipt settlement is tied to it through a
 * receivable main bill or a related sales order. `match` recognises six combinations of access
 * type and settle relation and tags each with its own scene. `update` adds the settled amount to
 * the contract's `prereceiptallamount` and `receiptallamount` headers. It does so only for REC
 * access, or when the leaf's settlement org equals the org that `getSettleOrgId` derives from the
 * contract's material entries. It then records flows and calls dimension allocation for the node's
 * entry.
 */
package kd.scmc.conm.business.service.writeback.service.sal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

/**
 * 预收合同结算后销售合同的回写
 */
public class SalPreRecHeadWriteService extends AbstractSalWriteService {
    private static final Log log = LogFactory.getLog("SalPreRecHeadWriteService");

    @Override
    public boolean match(Map<String, Object> data) {

        String settleRelation = (String) data.get("settleRelation");
        String arMainBillEntity = (String) data.get("arMainBillEntity");
        Long arMainBillID = (Long) data.get("arMainBillID");
        String bizType = (String) data.get("bizType");
        Long recMainBillID = (Long) data.get("recMainBillID");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        String accessType = (String) data.get("accessType");

        // Scene Ar0: AR access, settle relation recsettle, biz type 101, no receipt main bill, and
        // a receivable main bill that is a sales contract or sales order with a non-zero id.
        if ("AR".equals(accessType) && "recsettle".equals(settleRelation) && "101".equals(bizType)
                && (recMainBillID == null || recMainBillID == 0L)
                && ("conm_salcontract".equals(arMainBillEntity) || "sm_salorder".equals(arMainBillEntity))
                && arMainBillID != null && arMainBillID != 0L) {
            data.put("scene", "salPreRecHeadAr0");
            return true;
        }
        // Scene Ar1: arpaysettle with biz type 204; the receipt main bill is not checked here.
        if ("AR".equals(accessType) && "arpaysettle".equals(settleRelation) && "204".equals(bizType)
                && ("conm_salcontract".equals(arMainBillEntity) || "sm_salorder".equals(arMainBillEntity))
                && arMainBillID != null && arMainBillID != 0L) {
            data.put("scene", "salPreRecHeadAr1");
            return true;
        }
        // Scene Ar2: recpaysettle whose receipt main bill is a sales order.
        if ("AR".equals(accessType) && "recpaysettle".equals(settleRelation) && "101".equals(bizType)
                && "sm_salorder".equals(recMainBillEntity) && recMainBillID != null && recMainBillID != 0L) {
            data.put("scene", "salPreRecHeadAr2");
            return true;
        }
        // Scene Ar3: recself with a sales-order receivable main bill and no receipt main bill.
        if ("AR".equals(accessType) && "recself".equals(settleRelation) && "101".equals(bizType)
                && "sm_salorder".equals(arMainBillEntity) && arMainBillID != null && arMainBillID != 0L
                && (recMainBillID == null || recMainBillID == 0L)) {
            data.put("scene", "salPreRecHeadAr3");
            return true;
        }
        // Scene Ar4: recclearing whose receipt main bill is a sales order. Each check fixes a
        // different access type and settle relation pair, so at most one scene can match.
        if ("AR".equals(accessType) && "recclearing".equals(settleRelation) && "101".equals(bizType)
                && "sm_salorder".equals(recMainBillEntity) && recMainBillID != null && recMainBillID != 0L) {
            data.put("scene", "salPreRecHeadAr4");
            return true;
        }
        // Scene Rec: a receipt whose main bill is a sales order, with no settle-relation check.
        if ("REC".equals(accessType) && "101".equals(bizType) && "sm_salorder".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0L) {
            data.put("scene", "salPreRecHeadRec");
            return true;
        }
        return false;
    }

    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
        /**
         * 已预收金额=已预收金额+结算单金额 ，已收金额=已收金额+结算单金额
         */
        for (TrackData node : nodes) {
            // Re-read on each node, so several nodes add up on the same header.
            BigDecimal prereceiptallamount = bill.getBigDecimal("prereceiptallamount");
            BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            //获取合同判断是否调用结算组织维度金额分摊
            Tuple<Boolean, Long> settleOrgTuple = getSettleOrgId(bill, node);
            Long settleOrg = settleOrgTuple.item2;
            boolean matchEntry = settleOrgTuple.item1;
            Long settleOrgID = (Long) leafData.get("settleOrgID");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            String accessType = (String) leafData.get("accessType");
            String billNo = bill.getString("billno");
            if (settleAmount == null) {
                //不回写
                continue;
            }

            // `&&` binds tighter than `||`, so this reads as REC, or both orgs non-null and equal.
            // Example: AR with leaf org 10 and contract org 10 writes; with contract org null, it
            // writes nothing.
            if ("REC".equals(accessType)
                    || settleOrgID != null && settleOrg != null && settleOrgID.compareTo(settleOrg) == 0) {
                //回写
                BigDecimal newPreReceiptAllAmount = prereceiptallamount.add(settleAmount);
                bill.set("prereceiptallamount", newPreReceiptAllAmount);
                trackLog.info("prereceiptallamount:{ billno:" + billNo + ",oldValue:" + prereceiptallamount.toPlainString() + ",newValue:" + newPreReceiptAllAmount.toPlainString() + "}");


                BigDecimal newPaidAllAmount = receiptallamount.add(settleAmount);
                bill.set("receiptallamount", newPaidAllAmount);
                trackLog.info("receiptallamount:{ billno:" + billNo + ",oldValue:" + receiptallamount.toPlainString() + ",newValue:" + newPaidAllAmount.toPlainString() + "}");

                String scene = (String) leafData.get("scene");
                // The id is read by field name here, unlike the sibling service, which uses the
                // primary key.
                Long billId = bill.getLong("id");
                writeBackFlowService
                        .setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("prereceiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgID)
                        .build(scene);

                writeBackFlowService
                        .setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("receiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgID)
                        .build(scene);

                //结算维度金额分摊
                Long entryId = node.getCurEntryId();
                // Header totals are already written, so only allocation is skipped when there is
                // no entry id.
                if (entryId == null || entryId==0L) {
                    continue;
                }
                // A matched material row allocates against the material entry. Otherwise
                // allocation goes against the payment entry, including when the org came from the
                // first row.
                if (matchEntry) {
                    fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, entryId, true, false);

                } else {
                    fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, entryId, true, false);
                }
            }
        }
    }

    /**
     * Finds the contract's settlement org for the node. If the entry id is a material row, it
     * returns that row's org with true. If not, and the relation is neither recsettle nor
     * arpaysettle, it returns the first row's org with false. Otherwise, or with no material rows,
     * it returns null with false.
     */
    private Tuple<Boolean, Long> getSettleOrgId(DynamicObject contract, TrackData node) {
        Long settleOrg = null;
        boolean matchEntry = false;
        Long entryId = node.getCurEntryId();
        Map<String, Object> leafData = (Map<String, Object>) node.getData();
        //合同物料明细
        DynamicObjectCollection billentry = contract.getDynamicObjectCollection("billentry");
        if (billentry.size() > 0) {
            // `Collectors.toMap` throws `IllegalStateException` if two material rows share a
            // primary key.
            Map<Object, DynamicObject> entryMap = billentry.stream().collect(Collectors.toMap(
                    DataEntityBase::getPkValue, v -> v));
            String settleRelation = (String) leafData.get("settleRelation");
            DynamicObject entry = entryMap.get(entryId);
            if (entry != null) {
                //匹配到分录 取合同的结算组织
                settleOrg = entry.getLong("entrysettleorg.id");
                matchEntry = true;
            } else if (!"recsettle".equals(settleRelation) && !"arpaysettle".equals(settleRelation)) {
                //非关联收款(预收)合同的合同 取合同第一行的结算组织
                settleOrg = billentry.get(0).getLong("entrysettleorg.id");
            }
        }
        return new Tuple<>(matchEntry, settleOrg);
    }

}
