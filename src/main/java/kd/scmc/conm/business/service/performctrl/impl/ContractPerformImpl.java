/*
 * Applies contract performance control to order-type bills. Before validation, it keeps only bills
 * whose status fits the operation and replaces change bills with recalculated clones. Validation
 * groups bill entries under their enabled contracts and contract entries, then passes each
 * contract package to a validator chosen by the bill's form. Writeback locks the enabled
 * contracts, adds the signed quantities and amounts from bill entries into contract entries and
 * totals, lets the helper close rows, saves the contracts and releases the locks. getFields
 * supplies the field list both for loading the operated bills and for loading the source orders of
 * change bills.
 */
package kd.scmc.conm.business.service.performctrl.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper;
import kd.scmc.conm.business.pojo.performctrl.ContractEntryInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractInfo;
import kd.scmc.conm.business.pojo.performctrl.PerformBillEntryInfo;
import kd.scmc.conm.business.service.performctrl.factory.PerformValidatorFactory;
import kd.scmc.conm.business.service.performctrl.validator.IPerformDataValidator;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * Each public entry point reads the form id from the first bill only, so every bill in one call is
 * expected to share a form.
 */
public class ContractPerformImpl extends AbstractContractPerform {

	private static final Log logger = LogFactory.getLog(ContractPerformImpl.class);

	@Override
	public List<String> onPreparePropertys(String formId) {
		// Returns the same selector list that reCalcDiffData uses when it loads source orders, so
		// both sides expose the same fields.
		return getFields(formId);
	}

