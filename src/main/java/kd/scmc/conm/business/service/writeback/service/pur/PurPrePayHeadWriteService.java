/*
 * Sorts AP settlement, pay-self and direct AP or PAY tracking data into six purPrePayHead scenes
 * by writing a "scene" key into the data map, and adds each counted node's amount to the purchase
 * contract's header prepaid total and header paid total. update reads the scene back from each
 * node's data to tag the flow records it builds. A node counts if any of these holds: it has PAY
 * access, it passes directWb, or its settlement org equals the one getSettleOrgId resolves from
 * the contract's billentry rows. The totals are read from the bill again on each iteration, so
 * several nodes add up in turn.
 */
package kd.scmc.conm.business.service.writeback.service.pur;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

/**
 * 回写采购合同：表头已付金额与预付金额
 */
public class PurPrePayHeadWriteService extends AbstractPurWriteService {

	/**
	 * Conditions are tested in order and the first hit wins, so the scene numbers do not overlap
	 * for one data map.
	 */
	@Override
	public boolean match(Map<String, Object> data) {

		String settleRelation = (String) data.get("settleRelation");
		String bizType = (String) data.get("bizType");
		Long payMainBillID = (Long) data.get("payMainBillID");
		String payMainBillEntity = (String) data.get("payMainBillEntity");
		String srcBillEntity = (String) data.get("srcBillEntity");
		String mainBillEntity = (String) data.get("mainBillEntity");
		String accessType = (String) data.get("accessType");

		// A payMainBillID of null or 0 both mean no payment main bill is linked.
		if ("AP".equals(accessType) && "appaysettle".equals(settleRelation) && "202".equals(bizType)
				&& (payMainBillID == null || payMainBillID == 0) && ("conm_purcontract".equals(mainBillEntity)
						|| "pm_purorderbill".equals(mainBillEntity))) {
			data.put("scene", "purPrePayHead0");
			return true;
		}

		if ("AP".equals(accessType) && "aprecsettle".equals(settleRelation) && "103".equals(bizType)
				&& ("conm_purcontract".equals(mainBillEntity) || "pm_purorderbill".equals(mainBillEntity))) {
			data.put("scene", "purPrePayHead1");
			return true;
		}

		if ("AP".equals(accessType) && "payrecsettle".equals(settleRelation) && "202".equals(bizType)
				&& "pm_purorderbill".equals(payMainBillEntity)) {
			data.put("scene", "purPrePayHead2");
			return true;
		}

		if ("AP".equals(accessType) && "payself".equals(settleRelation) && "202".equals(bizType)
				&& "pm_purorderbill".equals(payMainBillEntity)) {
			data.put("scene", "purPrePayHead3");
			return true;
		}

		// This is the same test as directWb, so nodes of this scene skip the settlement org check
		// in update.
		if ("AP".equals(accessType) && StringUtils.isEmpty(settleRelation)
				&& ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
				&& "pm_purorderbill".equals(mainBillEntity)

		) {
			data.put("scene", "purPrePayHead4");
			return true;
		}

		// Same source and main bill rule as the scene above, but for PAY access; in update PAY
		// nodes skip the org check as well.
		if ("PAY".equals(accessType) && StringUtils.isEmpty(settleRelation)
				&& ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
				&& "pm_purorderbill".equals(mainBillEntity)) {
			data.put("scene", "purPrePayHead5");
			return true;

		}

		// On no match the map gets no "scene" key.
		return false;
	}

