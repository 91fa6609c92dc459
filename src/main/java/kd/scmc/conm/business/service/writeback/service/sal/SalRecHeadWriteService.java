/*
 * Checks whether a settlement record raises a bill's received total and adds the record's amount
 * to the header receiptallamount. match tests access type, settlement relation, business type,
 * main bill entities, ids and confirmLogo against a chain of rules. It writes the scene code of
 * the first rule that fits into the map and returns true. update adds each tracked node's amount
 * to receiptallamount directly for receipt-bill nodes. For AR nodes it adds the amount only when
 * the node's billentry row has the same settle org. Each addition is reported to the flow service.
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
 * @desc 表头已收款处理
 **/
@SuppressWarnings("all")
public class SalRecHeadWriteService extends AbstractSalWriteService {

    /**
     * Rules are checked from the top and the first one that fits wins. The recsettle relation
     * appears twice: confirmLogo false with an AR-side sm_salorder or conm_salcontract bill gives
     * salRecHeadAr0, while confirmLogo true with a receipt-side ar_finarbill reaches
     * salRecHeadAr10. Most rules exclude bizType "101"; the arpaysettle rule excludes "204"
     * instead, and the five-relation rule checks no business type.
     */
    @Override
    public boolean match(Map<String, Object> data) {

        String settleRelation = (String) data.get("settleRelation");
        String arMainBillEntity = (String) data.get("arMainBillEntity");
        Long arMainBillID = (Long) data.get("arMainBillID");
        String bizType = (String) data.get("bizType");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        // A missing confirmLogo counts as false, which is what the first rule needs.
        boolean confirmLogo = data.get("confirmLogo") != null ? (boolean) data.get("confirmLogo") : false;
        Long recMainBillID = (Long) data.get("recMainBillID");
        String accessType = (String) data.get("accessType");
        if ("AR".equals(accessType) && "recsettle".equals(settleRelation)
                && !"101".equals(bizType)
                && ("sm_salorder".equals(arMainBillEntity) || "conm_salcontract".equals(arMainBillEntity)) // 销售订单表头已收款=》合同收款确认/销售订单收款
                && arMainBillID != null && arMainBillID != 0
                && !confirmLogo) {
            data.put("scene", "salRecHeadAr0");
            return true;
        }
        if ("AR".equals(accessType) && "arpaysettle".equals(settleRelation)
                && !"204".equals(bizType)
                && ("conm_salcontract".equals(arMainBillEntity) || "sm_salorder".equals(arMainBillEntity))  // 销售订单表头已收款=》合同应收预收款更新
                && arMainBillID != null && arMainBillID != 0) {
            data.put("scene", "salRecHeadAr1");
            return true;
        }
        if ("AR".equals(accessType) && ("aparsettle".equals(settleRelation) || "arapsettle".equals(settleRelation) || "artransfer".equals(settleRelation) || "arliqsettle".equals(settleRelation) || "baddebtloss".equals(settleRelation))
                && ("conm_salcontract".equals(arMainBillEntity) || "sm_salorder".equals(arMainBillEntity)) // 应收预收核销=》合同已收款更新
                && arMainBillID != null && arMainBillID != 0) {

            // The outer test lets in only five relations, so the default branch is reached only
            // for baddebtloss; for example, artransfer gives salRecHeadAr4.
            String scene = "";
            switch (settleRelation) {
                case "aparsettle":
                    scene = "salRecHeadAr2";
                    break;
                case "arapsettle":
                    scene = "salRecHeadAr3";
                    break;
                case "artransfer":
                    scene = "salRecHeadAr4";
                    break;
                case "arliqsettle":
                    scene = "salRecHeadAr5";
                    break;
                default:
                    scene = "salRecHeadAr6";
                    break;
            }
            data.put("scene", scene);
            return true;
        }
        if ("AR".equals(accessType)
                && "recpaysettle".equals(settleRelation)  && !"101".equals(bizType)
                && "sm_salorder".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0
                && confirmLogo) {
            // 销售退款单已收款=》收款确认
            data.put("scene", "salRecHeadAr7");
            return true;
        }
        if ("AR".equals(accessType)
                && "recself".equals(settleRelation) && !"101".equals(bizType)
                && "sm_salorder".equals(arMainBillEntity)
                && arMainBillID != null && arMainBillID != 0 && confirmLogo
                && (recMainBillID == null || recMainBillID == 0)) {
            // 初始化入账=》销售订单收款
            data.put("scene", "salRecHeadAr8");
            return true;
        }
        if ("AR".equals(accessType)
             && "recclearing".equals(settleRelation) && !"101".equals(bizType)
                && "sm_salorder".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0 && confirmLogo) {
            // 预收冲应收=》收款确认
            data.put("scene", "salRecHeadAr9");
            return true;
        }
        
        // Receipt-side rule for an ar_finarbill main bill under recsettle; it needs confirmLogo
        // true, the opposite of the first rule.
        if ("AR".equals(accessType)
                && "recsettle".equals(settleRelation) && !"101".equals(bizType)
                && "ar_finarbill".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0 && confirmLogo){
        	
            data.put("scene", "salRecHeadAr10");
            return true;
        }
        
        // Receipt bills match only when their main bill is sm_salorder; no settleRelation is
        // checked.
        if ("REC".equals(accessType) && !"101".equals(bizType)
                && "sm_salorder".equals(recMainBillEntity)
                && confirmLogo && recMainBillID != null && recMainBillID != 0) {
            // 收款单=》销售订单/合同收款
            data.put("scene", "salRecHeadRec");
            return true;
        }
        return false;
    }
    


