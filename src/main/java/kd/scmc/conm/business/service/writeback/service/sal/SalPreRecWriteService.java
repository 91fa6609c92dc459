/*
 * Checks whether a settlement record changes a conm_salcontract bill's receiptallamount and
 * prereceiptallamount, and if so adds the record's amount to them. match reads the access type,
 * settlement relation, business type, main bill entities and ids from the map. When one of four
 * rules fits, it writes that rule's scene code into the map and returns true. update then goes
 * through the tracked nodes and adds each amount to the two header totals. When a node names a
 * payentry row, update also adds the amount to that row's joinpayamount and paidamount, and it
 * reports every change to the flow service under the node's scene. needUpdateTax allows a tax
 * update only for the salPreRecRec scene.
 */
package kd.scmc.conm.business.service.writeback.service.sal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

@SuppressWarnings("all")
public class SalPreRecWriteService extends AbstractSalWriteService {
	
	/**
	 * Used only by needUpdateTax; the amount traces in update go to the inherited trackLog.
	 */
	private static final Log log = LogFactory.getLog("SalPreRecWriteService");
	
    /**
     * Each of the four rules has its own access type or settlement relation, so at most one can
     * fit. All four need bizType "101" and a nonzero main bill id. The scene is written into the
     * caller's map, and update and needUpdateTax later read a scene key from node data.
     */
    @Override
    public boolean match(Map<String, Object> data) {
        String settleRelation = (String) data.get("settleRelation");
        String bizType = (String) data.get("bizType");
        Long recMainBillID = (Long) data.get("recMainBillID");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        Long arMainBillID = (Long) data.get("arMainBillID");
        String arMainBillEntity = (String) data.get("arMainBillEntity");
        // A missing confirmLogo becomes FALSE, so the REC rule can unbox it with no null check.
        Boolean confirmLogo = data.get("confirmLogo") != null ? (Boolean) data.get("confirmLogo") : Boolean.FALSE;
        String accessType = (String) data.get("accessType");

        // For example, accessType "AR", settleRelation "recpaysettle", bizType "101",
        // recMainBillEntity "conm_salcontract" and recMainBillID 88 give scene salPreRecAr0.
        if ("AR".equals(accessType) && "recpaysettle".equals(settleRelation)
                && "101".equals(bizType)
                && "conm_salcontract".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0) {
            // 预收回冲=》合同应收预收款更新
            data.put("scene", "salPreRecAr0");
            return true;
        }
        // Unlike the other rules, this one keys on the AR-side main bill and needs the
        // receipt-side id to be null or zero.
        if ("AR".equals(accessType) && "recself".equals(settleRelation)
                && "101".equals(bizType)
                && "conm_salcontract".equals(arMainBillEntity)
                && arMainBillID != null && arMainBillID != 0
                && (recMainBillID == null || recMainBillID == 0)) {
            // 初始化入账=》合同应收预收款更新(预收)
            data.put("scene", "salPreRecAr1");
            return true;
        }
        if ("AR".equals(accessType) && "recclearing".equals(settleRelation)
                && "101".equals(bizType)
                && "conm_salcontract".equals(recMainBillEntity)
                && recMainBillID != null && recMainBillID != 0) {
            // 预收转销
            data.put("scene", "salPreRecAr2");
            return true;
        }
        // The only rule for receipt bills; it ignores settleRelation but needs confirmLogo to be
        // true.
        if ("REC".equals(accessType)
                && "101".equals(bizType) && "conm_salcontract".equals(recMainBillEntity) && confirmLogo
                && recMainBillID != null && recMainBillID != 0) {
            // 收款单=》合同应收预收款更新(预收)
            data.put("scene", "salPreRecRec");
            return true;
        }
        return false;
    }

    
    /**
     * AR nodes apply only when their settleOrgID equals the org in play, while REC nodes skip the
     * org check, and nodes with a null amount change nothing. A node whose curEntryId is a
     * payentry key updates both the header and that row. Any other node updates the header only,
     * checked against the first billentry row's org.
     */
    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
    	
