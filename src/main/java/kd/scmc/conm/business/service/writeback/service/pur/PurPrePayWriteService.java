/*
 * Sorts AP settlement and pay-self data whose payment main bill is a purchase contract into three
 * purPrePayAp scenes, and adds each counted node's amount to the contract's header paid and
 * prepaid totals. When the node's current entry id is a payentry row, that row's joinpayamount and
 * paidamount grow by the same amount and two more flow records are written. The settlement org
 * compared with each AP node is always the first billentry row's org. Header values are re-read
 * for each node so amounts add up in turn.
 */
package kd.scmc.conm.business.service.writeback.service.pur;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

/**
 * 回写采购合同：表头及付款计划分录的已付金额与预付金额
 */
public class PurPrePayWriteService extends AbstractPurWriteService {

	@Override
	public boolean match(Map<String, Object> data) {
		String settleRelation = (String) data.get("settleRelation");
		String payBillStatus = (String) data.get("payBillStatus");
		String payMainBillEntity = (String) data.get("payMainBillEntity");
		String bizType = (String) data.get("bizType");
		String srcBillEntity = (String) data.get("srcBillEntity");
		String accessType = (String) data.get("accessType");

		if ("AP".equals(accessType) && "payrecsettle".equals(settleRelation) && "202".equals(bizType)
				&& ("F".equals(payBillStatus) != true && "I".equals(payBillStatus) != true)
				&& "conm_purcontract".equals(payMainBillEntity)) {
			data.put("scene", "purPrePayAp0");
			return true;
		}

		if ("AP".equals(accessType) && "payrecsettle".equals(settleRelation) && "202".equals(bizType)
				&& ("F".equals(payBillStatus) == true || "I".equals(payBillStatus) == true)
				&& "conm_purcontract".equals(payMainBillEntity) && "conm_purcontract".equals(srcBillEntity)) {
			data.put("scene", "purPrePayAp1");
			return true;
		}

		// Pay-self data matches regardless of payBillStatus or source bill.
		if ("AP".equals(accessType) && "payself".equals(settleRelation) && "202".equals(bizType)
				&& "conm_purcontract".equals(payMainBillEntity)) {
			data.put("scene", "purPrePayAp2");
			return true;
		}

		// Example: payrecsettle with status "F" and a purchase order as source fails all three
		// tests and gets no scene.
		return false;
	}

