/*
 * Syncs a source contract's row close status and its header close status, closer and close date
 * from the change bills raised against it. A first pass over the change bills collects three
 * things: their non-added entries keyed by source entry id, each source bill's closer taken from
 * the change bill's creator, and the source bills whose change added rows. A second pass walks
 * each source bill whose business type is quantity-controlled. It sets each matched row's status,
 * then closes or reopens the header. Source bills are changed in memory only; the method returns
 * false on null or empty input, otherwise true.
 */
package kd.scmc.conm.business.custom.ext.bizextplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.conm.business.helper.XContractHelper;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.sdk.scmc.conm.extpoint.IXContractPlugin;

public class XContractSynContractStatusImpl implements IXContractPlugin {

	private final static Log logger = LogFactory.getLog(XContractSynContractStatusImpl.class);

	/**
	 * 根据变更单同步源单的行关闭状态，以及单据的关闭状态、关闭人、关闭日期
	 */
	@Override

	public boolean activeSynContractStatus(DynamicObject[] srcBills, DynamicObject[] xBills) {
		if (srcBills == null || srcBills.length <= 0 || xBills == null || xBills.length <= 0) {
			return false;
		}

		// Keyed by the source entry id; if two change entries point at the same source row, the
		// later one wins.
		Map<Long, DynamicObject> xBillEntryMap = new HashMap<>(16);
		Map<Long, Object> srcBillIdCreatorMap = new HashMap<>(16);
		Set<Long> hasNewRowBill = new HashSet<>(16);
		for (DynamicObject xBill : xBills) {
			Long sourceBillId = xBill.getLong("sourcebillid");
			if (sourceBillId != null) {
				// Assumes every change bill has a creator; with several change bills for one
				// source, the last creator is used as closer.
				srcBillIdCreatorMap.put(sourceBillId, xBill.getDynamicObject("creator").getPkValue());
			}
			DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection("billentry");
			if (xBillEntrys != null && !xBillEntrys.isEmpty()) {
				for (DynamicObject xBillEntry : xBillEntrys) {
					Long srcBillEntryId = xBillEntry.getLong("billentrysrcid");
					String changeType = xBillEntry.getString("billentrychangetype");
					if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
						if (sourceBillId != null && !sourceBillId.equals(0L)) {
							hasNewRowBill.add(sourceBillId);
						}
					} else {
						// Added rows have no source row to match, so only modified and cancelled
						// entries go into this map.
						xBillEntryMap.put(srcBillEntryId, xBillEntry);
					}
				}
			}
		}

		// Source bills whose execution control is none of the three quantity modes are left
		// untouched.
		for (DynamicObject srcBill : srcBills) {
			DynamicObject type = srcBill.getDynamicObject("type");
			String contCtrl = type.getString("excutecontrol");
			DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");
			// 按照 合同.业务类型.业务控制（数量模式，数量+金额模式，数量+金额+价格）
			if (ExcuteControlEnum.QTY.getValue().equals(contCtrl)
					|| ExcuteControlEnum.AMOUNT_QTY.getValue().equals(contCtrl)
					|| ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(contCtrl)) {
				// Rows skipped below (no change entry, a cancel that is not allowed, a null
				// quantity) never clear this flag, so a bill with no matched rows still closes
				// unless rows were added.
				boolean billClose = true;// 标识变更后数据是否关闭，默认关闭
				// 变更单分录行执行类型为注销（不可注销时），不处理
				if (billEntry != null && !billEntry.isEmpty()) {
					int size = billEntry.size();
					for (int i = 0; i < size; i++) {
						DynamicObject row = billEntry.get(i);
						// Rows are matched by their own primary key against the billentrysrcid
						// values collected above.
						DynamicObject xRow = xBillEntryMap.get(row.getPkValue());
						if (xRow == null) {
							continue;
						}
						String changeType = xRow.getString("billentrychangetype");
						// Decided once from the first change bill's entity name and applied to
						// every row.
						Boolean rowCancel = XContractHelper.isRowCancel(xBills[0].getDataEntityType().getName());
						if (ChangeTypeEnum.CANCEL.getValue().equals(changeType) && !rowCancel) {
							continue;// 如果变更类型是注销且单据类型不允许注销，则跳过
						}
						// 源单已下单基本数量（orderbaseqty）>= 变更单基本数量，则闭行；
						// 否则原为未关闭的行保持未关闭，其余行按已下单基本数量与源单基本数量（baseqty）比较决定
						BigDecimal xBaseQty = xRow.getBigDecimal("baseqty");
						BigDecimal orderBaseQty = row.getBigDecimal("orderbaseqty");
						BigDecimal baseQty = row.getBigDecimal("baseqty");
						if (orderBaseQty == null || baseQty == null || xBaseQty == null) {
							continue; // 任一数量为null，则跳过
						}
						// Example: ordered 100 against a changed quantity of 80 closes the row.
						if (orderBaseQty.compareTo(xBaseQty) >= 0) {
							row.set("rowclosestatus", BizCloseStatusEnum.CLOSE.getValue());
						} else {
							// Example: ordered 50 against a changed quantity of 80 keeps an
							// unclosed row open. A row not marked unclosed reopens if 50 >= its
							// source baseqty (say 40) and closes if baseqty is 60.
							String rowCloseStatus = row.getString("rowclosestatus");
							if (BizCloseStatusEnum.UNCLOSE.getValue().equals(rowCloseStatus)) {
								row.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
								billClose = false;
							} else {
								if (orderBaseQty.compareTo(baseQty)>=0) {
									row.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
									billClose = false;
								}else {
									row.set("rowclosestatus", BizCloseStatusEnum.CLOSE.getValue());
								}
							}
						}

					}
				}
				// The set holds Long ids, so this check relies on the primary key being a Long.
				if (billClose && !hasNewRowBill.contains(srcBill.getPkValue())) {// 单据行全部闭行且变更单没有新增行时，关闭单据
					srcBill.set("closestatus", BizCloseStatusEnum.CLOSE.getValue());
					srcBill.set("closer", srcBillIdCreatorMap.get(srcBill.getLong("id")));
					srcBill.set("closedate", TimeServiceHelper.now());
				} else {
					// Clearing closer and date keeps a reopened bill from showing stale close
					// data.
					srcBill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
					srcBill.set("closer", null);
					srcBill.set("closedate", null);
				}
			}
		}
		return true;
	}
}