        Long billId = (Long) bill.getPkValue();
        String billNo = bill.getString("billno");
        DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
        // Maps payentry rows by primary key so curEntryId can find its row; Collectors.toMap
        // throws IllegalStateException if two rows share a key.
        Map<Object, DynamicObject> entryMap = payentry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        // Stays 0 when billentry is null or empty, so an AR node on the header-only path then
        // matches only if its settleOrgID is 0.
        Long firstEntrySettleOrgId = 0L;
        if (billentry != null && billentry.size() > 0) {
            DynamicObject firstEntry = billentry.get(0);
            firstEntrySettleOrgId = firstEntry.getLong("entrysettleorg.id");
        }

        for (TrackData node : nodes) {

            // Read again on every pass so sums from earlier nodes carry forward: totals 1000 and
            // 400 with node amounts 100 then 50 end at 1150 and 550.
            BigDecimal receiptallamount = bill.getBigDecimal("receiptallamount");
            BigDecimal prereceiptallamount = bill.getBigDecimal("prereceiptallamount");
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            String accessType = (String) leafData.get("accessType");
            String scene = (String) leafData.get("scene");

            DynamicObject entry = entryMap.get(curEntryId);
            if (curEntryId == null || curEntryId == 0 || entry == null) {
                // 无收款分录时按首行分录的结算组织更新表头金额
                if (firstEntrySettleOrgId != null) {
                    Long arSettleOrgID = (Long) leafData.get("settleOrgID");
                    BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
                    if (settleAmount != null) {
                        // 收款单反写时不判断组织
                        if("REC".equals(accessType) || arSettleOrgID.compareTo(firstEntrySettleOrgId) == 0){
                            BigDecimal newReceiptAllAmount = receiptallamount.add(settleAmount);
                            bill.set("receiptallamount", newReceiptAllAmount);
                            trackLog.info("receiptallamount:{ billno:"
                                    + billNo + ",oldValue:" + receiptallamount.toPlainString() + ",newValue:"
                                    + newReceiptAllAmount.toPlainString() + "}");
                            
                            BigDecimal newPreCeiptAllAmount = prereceiptallamount.add(settleAmount);
                            bill.set("prereceiptallamount", newPreCeiptAllAmount);
                            trackLog.info("prereceiptallamount:{ billno:"
                                    + billNo + ",oldValue:" + prereceiptallamount.toPlainString() + ",newValue:"
                                    + newPreCeiptAllAmount.toPlainString() + "}");
                            
                            // Two flow records follow, one for each header field, each with the
                            // added amount, the first-row org and the scene.
                            writeBackFlowService.setBillSign("conm_salcontract")
                                    .setBillid(billId)
                                    .setBillNumber(billNo)
                                    .setField("receiptallamount")
                                    .setFlow(settleAmount)
                                    .setSettleOrgId(firstEntrySettleOrgId)
                                    .build(scene);

                            writeBackFlowService.setBillSign("conm_salcontract")
                                    .setBillid(billId)
                                    .setBillNumber(billNo)
                                    .setField("prereceiptallamount")
                                    .setFlow(settleAmount)
                                    .setSettleOrgId(firstEntrySettleOrgId)
                                    .build(scene);

                            // Reached only when curEntryId is nonzero but not a payentry key. The
                            // id is then passed as a BILL_ENTRY key with flags true,false, where
                            // the row path uses PAY_ENTRY with true,true.
                            if (curEntryId != null && curEntryId != 0) {
                                fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, true, false);
                            }
                        } 
                    }
                }
                continue;
            }

            // On the payentry path the org compared and recorded is the row's recentrysettleorg,
            // not billentry's entrysettleorg.
            Long settleOrgId = entry.getLong("recentrysettleorg.id");
            if (settleOrgId != null) {

                Long arSettleOrgID = (Long) leafData.get("settleOrgID");
                BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
                BigDecimal joinpayamount = entry.getBigDecimal("joinpayamount");
                BigDecimal paidamount = entry.getBigDecimal("paidamount");
                // 收款单反写时不判断组织
                if (settleAmount == null || (!"REC".equals(accessType) && arSettleOrgID.compareTo(settleOrgId) != 0)) {
                    continue;
                }

                
                fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, curEntryId, true, true);
                