	@Override
	public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
		Long supplier = bill.getLong("supplier.id");
		Long billId = (Long) bill.getPkValue();
		String billNo = bill.getString("billno");
		DynamicObjectCollection payentry = bill.getDynamicObjectCollection("payentry");
		// Payment-plan rows are indexed once by primary key; setting fields on a mapped row
		// changes that row in the bill.
		Map<Object, DynamicObject> entryMap = payentry.stream()
				.collect(Collectors.toMap(DynamicObject::getPkValue, v -> v));
		for (TrackData node : nodes) {
			BigDecimal paidallamount = bill.getBigDecimal("paidallamount");
			BigDecimal paidpreallamount = bill.getBigDecimal("paidpreallamount");
			Long curEntryId = node.getCurEntryId();
			Map<String, Object> leafData = (Map<String, Object>) node.getData();
			String accessType = (String) leafData.get("accessType");
			String scene = (String) leafData.get("scene");
			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			// Starts at 0 and is replaced by the first billentry row's org when rows exist; nodes
			// are not checked against their own row's org.
			Long settleOrgId = 0L;
			if (billentry != null && billentry.size() > 0) {
				settleOrgId = billentry.get(0).getLong("entrysettleorg.id");
			}
			DynamicObject entry = entryMap.get(curEntryId);
			// Header-only path: the node names no payment row, or names an id not found in
			// payentry.
			if (curEntryId == null || curEntryId == 0 || entry == null) {
				if (settleOrgId == null) {
					continue;
				}

				Long arSettleOrgID = (Long) leafData.get("settleOrgID");
				BigDecimal settleAmount = (BigDecimal) leafData.get("amount");

				// An AP node counts only if its settleOrgID equals the contract org; e.g. 100
				// against 200 is skipped.
				if (settleAmount == null || !("PAY".equals(accessType) || arSettleOrgID.compareTo(settleOrgId) == 0)) {
					continue;
				}

				BigDecimal newPaidAllAmount = paidallamount.add(settleAmount);
				bill.set("paidallamount", newPaidAllAmount);
				trackLog.info("paidallamount:{ billno:" + billNo + "," + "oldValue:" + paidallamount.toPlainString()
						+ "," + "newValue:" + newPaidAllAmount.toPlainString() + "}");
				BigDecimal newPaidPreAllAmount = paidpreallamount.add(settleAmount);
				bill.set("paidpreallamount", newPaidPreAllAmount);
				trackLog.info("paidpreallamount:{ billno:" + billNo + "," + "oldValue:"
						+ paidpreallamount.toPlainString() + "," + "newValue:" + newPaidPreAllAmount.toPlainString()
						+ "}");
				// A non-zero id here means the row was not in payentry, so allocation is filled
				// against a billentry row instead.
				if (curEntryId != null && curEntryId != 0) {
					fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, curEntryId, true, false);

				}
				writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
						.setField("paidallamount").setFlow(settleAmount).setSettleOrgId(settleOrgId).build(scene);
				writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
						.setField("paidpreallamount").setFlow(settleAmount).setSettleOrgId(settleOrgId).build(scene);

				// Skips the row-level update below, which needs a matched payentry row.
				continue;
			}
			if (settleOrgId == null) {
				continue;
			}
			Long arSettleOrgID = (Long) leafData.get("settleOrgID");
			BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
			BigDecimal joinpayamount = entry.getBigDecimal("joinpayamount");
			BigDecimal paidamount = entry.getBigDecimal("paidamount");
			// Every node needs an amount. For PAY access the settlement org is not checked here.
			if (settleAmount == null || (!"PAY".equals(accessType) && arSettleOrgID.compareTo(settleOrgId) != 0)) {
				continue;
			}
			// Allocation is filled before the amounts change, keyed to the matched payment row.
			fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, curEntryId, true, true);

			BigDecimal newPaidAllAmount = paidallamount.add(settleAmount);
			bill.set("paidallamount", newPaidAllAmount);
			trackLog.info("paidallamount:{ billno:" + billNo + "," + "oldValue:" + paidallamount.toPlainString() + ","
					+ "newValue:" + newPaidAllAmount.toPlainString() + "}");
			BigDecimal newPaidPreAllAmount = paidpreallamount.add(settleAmount);
			bill.set("paidpreallamount", newPaidPreAllAmount);
			trackLog.info("paidpreallamount:{ billno:" + billNo + "," + "oldValue:" + paidpreallamount.toPlainString()
					+ "," + "newValue:" + newPaidPreAllAmount.toPlainString() + "} ");
			// Row and header grow by the same amount; e.g. a row paidamount of 300 with a
			// settlement of 50 becomes 350.
			BigDecimal newJoinPayAmount = joinpayamount.add(settleAmount);
			entry.set("joinpayamount", newJoinPayAmount);
			trackLog.info("joinpayamount:{ billno:" + billNo + "," + "seq:" + entry.getString("seq") + ","
					+ " oldValue:" + joinpayamount.toPlainString() + "," + "newValue:"
					+ newJoinPayAmount.toPlainString() + "}");
			BigDecimal newPaidAmount = paidamount.add(settleAmount);
			entry.set("paidamount", newPaidAmount);
			trackLog.info("paidamount:{ billno:" + billNo + "," + "seq:" + entry.getString("seq") + ","
					+ " oldValue:" + paidamount.toPlainString() + "," + "newValue:" + newPaidAmount.toPlainString()
					+ "}");

			// Two header flow records come first, then two tagged with payentry and the row id,
			// all with the same amount and scene.
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setField("paidallamount").setFlow(settleAmount).setSettleOrgId(settleOrgId).build(scene);
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setField("paidpreallamount").setFlow(settleAmount).setSettleOrgId(settleOrgId).build(scene);
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setEntrySign("payentry").setBillEntryId(curEntryId).setField("joinpayamount").setFlow(settleAmount)
					.setSettleOrgId(settleOrgId).build(scene);
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setEntrySign("payentry").setBillEntryId(curEntryId).setField("paidamount").setFlow(settleAmount)
					.setSettleOrgId(settleOrgId).build(scene);
		}
	}

}
