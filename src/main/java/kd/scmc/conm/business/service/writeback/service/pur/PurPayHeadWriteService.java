/*
 * Writes settlement amounts back into a purchase contract's header paid-all amount. match accepts
 * only AP data with one of six settlement relations and labels it with a scene. For each tracked
 * node, update then adds the node's amount to paidallamount, records the dimension parameters on
 * the node's data and logs one header-level flow. PAY nodes are added unconditionally, while other
 * nodes count only when they point at a billentry row whose settlement org equals the node's.
 */
package kd.scmc.conm.business.service.writeback.service.pur;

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

public class PurPayHeadWriteService extends AbstractPurWriteService {

    @Override
    public boolean match(Map<String, Object> data) {
        String settleRelation = (String) data.get("settleRelation");
        String bizType = (String) data.get("bizType");
        String accessType = (String) data.get("accessType");

        if ("AP".equals(accessType) && "appaysettle".equals(settleRelation) && !"202".equals(bizType)) {
            data.put("scene", "purPayHeadAp0");
            return true;
        }
        if ("AP".equals(accessType) && "aprecsettle".equals(settleRelation) && !"103".equals(bizType)) {
            data.put("scene", "purPayHeadAp1");
            return true;
        }
        if ("AP".equals(accessType) && "aparsettle".equals(settleRelation)) {
            data.put("scene", "purPayHeadAp2");
            return true;
        }
        if ("AP".equals(accessType) && "arapsettle".equals(settleRelation)) {
            data.put("scene", "purPayHeadAp3");
            return true;
        }
        if ("AP".equals(accessType) && "paytrans".equals(settleRelation)) {
            data.put("scene", "purPayHeadAp4");
            return true;
        }
        if ("AP".equals(accessType) && "liqsettle".equals(settleRelation)) {
            data.put("scene", "purPayHeadAp5");
            return true;
        }
        return false;
    }

    @Override
    public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
        String billNo = bill.getString("billno");
        Long billId = (Long) bill.getPkValue();
        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
        // Rows are keyed by primary key so they can be looked up by the node's entry id; toMap
        // throws if two rows share a key.
        Map<Object, DynamicObject> entryMap = billentry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));

        for (TrackData node : nodes) {
            Long curEntryId = node.getCurEntryId();
            Map<String, Object> leafData = (Map<String, Object>) node.getData();
            Long arSettleOrgID = (Long) leafData.get("settleOrgID");
            BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
            String accessType = (String) leafData.get("accessType");
            String scene = (String) leafData.get("scene");
            // Read fresh inside the loop so each node adds to the total left by the previous one:
            // 100 plus 30 gives 130, then a node of 20 gives 150.
            BigDecimal paidallamount = bill.getBigDecimal("paidallamount");

            // 已付金额
            if (settleAmount != null) {
                BigDecimal amount = paidallamount.add(settleAmount);
                if ("PAY".equals(accessType)) {
                    bill.set("paidallamount", amount);
                    // Zero and null both mean there is no entry to tie the dimension parameters
                    // to; the header amount is still updated.
                    if (curEntryId != null && curEntryId != 0) {
                        this.fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, false, false);
                    }
                    // Entry sign and entry id stay at build's defaults, so the flow is recorded at
                    // header level; the scene is fixed here rather than taken from leafData.
                    writeBackFlowService.setBillSign("conm_purcontract")
                            .setBillid(billId)
                            .setBillNumber(billNo)
                            .setField("paidallamount")
                            .setFlow(settleAmount)
                            .setSettleOrgId(arSettleOrgID)
                            .build("purPayHeadPay");
                    trackLog.info("paidallamount:{ billno:" + billNo + " ,oldValue:" + paidallamount.toPlainString() + ",newValue:"
                        + amount.toPlainString() + "}");
                } else {
                    // Non-PAY nodes need a matching billentry row; an id that finds no row, or a
                    // row in another settlement org, leaves the bill and the flows untouched.
                    if (curEntryId != null && curEntryId != 0) {
                        DynamicObject entry = entryMap.get(curEntryId);
                        if (entry != null) {
                            // The flow below uses this org, which equals the node's org once the
                            // comparison passes.
                            Long settleOrgId = entry.getLong("entrysettleorg.id");
                            if (arSettleOrgID.compareTo(settleOrgId) == 0) {
                                this.fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, false, false);
                                bill.set("paidallamount", amount);
                                writeBackFlowService.setBillSign("conm_purcontract")
                                        .setBillid(billId)
                                        .setBillNumber(billNo)
                                        .setField("paidallamount")
                                        .setFlow(settleAmount)
                                        .setSettleOrgId(settleOrgId)
                                        .build(scene);
                                trackLog.info("paidallamount:{ billno:" + billNo + ",oldValue:" + paidallamount.toPlainString()
                                        + ",newValue:" + amount.toPlainString() + "}");
                            }
                        }
                    }
                }
            }
        }
    }
}