                // Worked example: header totals 1000 and 400, row joinpayamount 0 and paidamount
                // 100, node amount 250 give header 1250 and 650 and row values 250 and 350.
                BigDecimal newReceiptAllAmount = receiptallamount.add(settleAmount);
                bill.set("receiptallamount", newReceiptAllAmount);
                trackLog.info("receiptallamount:{ billno:"
                        + billNo + ",oldValue:" + receiptallamount.toPlainString() + ",newValue:"
                        +  newReceiptAllAmount.toPlainString() + "}");
                
                BigDecimal newPreCeiptAllAmount = prereceiptallamount.add(settleAmount);
                bill.set("prereceiptallamount", newPreCeiptAllAmount);
                trackLog.info("prereceiptallamount:{ billno:"
                        + billNo + ",oldValue:" + prereceiptallamount.toPlainString() + ",newValue:"
                        + newPreCeiptAllAmount .toPlainString() + "}");
                
                BigDecimal newJoinPayAmount = joinpayamount.add(settleAmount);
                entry.set("joinpayamount", newJoinPayAmount);
                trackLog.info("joinpayamount:{ billno:"
                        + billNo + ",seq:" + entry.getString("seq")
                        + ", oldValue:" + joinpayamount.toPlainString() +
                        ",newValue:" + newJoinPayAmount.toPlainString() + "}");
                BigDecimal newPaidAmount = paidamount.add(settleAmount);
                entry.set("paidamount",newPaidAmount );
                trackLog.info("paidamount:{ billno:"
                        + billNo + ",seq:" + entry.getString("seq") + ", oldValue:"
                        + paidamount.toPlainString() + ",newValue:" +
                        newPaidAmount.toPlainString() + "} ");
                
                // Four flow records follow: two for header fields, then two for payentry fields
                // that also carry the entry sign and row id. All four use the row's settle org.
                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("receiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);

                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setField("prereceiptallamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);

                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setEntrySign("payentry")
                        .setBillEntryId(curEntryId)
                        .setField("joinpayamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);

                writeBackFlowService.setBillSign("conm_salcontract")
                        .setBillid(billId)
                        .setBillNumber(billNo)
                        .setEntrySign("payentry")
                        .setBillEntryId(curEntryId)
                        .setField("paidamount")
                        .setFlow(settleAmount)
                        .setSettleOrgId(settleOrgId)
                        .build(scene);
            }
        }
    }


	/**
	 * Returns false at once for every scene except salPreRecRec. For that scene it repeats
	 * update's header-path test against the first billentry row's org. It returns true when the
	 * amount is present and the node is REC or the orgs match; otherwise it defers to the
	 * superclass.
	 */
	@Override
	protected boolean needUpdateTax(DynamicObject bill, TrackData node, Map<String, Object> leafData,String scene) {
		// 仅收款单场景计算税金
		if (!"salPreRecRec".equals(scene)) {
			log.info("SalPreRecWriteService scene direct back");
			return false;
		}
		
		DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        Long firstEntrySettleOrgId = 0L;
        if (billentry != null && billentry.size() > 0) {
            DynamicObject firstEntry = billentry.get(0);
            firstEntrySettleOrgId = firstEntry.getLong("entrysettleorg.id");
        }
        //反写真实已预收款使用结算组织 = AR结算组织
        if (firstEntrySettleOrgId != null) {
        	Long arSettleOrgID = (Long) leafData.get("settleOrgID");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            String accessType = (String) leafData.get("accessType");
            if (settleAmount != null) {
            	// 收款单反写时不判断组织
            	if("REC".equals(accessType) || arSettleOrgID.compareTo(firstEntrySettleOrgId) == 0){
                   return true;
            	}    
            }
        }
		// Reached only for salPreRecRec when the amount is null or an AR node's org differs from
		// the first row's.
		log.info("SalPreRecWriteService direct back"); 
		return super.needUpdateTax(bill, node, leafData, scene);
	}
    
    
}