	@Override
	public DynamicObject[] beforeValidate(DynamicObject[] bills, String operateKey) {
		// Null or empty input, or a missing operation key, is returned unchanged without any
		// filtering.
		if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
			return bills;
		}
		// Filtering comes before recalculation so that only bills with the expected status are
		// cloned.
		bills = doFilter(bills, operateKey);
		// Change bills come back as clones with recalculated differences; all other forms come
		// back as the filtered array itself.
		return reCalcDiffData(bills);
	}

	/**
	 * 履约单校验：按合同组装校验数据包并交由履约单对应的校验器执行
	 */
	@Override
	public Map<String, Object> validate(DynamicObject[] bills, String operateKey) {
		long start = System.currentTimeMillis();
		Map<String, Object> result = new HashMap<>();
		// An empty map is the result for missing input and also for a run that found no errors.
		if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
			return result;
		}
		try (TraceSpan span = Tracer.create("ContractPerformImpl", "validate")) {
			String performFormId = bills[0].getDataEntityType().getName();
			// The validator and data package are built only when the helper reports that checking
			// is configured for this form and operation; otherwise the empty map is returned.
			if (ContPerformCtrlHelper.isCheck(performFormId, operateKey)) {
				IPerformDataValidator validator = PerformValidatorFactory.getValidatorByFormId(performFormId);
				List<ContractInfo> contractInfos = prepareValidateData(bills, operateKey);

				result = doValidate(contractInfos, validator, operateKey);
			}
			long end = System.currentTimeMillis();
			logger.info(ResManager.loadKDString("总校验耗时" + (end - start), "", ""));
			return result;
		}
	}

	@Override
	public void writeback(DynamicObject[] bills, String operateKey) {
		if (bills == null || bills.length == 0 || StringUtils.isEmpty(operateKey)) {
			return;
		}
		long start = System.currentTimeMillis();
		try (TraceSpan span = Tracer.create("ContractPerformImpl", "writeback")) {
			String formId = bills[0].getDataEntityType().getName();
			if (ContPerformCtrlHelper.isWriteBack(formId, operateKey)) {
				// Writeback does not apply doFilter, but change bills are still recalculated
				// against their source orders before any amounts are added.
				bills = reCalcDiffData(bills);
				// The direction is a multiplier applied to every bill quantity and amount, so one
				// code path both adds and subtracts.
				BigDecimal direction = ContPerformCtrlHelper.getDirection(operateKey);
				Map<String, Set<Long>> contractIds = ContPerformCtrlHelper.getContractIds(bills);
				long lo1 = System.currentTimeMillis();
				// Only contracts that the helper returns as under performance control are updated;
				// bill entries pointing at other contracts are skipped in doWriteBack.
				Map<Long, DynamicObject> contMap = ContPerformCtrlHelper.getEnableCtrlContract(contractIds);
				Set<Long> conmIdSet = contMap.values().stream().map(contract -> (Long) contract.getPkValue())
						.collect(Collectors.toSet());
				// Locks are taken per contract id and form before any contract is
				// read-modified-saved, so concurrent writebacks to the same contract are
				// serialized.
				List<DLock> locks = ContPerformCtrlHelper.getLocks(conmIdSet, formId);
				long lo2 = System.currentTimeMillis();
				// When CommonUtils.isNull reports the lock list as empty, the whole writeback is
				// skipped and nothing is saved.
				if (!CommonUtils.isNull(locks)) {
					logger.info(ResManager.loadKDString("获取锁成功，耗时：" + (lo2 - lo1), "", ""));
					try {
						if (!contMap.isEmpty()) {
							logger.info(ResManager.loadKDString("搜索到的合同数据不为空", "", ""));
							doWriteBack(bills, contMap, direction, operateKey);
						}
					} finally {
						// Locks are released in finally, so they are freed even if doWriteBack or
						// the save throws.
						ContPerformCtrlHelper.unLocks(locks);
					}
				}
			}
			long end = System.currentTimeMillis();
			logger.info(ResManager.loadKDString("反写耗时:" + (end - start), "", ""));
		}
	}

	/**
	 * Performs no work for any operation.
	 */
	@Override
	public void record(DynamicObject[] bills, String operateKey) {
	}

	/** 过滤不合法的单据 不需后置记录的业务状态不执行 */
	private DynamicObject[] doFilter(DynamicObject[] bills, String operateKey) {
		// allowStatus是需要后置记录的业务状态
		String allowStatus = "";
		// Maps the operation to the status a bill must currently have: submit requires saved,
		// audit requires submitted, and unaudit, active and bizvalid require audited.
		switch (operateKey) {
		case "submit":
			allowStatus = StatusEnum.SAVE.getValue();
			break;
		case "audit":
			allowStatus = StatusEnum.SUBMIT.getValue();
			break;
		case "unaudit":
		case "active":
		case "bizvalid":
			allowStatus = StatusEnum.AUDIT.getValue();
			break;
		default:
			break;
		}

		// A copy is taken because the lambda needs an effectively final variable and allowStatus
		// is reassigned in the switch.
		String lamdaAllowStatus = allowStatus;
		// billstatus is read through toString, so every bill must carry that field.
		bills = Arrays.stream(bills)
				.filter(pbill -> lamdaAllowStatus.equals(pbill.get("billstatus").toString()))
				.collect(Collectors.toList()).toArray(new DynamicObject[] {});
		return bills;
	}

	/**
	 * @description
	 * 	获取即将校验的数据包
	 */
	private List<ContractInfo> prepareValidateData(DynamicObject[] bills, String operateKey) {
		try (TraceSpan span = Tracer.create("ContractPerformImpl", "prepareValidateData")) {
			long start = System.currentTimeMillis();
			List<ContractInfo> list = new ArrayList<>();

			// The contract ids referenced by the bills are narrowed to those with control enabled;
			// if none qualify, an empty list is returned.
			Map<Long, DynamicObject> contMap = ContPerformCtrlHelper
					.getEnableCtrlContract(ContPerformCtrlHelper.getContractIds(bills));
			if (contMap.isEmpty()) {
				return list;
			}
			BigDecimal direction = ContPerformCtrlHelper.getDirection(operateKey);
			// billMap is keyed first by contract id and then by contract entry id, and its values
			// are the bill entries linked to that contract entry.
			Map<Long, Map<Long, List<DynamicObject>>> billMap = ContPerformCtrlHelper.groupBillsByConInfo(bills);
			for (Map.Entry<Long, DynamicObject> conEntrySet : contMap.entrySet()) {
				Long conId = conEntrySet.getKey();
				Map<Long, List<DynamicObject>> entryMap = billMap.get(conId);
				// Contracts that have no linked bill entries get no package.
				if (entryMap == null || entryMap.isEmpty()) {
					continue;
				}
				DynamicObject contract = conEntrySet.getValue();
				ContractInfo contractInfo = getContractInfo(contract);
				DynamicObjectCollection conEntrys = contract.getDynamicObjectCollection("billentry");
				// Contract entries are walked in the contract's own order, so the package lists
				// entries by contract row rather than by bill row.
				for (DynamicObject conEntry : conEntrys) {
					Long conEntryId = (Long) conEntry.getPkValue();
					List<DynamicObject> billEntrys = entryMap.get(conEntryId);
					if (billEntrys == null || billEntrys.size() <= 0) {
						continue;
					}
					ContractEntryInfo contractEntryInfo = getContractEntryInfo(conEntry);
					for (DynamicObject billEntry : billEntrys) {
						PerformBillEntryInfo orderEntryInfo = getPerformBillEntryInfo(direction, billEntry);
						contractEntryInfo.addPerformBillInfo(orderEntryInfo);
					}
					contractInfo.addContractEntryInfo(contractEntryInfo);
				}
				// A contract is still added when none of its entries matched, in which case its
				// package has no entries.
				list.add(contractInfo);
			}
			long end = System.currentTimeMillis();
			// The whole package is serialized to JSON in the log line, so the log grows with the
			// number of bill entries.
			logger.info(ResManager.loadKDString("校验数据包" + JSON.toJSONString(list) + " ;构造耗时：" + (end - start), "", ""));
			return list;
		}
	}

	/**
	 * @description
	 * 	执行数据校验
	 */
	private Map<String, Object> doValidate(List<ContractInfo> contractInfos, IPerformDataValidator validator,
			String operateKey) {
		try (TraceSpan span = Tracer.create("ContractPerformImpl", "doValidate")) {
			long start = System.currentTimeMillis();
			Map<String, Object> result = new HashMap<>();
			List<OperateErrorInfo> errorInfos = new ArrayList<>();
			// Each contract is validated on its own, and the errors from all contracts are
			// gathered into a single list.
			for (ContractInfo contractInfo : contractInfos) {
				// A null validator yields no errors, so the result stays empty and the bills pass.
				if (validator != null) {
					List<OperateErrorInfo> executeResult = validator.execute(contractInfo, operateKey,
							contractInfo.getDemension());
					errorInfos.addAll(executeResult);
				}
			}
			// Only failure writes keys; a passing run returns an empty map rather than success set
			// to true.
			if (errorInfos.size() > 0) {
				result.put("success", Boolean.FALSE);
				result.put("errorInfos", errorInfos);
			}
			long end = System.currentTimeMillis();
			logger.info(ResManager.loadKDString("校验耗时：" + (end - start), "", ""));
			return result;
		}
	}

	private PerformBillEntryInfo getPerformBillEntryInfo(BigDecimal direction, DynamicObject billEntry) {
		// The entry's parent is the bill itself, so orderId is the bill's primary key.
		Long orderId = (Long) ((DynamicObject)billEntry.getParent()).getPkValue();
		Long orderEntryId = (Long) billEntry.getPkValue();
		int seq = billEntry.getInt("seq");
		// Amount and base quantity are signed by the direction, while price is left unsigned. If
		// the direction were -1, an amount of 100 would become -100.
		BigDecimal amountAndtax = billEntry.getBigDecimal("amountandtax").multiply(direction);
		BigDecimal priceAndtax = billEntry.getBigDecimal("priceandtax");
		BigDecimal baseqty = billEntry.getBigDecimal("baseqty").multiply(direction);
		return new PerformBillEntryInfo(orderId, orderEntryId, seq, amountAndtax, priceAndtax, baseqty);
	}

	/**
	 * The package carries the contract entry's quantity and its already-ordered base quantity so
	 * the validator can compare them against the incoming entries.
	 */
	private ContractEntryInfo getContractEntryInfo(DynamicObject conEntry) {
		Long conEntryId = (Long) conEntry.getPkValue();
		int conSeq = conEntry.getInt("seq");
		BigDecimal priceAndTax = conEntry.getBigDecimal("priceandtax");
		BigDecimal baseQty = conEntry.getBigDecimal("baseqty");
		BigDecimal orderBaseQty = conEntry.getBigDecimal("orderbaseqty");
		return new ContractEntryInfo(conEntryId, conSeq, priceAndTax, baseQty, orderBaseQty);
	}

	private ContractInfo getContractInfo(DynamicObject contract) {
		// The control dimension is read from the contract type's excutecontrol field and reaches
		// the validator through getDemension.
		String dimension = contract.getString("type.excutecontrol");
		BigDecimal orderAllAmount = contract.getBigDecimal("orderallamount");
		BigDecimal totalAllAmount = contract.getBigDecimal("totalallamount");
		Long contractId = (Long) contract.getPkValue();
		String billno = contract.getString("billno");
		return new ContractInfo(billno, contractId, totalAllAmount, orderAllAmount, dimension);
	}

	private void doWriteBack(DynamicObject[] bills, Map<Long, DynamicObject> contMap, BigDecimal direction,
			String operate) {

		try (TraceSpan span = Tracer.create("ContractPerformImpl", "doWriteBack")) {
			long t1 = System.currentTimeMillis();
			/* 采购订单引用的合同本来存在关闭的行 */
			Set<Long> writeBackContEntry = new HashSet<>(16);
			// Indexes entries from every contract by primary key. Collectors.toMap throws
			// IllegalStateException if two entries share a key.
			Map<Long, DynamicObject> conEntryMap = contMap.values().stream()
					.flatMap(cont -> cont.getDynamicObjectCollection("billentry").stream())
					.collect(Collectors.toMap(conEntry -> (Long) conEntry.getPkValue(), conEntry -> conEntry));
			// Enable times are keyed by the org id as a string, matching the lookup built from
			// org.id below.
			Map<String, Date> orgEnableTime = ContPerformCtrlHelper.getPerformOrgEnableTime(contMap.values());
			String formId = bills[0].getDataEntityType().getName();
			Map<Object, Date> auditDateMap = new HashMap<>();
			// Audit dates are loaded only when a purchase or sales order is unaudited; for any
			// other case, auditTime stays null and writing always happens.
			if (("pm_purorderbill".equals(formId)
					|| "sm_salorder".equals(formId)) && "unaudit".equals(operate)) {
				auditDateMap = getAuditDate(bills, formId);
			}
			for (DynamicObject data : bills) {
				Date auditTime = auditDateMap.get(data.getPkValue());
				DynamicObjectCollection billentry = data.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : billentry) {
					long conmbillid = entry.getLong("conbillid");
					long conbillentryid = entry.getLong("conbillentryid");
					// Entries not linked to both a contract and a contract entry are ignored.
					if (conbillentryid == 0L || conmbillid == 0L) {
						continue;
					}
					// The id is added before the null checks, so an entry whose contract is not
					// enabled still reaches contClose's set.
					writeBackContEntry.add(conbillentryid);
					DynamicObject cont = contMap.get(conmbillid);
					DynamicObject conbillentry = conEntryMap.get(conbillentryid);
					if (cont == null || conbillentry == null) {
						continue;
					}
					Date enableTime = orgEnableTime.get(String.valueOf(cont.getLong("org.id")));
					boolean isWrite = true;
					// The write is skipped when control was enabled at or after the bill's audit
					// time, so unauditing such a bill leaves contract totals as they are; equal
					// times also skip.
					if (enableTime != null && auditTime != null) {
						isWrite = enableTime.compareTo(auditTime) >= 0 ? false : true;
					}
					BigDecimal orderBaseQty = entry.getBigDecimal("baseqty");
					BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
					BigDecimal initOrderBaseQty = (BigDecimal) conbillentry
							.get("orderbaseqty");
					BigDecimal initBaseQty = (BigDecimal) conbillentry.get("baseqty");
					String contRowStatus = conbillentry.getString("rowclosestatus");
					// A contract row that was already closed while its ordered quantity was below
					// the contract quantity is taken out of the set. For example, ordered 80 of
					// 100 and closed is removed.
					if (initOrderBaseQty.compareTo(initBaseQty) < 0
							&& BizCloseStatusEnum.CLOSE.getValue().equals(contRowStatus)) {
						writeBackContEntry.remove(conbillentryid);
					}
					// contOrderBaseQty is computed even when isWrite is false and is reused for
					// the unit conversion below; orderqty is only stored when writing.
					BigDecimal multiply = orderBaseQty.multiply(direction);
					BigDecimal contOrderBaseQty = initOrderBaseQty.add(multiply);
					if (isWrite) {
						conbillentry.set("orderbaseqty", contOrderBaseQty);
					}
					// The contract total is re-read for every entry, so several entries
					// accumulate. For example, 1000 plus entries of 200 and 300 gives 1500.
					BigDecimal initAmount = cont.getBigDecimal("orderallamount");
					BigDecimal wbAmount = amountandtax.multiply(direction);
					BigDecimal amt = initAmount.add(wbAmount);
					if (isWrite) {
						cont.set("orderallamount", amt);
					}

					// The material's master id drives unit conversion; an entry without a material
					// passes 0.
					Long materialId = 0L;
					if (entry.getDynamicObject("material") != null) {
						materialId = entry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
					}
					// Converts the new base-unit ordered quantity into the contract entry's own
					// unit to keep orderqty consistent with orderbaseqty.
					BigDecimal orderQty = ContPerformCtrlHelper.getDesQtyConv(materialId,
							conbillentry.getDynamicObject("baseunit"), contOrderBaseQty,
							conbillentry.getDynamicObject("unit"));
					if (isWrite) {
						conbillentry.set("orderqty", orderQty);
					}
					// For purchase change bills whose entry came from a purchase contract, the
					// joined-order quantities are also moved by the same signed amount, regardless
					// of isWrite.
					if ((formId.equals("pm_xpurorderbill")
							|| formId.equals("pm_xspurorderbill"))
							&& ("conm_purcontract".equals(entry.getString("srcbillentity")))) {
						BigDecimal initJoinOrderBaseQty = (BigDecimal) conbillentry
								.get("joinorderbaseqty");
						BigDecimal joinOrderBaseQty = initJoinOrderBaseQty.add(multiply);
						conbillentry.set("joinorderbaseqty", joinOrderBaseQty);
						BigDecimal joinOrderQty = ContPerformCtrlHelper.getDesQtyConv(materialId,
								conbillentry.getDynamicObject("baseunit"), joinOrderBaseQty,
								conbillentry.getDynamicObject("unit"));
						conbillentry.set("joinorderqty", joinOrderQty);
					}
					// This mirrors the purchase branch for sales change bills sourced from a sales
					// contract.
					if ((formId.equals("sm_xsalorder") || formId.equals("sm_xssalorder"))
							&& ("conm_salcontract".equals(entry.getString("srcbillentity")))) {
						BigDecimal initJoinOrderBaseQty = (BigDecimal) conbillentry
								.get("joinorderbaseqty");
						BigDecimal joinOrderBaseQty = initJoinOrderBaseQty.add(multiply);
						conbillentry.set("joinorderbaseqty", joinOrderBaseQty);
						BigDecimal joinOrderQty = ContPerformCtrlHelper.getDesQtyConv(materialId,
								conbillentry.getDynamicObject("baseunit"), joinOrderBaseQty,
								conbillentry.getDynamicObject("unit"));
						conbillentry.set("joinorderqty", joinOrderQty);
					}
				}
			}
			// Every enabled contract is saved, including contracts that no bill entry touched.
			DynamicObject[] array = contMap.entrySet().stream().map(entry -> entry.getValue())
					.collect(Collectors.toList()).toArray(new DynamicObject[] {});
			for (DynamicObject cont : array) {
				// contClose receives the full set of touched entry ids for each contract, so it
				// can evaluate closing over them.
				ContPerformCtrlHelper.contClose(cont, writeBackContEntry);
			}
			SaveServiceHelper.save(array);
			long t2 = System.currentTimeMillis();
			logger.info("反写耗时：" + (t2 - t1));
		}
	}

	/**
	 * Returns audit dates keyed by bill primary key, loaded fresh from storage in a requires-new
	 * transaction scope. Bills that are not found are absent from the map.
	 */
	private Map<Object, Date> getAuditDate(DynamicObject[] bills, String formId) {
		Map<Object, Date> auditDateMap = new HashMap<>();
		try (TXHandle tx = TX.requiresNew()) {
			Set<Object> ids = new HashSet<>(bills.length);
			for (DynamicObject data : bills) {
				ids.add(data.getPkValue());
			}
			DynamicObject[] orderBills = BusinessDataServiceHelper.load(formId, "auditdate",
					new QFilter[] { new QFilter("id", "in", ids) });
			for (DynamicObject orderBill : orderBills) {
				auditDateMap.put(orderBill.getPkValue(), orderBill.getDate("auditdate"));
			}
		}
		logger.info(JSON.toJSONString(auditDateMap));
		return auditDateMap;
	}
	/**
	 * 对采购/销售订单变更单，按源订单分录重新计算差异数据，返回克隆后的单据
	 */
	private DynamicObject[] reCalcDiffData(DynamicObject[] bills) {
		if (bills == null || bills.length == 0) {
			return bills;
		}

		String performFormId = bills[0].getDataEntityType().getName();
		// Only the four change-bill forms are recalculated; any other form is returned as it is.
		if (!performFormId.equals("pm_xpurorderbill")
				&& !performFormId.equals("pm_xspurorderbill")
				&& !performFormId.equals("sm_xsalorder")
				&& !performFormId.equals("sm_xssalorder")) {
			return bills;
		}

		String sourceId = "";
		String srcFormId = "";
		// Each change form has its own field naming the source order and its own source order
		// form: purchase change bills point at purchase orders, and sales change bills point at
		// sales orders.
		if ("pm_xpurorderbill".equals(performFormId)) {
			sourceId = "sourceid";
			srcFormId = "pm_purorderbill";
		} else if ("pm_xspurorderbill".equals(performFormId)) {
			sourceId = "sourcebillid";
			srcFormId = "pm_purorderbill";
		} else if ("sm_xsalorder".equals(performFormId)) {
			sourceId = "srcid";
			srcFormId = "sm_salorder";
		} else if ("sm_xssalorder".equals(performFormId)) {
			sourceId = "sourcebillid";
			srcFormId = "sm_salorder";
		}
		Set<Long> srcbillids = new HashSet<>();
		for (DynamicObject bill : bills) {
			srcbillids.add(bill.getLong(sourceId));
		}

		// Source orders are loaded with the same field list the source form would use when
		// operated on directly.
		String fields = String.join(",", this.getFields(srcFormId));
		Map<Object, DynamicObject> srcBills = BusinessDataServiceHelper.loadFromCache(srcFormId, fields,
				new QFilter[] { new QFilter("id", "in", srcbillids.toArray()) });

		Map<Object, Map<Object, DynamicObject>> srcEntryMap = new HashMap<>();
		for (Map.Entry<Object, DynamicObject> billMap : srcBills.entrySet()) {
			Object key = billMap.getKey();
			DynamicObject bill = billMap.getValue();
			// Only source entries linked to a contract entry are kept, keyed by entry primary key,
			// for the helper to compare against.
			Map<Object, DynamicObject> billentry = bill
					.getDynamicObjectCollection("billentry").stream()
					.filter(entry -> entry.getLong("conbillentryid") != 0L)
					.collect(Collectors.toMap(DataEntityBase::getPkValue, entry -> entry));
			srcEntryMap.put(key, billentry);
		}

		DynamicObject[] cloneBills = new DynamicObject[bills.length];
		for (int i = 0; i < bills.length; i++) {
			// If no source order was loaded, every slot stays null and the returned array holds
			// only nulls.
			if (srcBills.isEmpty()) {
				continue;
			}
			DynamicObject bill = bills[i];
			// The bill is cloned so that the difference calculation does not change the caller's
			// bill.
			DynamicObject cloneBill = (DynamicObject) new CloneUtils(false, false).clone(bill.getDataEntityType(),
					bill);
			ContPerformCtrlHelper.reCalculateDifferenceData(cloneBill, srcEntryMap.get(bill.getLong(sourceId)));
			cloneBills[i] = cloneBill;
		}
		return cloneBills;
	}

	/*
	 * 获取beforeValidate以及writeback方法需要处理的业务字段
	 */
	private List<String> getFields(String entityKey) {
		// Change-bill forms first add their own change and source fields, then continue as their
		// source order form.
		List<String> selectors = new ArrayList<>(16);
		// 把采购变更单改为采购订单，把采购订单表里的数据查出来给到变更单
		if (entityKey.equals("pm_xpurorderbill")
				|| entityKey.equals("pm_xspurorderbill")) {
			selectors.add("billentry.entrychangetype");
			selectors.add("version");
			if (entityKey.equals("pm_xpurorderbill")) {
				selectors.add("sourceid");
				selectors.add("billentry.sourceentryid");
			} else {
				selectors.add("sourcebillid");
				selectors.add("billentry.entrysrcid");
				selectors.add("changebillno");
			}
			// From here on, entityKey is the source form, so the record rule lookup and the checks
			// below use the purchase order form.
			entityKey = "pm_purorderbill";
		}
		// 把销售变更单改为销售订单，把销售订单表里的数据查出来给到变更单
		if (entityKey.equals("sm_xsalorder")
				|| entityKey.equals("sm_xssalorder")) {
			selectors.add("billentry.entrychangetype");
			selectors.add("version");
			if (entityKey.equals("sm_xsalorder")) {
				selectors.add("srcid");
				selectors.add("billentry.srcbillentryid");
			} else {
				selectors.add("sourcebillid");
				selectors.add("billentry.entrysrcid");
				selectors.add("changebillno");
			}
			// Sales change bills likewise continue as the sales order form.
			entityKey = "sm_salorder";
		}

		// Record rules for the form add their mapped performance fields; the list can hold
		// duplicates if a rule repeats a field already added.
		Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache(
				"conm_recordrule", new QFilter[] { new QFilter("performbill.number", "=", entityKey) });
		for (DynamicObject recordrule : cache.values()) {
			DynamicObjectCollection mappingentity = recordrule.getDynamicObjectCollection("mappingentity");
			for (DynamicObject entry : mappingentity) {
				String performfield = entry.getString("performfield");
				if (StringUtils.isNotEmpty(performfield)) {
					selectors.add(performfield);
				}
			}
		}
		// 如果履约单为销售相关，需要查出单据行上的数量、单位和合同信息
		if (entityKey.equals("sm_salorder")
				|| entityKey.equals("sm_xsalorder")
				|| entityKey.equals("sm_xssalorder")) {
			selectors.add("billentry.qty");
			selectors.add("billentry.unit");
			selectors.add("billentry.baseunit");
			selectors.add("billentry.conbillnumber");
			selectors.add("billentry.conbillrownum");
			selectors.add("billentry.conbillid");
			selectors.add("billentry.conbillentryid");
		}
		// These fields are always needed: billstatus for doFilter, billentry.seq, amountandtax and
		// baseqty for the validation package, and billentry.srcbillentity and material for
		// writeback.
		selectors.add("billstatus");
		selectors.add("billno");
		selectors.add("org");
		selectors.add("totalamount");
		selectors.add("totaltaxamount");
		selectors.add("totalallamount");
		selectors.add("billentry.material");
		selectors.add("billentry.conbillentity");
		selectors.add("billentry.srcbillentity");
		selectors.add("billentry.seq");
		selectors.add("billentry.amount");// 不含税金额
		selectors.add("billentry.taxamount");// 税额
		selectors.add("billentry.amountandtax");// 价税合计
		selectors.add("billentry.baseqty");
		selectors.add("billentry.ispresent");
		selectors.add("billentry.priceandtax");
		return selectors;
	}

}