	@Override
	public void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService) {
		String billNo = bill.getString("billno");
		for (TrackData node : nodes) {
			// Read inside the loop so each node adds onto the value the previous node set; e.g.
			// 100 plus amounts 20 and 30 gives 150.
			BigDecimal paidpreallamount = bill.getBigDecimal("paidpreallamount");
			BigDecimal paidallamount = bill.getBigDecimal("paidallamount");
			Map<String, Object> leafData = (Map<String, Object>) node.getData();
			// item1 is true only when the node's current entry id is a billentry row; item2 may be
			// null.
			Tuple<Boolean, Long> settleOrgTuple = getSettleOrgId(bill, node);
			Long settleOrg = settleOrgTuple.item2;
			boolean matchEntry = settleOrgTuple.item1;
			Long settleOrgID = (Long) leafData.get("settleOrgID");

			BigDecimal settleAmount = (BigDecimal) leafData.get("amount");
			String accessType = (String) leafData.get("accessType");
			// A node with no amount changes nothing and writes no flow record.
			if (settleAmount == null) {
				continue;
			}

			// Example: an AP settlement node with settleOrgID 100 is counted only when the
			// resolved contract org is also 100.
			if (!("PAY".equals(accessType) || directWb(leafData)
					|| (settleOrgID != null && settleOrg != null && settleOrgID.compareTo(settleOrg) == 0))) {
				continue;

			}

			BigDecimal newPaidPreAllAmount = paidpreallamount.add(settleAmount);
			bill.set("paidpreallamount", newPaidPreAllAmount);
			trackLog.info("paidpreallamount:{ billno:" + billNo + "," + "oldValue:" + paidpreallamount.toPlainString()
					+ "," + "newValue:" + newPaidPreAllAmount.toPlainString() + "}");

			BigDecimal newPaidAllAmount = paidallamount.add(settleAmount);
			bill.set("paidallamount", newPaidAllAmount);
			trackLog.info("paidallamount:{ billno:" + billNo + "," + "oldValue:" + paidallamount.toPlainString() + ","
					+ "newValue:" + newPaidAllAmount.toPlainString() + "}");
			String scene = (String) leafData.get("scene");
			Long billId = bill.getLong("id");
			Long entryId = node.getCurEntryId();

			// Allocation parameters point at a billentry row when getSettleOrgId found it there,
			// otherwise at a payment row with that id.
			if (entryId != null && entryId != 0) {
				if (matchEntry) {

					fillDimAllocateParams(leafData, WriteBackEntryKey.BILL_ENTRY, entryId, true, false);
				} else {
					fillDimAllocateParams(leafData, WriteBackEntryKey.PAY_ENTRY, entryId, true, false);
				}

			}
			// One flow record per header field, both with the same amount, settlement org and
			// scene.
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setField("paidpreallamount").setFlow(settleAmount).setSettleOrgId(settleOrgID).build(scene);
			writeBackFlowService.setBillSign("conm_purcontract").setBillid(billId).setBillNumber(billNo)
					.setField("paidallamount").setFlow(settleAmount).setSettleOrgId(settleOrgID).build(scene);

		}
	}

	/**
	 * Looks the node's entry id up among billentry rows by primary key. If it is missing and the
	 * relation is payrecsettle or payself, the first row's org is used and matchEntry stays false.
	 * With no rows, or any other relation, the org is null, and update then counts the node only
	 * under PAY access or directWb.
	 */
	private Tuple<Boolean, Long> getSettleOrgId(DynamicObject contract, TrackData node) {
		Long settleOrg = null;
		boolean matchEntry = false;
		Long entryId = node.getCurEntryId();
		Map<String, Object> leafData = (Map<String, Object>) node.getData();
		DynamicObjectCollection billentry = contract.getDynamicObjectCollection("billentry");
		if (billentry.size() > 0) {
			Map<Object, DynamicObject> entryMap = billentry.stream()
					.collect(Collectors.toMap(DynamicObject::getPkValue, v -> v));
			String settleRelation = (String) leafData.get("settleRelation");
			DynamicObject entry = entryMap.get(entryId);
			if (entry != null) {
				matchEntry = true;
				settleOrg = entry.getLong("entrysettleorg.id");

			} else if ("payrecsettle".equals(settleRelation) || "payself".equals(settleRelation)) {
				settleOrg = billentry.get(0).getLong("entrysettleorg.id");
			}
		}
		return new Tuple<Boolean, Long>(matchEntry, settleOrg);
	}

	/**
	 * True only for AP access with no settle relation, a contract or purchase order as source, and
	 * a purchase order as main bill.
	 */
	public boolean directWb(Map<String, Object> data) {
		String settleRelation = (String) data.get("settleRelation");

		String srcBillEntity = (String) data.get("srcBillEntity");
		String mainBillEntity = (String) data.get("mainBillEntity");
		String accessType = (String) data.get("accessType");

		return "AP".equals(accessType) && StringUtils.isEmpty(settleRelation)
				&& ("conm_purcontract".equals(srcBillEntity) || "pm_purorderbill".equals(srcBillEntity))
				&& "pm_purorderbill".equals(mainBillEntity);

	}
}