    /**
     * Only the header field receiptallamount changes, and nodes with a null amount are skipped.
     * REC nodes always apply and record the node's own settle org. AR nodes need a nonzero
     * curEntryId that names a billentry row whose entrysettleorg equals the node's settleOrgID.
     */
    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {

        String billNo = bill.getString("billno");
        Long billId = (Long) bill.getPkValue();
        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        // Maps rows by primary key; here the lookup is on billentry, not payentry as in the
        // advance-receipt service.
        Map<Object, DynamicObject> entryMap = billentry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

        for (TrackData node : nodes) {
            // Read again on every pass so additions build up: 500 with nodes of 120 and 30 ends at
            // 650.
            BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            Long arSettleOrgID = (Long) leafData.get("settleOrgID");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            String accessType = (String) leafData.get("accessType");
            if (settleAmount == null) {
                continue;
            }

            String scene = (String) leafData.get("scene");
            BigDecimal amount = receiptallamount.add(settleAmount);
            // The REC path never uses the row map, so an unknown entry id still updates the
            // header; fillDimAllocateParams runs only for a nonzero id.
            if ("REC".equals(accessType)) {
                bill.set("receiptallamount", amount);
                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("receiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(arSettleOrgID)
                        .build(scene);
                
                if (!(curEntryId == null || curEntryId == 0)) {
                	fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, false, false);
                }

                
                trackLog.info("receiptallamount:{ billno:"
                        + billNo + " ,oldValue:" + receiptallamount.toPlainString()
                        + ",newValue:" +amount.toPlainString() + "}");
                continue;
            }

            // AR nodes with no entry id, or with an id not found in billentry, are dropped with no
            // update.
            if (curEntryId == null || curEntryId == 0) {
                continue;
            }
            DynamicObject entry = entryMap.get(curEntryId);
            if (entry == null) {
                continue;
            }
            Long settleOrgId = entry.getLong("entrysettleorg.id");
            // For example, a node settleOrgID of 5 against a row org of 5 adds the amount, while a
            // row org of 6 leaves the bill unchanged. The flow record uses the node's org, which
            // equals the row's here.
            if (settleAmount != null && arSettleOrgID.compareTo(settleOrgId) == 0) {
            	fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, false, false);
                bill.set("receiptallamount", amount);
                trackLog.info("receiptallamount:{ billno:"
                        + billNo + ",oldValue:" + receiptallamount.toPlainString()
                        + ",newValue:" + amount.toPlainString()+ "}");
                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("receiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(arSettleOrgID)
                        .build(scene);
            }
        }
    }


	
}
