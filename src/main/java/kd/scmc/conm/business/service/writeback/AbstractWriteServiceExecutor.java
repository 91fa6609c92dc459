/*
 * Writes results back from incoming rows onto contract bills, and from there into tax tracing
 * records and receipt/payment allocations. execute first fills the writers list from register();
 * search then lets every writer match rows and turn them into TrackData. track and trackUp move
 * order-level nodes onto the contract they came from, and doBatch groups the nodes by entity and
 * bill id into batches of at most 100 bills. update locks each batch, reloads the bills, lets each
 * matching writer change fields and tax records, and saves them. All of this runs in one
 * transaction that is rolled back when any step throws.
 */
package kd.scmc.conm.business.service.writeback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;
import kd.scmc.conm.business.service.writeback.service.IWriteService;

/**
 * Subclasses decide which writers take part; every phase below loops over the writers list that
 * execute fills.
 */
public abstract class AbstractWriteServiceExecutor implements IExecutor {

	/**
	 * One shared static logger; execute releases it in its finally block whether or not the
	 * write-back succeeded.
	 */
	private static WriteLogService log4Con = WriteLogService.getLog();
	// 业务实体成批调用，每批采购合同记录条数
	private static int capacity = 100;

	// 注册需要反写的业务实体
	private List<IWriteService> writers = new ArrayList<>();

	public AbstractWriteServiceExecutor() {
		super();
	}

	/**
	 * Returns the writers for this executor; a null result is allowed and simply adds nothing.
	 */
	public abstract List<IWriteService> register();

	@Override
	public void execute(List<Map<String, Object>> rows) {
		log4Con.debug(SerializationUtils.toJsonString(rows));
		try {
			// 处理参数
			List<IWriteService> register = register();
			if (register != null) {
				// Must run before search, getSelectFields and update, because all three read the
				// writers list.
				this.writers.addAll(register);
			}

			// 1. 准备反写的必要信息数据
			List<TrackData> trackNodes = search(rows);
			// 2. 分批次处理
			Map<String, List<Map<Long, List<TrackData>>>> batch = doBatch(trackNodes);
			// 3.事务提交
			try (TXHandle tx = TX.required()) {
				// Any exception from any entity marks the shared transaction for rollback and is
				// rethrown, so bills saved for earlier entities or batches are undone together.
				try {
					for (Map.Entry<String, List<Map<Long, List<TrackData>>>> entry : batch.entrySet()) {
						// 根据不同的实体进行处理
						update(entry.getKey(), entry.getValue());
					}
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			}
		}finally {
			// Runs even when search, batching or saving throws, so the logger is always released.
			log4Con.release();
		}
	}

	/**
	 * 更新单据内容
	 *
	 * @param entity   实体
	 * @param mapList  批次信息
	 */
	private void update(String entity, List<Map<Long, List<TrackData>>> mapList) {
		// Both flow services serve every batch of this entity and are closed once the loop ends,
		// even if a batch throws.
		try (WriteBackFlowService writeBackFlowService = WriteBackFlowService.createInstance();
			 WriteBackTaxFlowService writeBackTaxFlowService = WriteBackTaxFlowService.createInstance()) {
			log4Con.debug("update :" + "entity=" + entity + ",mapList="+ SerializationUtils.toJsonString(mapList));
			for (Map<Long, List<TrackData>> batchData : mapList) {
				Set<Long> ids = batchData.keySet();
				// 当前批次无数据，不更新
				if (ids.size() <= 0) {
					continue;
				}
				// 加锁
				List<DLock> locks = this.lock(ids);
				// The finally below releases this batch's locks even when load, save or allocation
				// fails, so the ids are not left locked.
				try {
					// 1. 读取最新单据信息
					DynamicObject[] billObj = BusinessDataServiceHelper.load(entity, getSelectFields(),
							new QFilter[] { new QFilter("id", "in", ids) });

					// Only ids that load returns get an entry, so track data pointing at a bill
					// that no longer exists is silently skipped in the loop below.
					Map<Long, DynamicObject> curBatchBills = Arrays.stream(billObj)
							.collect(Collectors.toMap(data -> data.getLong("id"), data -> data));

					// 2. 获取溯源信息并缓存
					Map<Long, TaxRecordWrapper> taxRecordMap = new HashMap<>();
					// Tax tracing records are fetched only when the entity is configured to trace
					// to msbd_tradingtaxrecord; otherwise writers receive an empty map.
					if(RefConfigHelper.isExistTracingBillNote(entity, "msbd_tradingtaxrecord")){
						Set<Object> billIdObjs = new HashSet<>(ids);
						DynamicObject[] taxRecords = TradingTaxServiceHelper.getTradingTaxRecords(entity, billIdObjs, null, "msbd_tradingtaxrecord");
						if (taxRecords != null && taxRecords.length > 0){
							for (DynamicObject taxRecord : taxRecords) {
								// Records are keyed by business entry id; if two records share an
								// entry id, the later one replaces the earlier.
								Long entryId = taxRecord.getLong("bizbillentryid");
								TaxRecordWrapper taxRecordWrapper = new TaxRecordWrapper(taxRecord);
								taxRecordMap.put(entryId,taxRecordWrapper);
							}
						}
					}

					// 3. 执行更新，需要保证，单据上的溯源分录和重复分录都不能丢失数据
					for (Map.Entry<Long, DynamicObject> billEntry : curBatchBills.entrySet()) {
						Long id = billEntry.getKey();
						DynamicObject bill = billEntry.getValue();
						List<TrackData> trackData = batchData.get(id);
						// 该单据当前无需反写
						if (bill == null || trackData == null || trackData.size() <= 0) {
							continue;
						}

						// 过滤数据，更新反写字段
						for (IWriteService writer : writers) {
							// Each writer re-applies its own match to the data kept on every node,
							// so it only updates with the rows it accepted during search, even
							// though the bill's list holds nodes from all writers.
							List<TrackData> args = trackData.stream().filter(data -> writer.match((Map) data.getData()))
									.collect(Collectors.toList());
							//若溯源信息为空，则不需要替换成最新的溯源数据
							if (args.size() > 0) {
								log4Con.debug(writer.getClass().getSimpleName() + ":billNo:"
										+ bill.getString("billno") + ", match :"
										+ SerializationUtils.toJsonString(args));
								// The field update and the tax update get the same filtered rows;
								// updateTax changes the shared taxRecordMap, which is saved after
								// the batch as dirty records.
								writer.update(bill, args, writeBackFlowService);
								writer.updateTax(bill, args, taxRecordMap,writeBackTaxFlowService);
							}
						}
					}

					// 4. 保存单据
					DynamicObject[] afterBills = curBatchBills.values().toArray(new DynamicObject[curBatchBills.size()]);
					// Every loaded bill in the batch is saved, including bills no writer changed.
					// After that come the dirty tax records and then the receipt/payment
					// allocation, all under the same locks.
					SaveServiceHelper.update(afterBills);
					// 5. 保存溯源信息并缓存
					ScmTracingTaxHelper.saveDirtyTaxRecords(taxRecordMap);
					// 6. 收付分配维度反写
					invokeRecPayWriteBackAllocate(entity, batchData, writeBackFlowService);
				} finally {
					// 解锁
					this.unLock(locks);
				}
			}
		}
	}

	/**
	 * 根据指定条件，查询需要结算关联更新的采购合同ID
	 *
	 * @return 更新信息
	 */
	private List<TrackData> search(List<Map<String, Object>> list) {
		// For each writer in turn, every row it matches is tracked; one row can therefore yield
		// nodes for several writers.
		log4Con.debug("before search :" + SerializationUtils.toJsonString(list));
		// 筛选反写的单据
		List<TrackData> trackNodes = new ArrayList<>();
		for (IWriteService writer : this.writers) {
			// 解析出符合反写条件的数据
			List<TrackData> nodes = new ArrayList<>();
			for (Map<String, Object> data : list) {
				if (writer.match(data)) {
					TrackData node = writer.track(data);
					// Null nodes and nodes reporting themselves empty are discarded before
					// tracking.
					if (node != null && node.isNotEmpty()) {
						Object nodeData = node.getData();
						if (nodeData == null) {
							// When a writer leaves data unset, the original row is attached, so
							// the match in update and the allocation step can read it later.
							node.setData(data);
						}
						nodes.add(node);
					}
				}
			}
			// 处理反写动作
			if (nodes.size() > 0) {
				// 追踪要反写的源单
				trackNodes.addAll(this.track(nodes));
			}
		}
		// Nodes whose entity is neither an order nor a contract, or that could not be traced
		// upward, are already gone at this point.
		log4Con.debug("search :" + SerializationUtils.toJsonString(trackNodes));
		return trackNodes;
	}

	/**
	 * 获取单据字段
	 *
	 * @return 字段信息
	 */
	private String getSelectFields() {
		// 收集各业务类的反写实体字段
		List<String> fields = new ArrayList<>();
		// Writers append the fields they need to one shared list; duplicates are removed keeping
		// first-occurrence order, e.g. [billno, id, billno] becomes "billno,id".
		for (IWriteService writer : this.writers) {
			writer.prepareProperty(fields);
		}
		// 去重后保留的字符串
		StringJoiner joiner = new StringJoiner(",");
		List<String> fieldsDistinct = fields.stream().distinct().collect(Collectors.toList());
		for (String field : fieldsDistinct) {
			joiner.add(field);
		}
		return joiner.toString();
	}

	/**
	 * Produces entity, then a list of batches, each batch mapping a bill id to all nodes for that
	 * bill.
	 */
	private Map<String, List<Map<Long, List<TrackData>>>> doBatch(List<TrackData> trackNodes) {
		log4Con.debug("before doBatch :" + SerializationUtils.toJsonString(trackNodes));
		HashMap<String, List<Map<Long, List<TrackData>>>> resultMap = new HashMap<>();
		// 按实体进行分组
		Map<String, List<TrackData>> entityMap = trackNodes.stream()
				.collect(Collectors.groupingBy(TrackData::getCurEntity));

		// 每个实体下按ID分组
		HashMap<String, Map<Long, List<TrackData>>> dataMap = new HashMap<>();
		for (Map.Entry<String, List<TrackData>> entry : entityMap.entrySet()) {
			String key = entry.getKey();
			List<TrackData> dataList = entry.getValue();
			// Nodes with a null current id are dropped here and never reach update.
			Map<Long, List<TrackData>> batchNode = dataList
					.stream()
					.filter(data -> data.getCurId() != null)
					.collect(Collectors.groupingBy(TrackData::getCurId));

			dataMap.put(key, batchNode);
		}
		int allEntityNum = 0; //总实体数
		int allBatchTime = 0; //总批次数
		int allSize = 0;	//总更新量
		// 计算每个实体的执行情况
		for (Map.Entry<String, Map<Long, List<TrackData>>> entryData : dataMap.entrySet()) {
			String entity = entryData.getKey();
			Map<Long, List<TrackData>> batchNode = entryData.getValue();
			// 实体下待更新行总数
			int size = batchNode.size();
			// 分批次
			// 需要分批的单据数据条数=实体下待更新行总数/单据记录条数(向上取整)
			int batchTime = size % capacity == 0 ? size / capacity : size / capacity + 1;
			// The count is the bill count divided by capacity, rounded up: 250 bills gives 250 %
			// 100 = 50, so 2 + 1 = 3 batches of 100, 100 and 50.
			List<Map<Long, List<TrackData>>> batchData = new ArrayList<>(batchTime);
			// 批量设置
			Iterator<Map.Entry<Long, List<TrackData>>> iterator = batchNode.entrySet().iterator();
			for (int i = 0; i < batchTime; i++) {
				Map<Long, List<TrackData>> trackMap = new HashMap<>();
				// j runs from 1 to capacity inclusive, so each batch takes at most 100 bills, and
				// one iterator carries on across batches.
				int j = 1;
				while (iterator.hasNext() && j <= capacity) {
					Map.Entry<Long, List<TrackData>> entry = iterator.next();
					trackMap.put(entry.getKey(), entry.getValue());
					j++;
				}
				batchData.add(trackMap);
			}

			// 加入结果
			resultMap.put(entity, batchData);
			// allSize counts distinct bills, not TrackData nodes.
			allSize += size;
			++allEntityNum;
			allBatchTime += batchTime;
		}
		log4Con.debug("batch :[ allSize:" + allSize + ",entityNum:" + allEntityNum + ",batchTimes:" + allBatchTime
				+ " ]");
		return resultMap;
	}

	/**
	 * 单据追踪
	 *
	 * @param list 追踪数据
	 */
	public List<TrackData> track(List<TrackData> list) {
		// 需更新数据
		List<TrackData> correctList = new ArrayList<>();
		// 检验数据
		if (list != null && list.size() > 0) {
			// 按实体类型进行分组
			Map<String, List<TrackData>> srcEntityMap = list.stream()
					.collect(Collectors.groupingBy(TrackData::getCurEntity));
			// 对不同类型的数据进行单据追踪
			for (Map.Entry<String, List<TrackData>> node : srcEntityMap.entrySet()) {
				String curEntity = node.getKey();
				List<TrackData> curNodes = node.getValue();
				// Nodes with an empty entity name are dropped.
				if (StringUtils.isNotEmpty(curEntity)) {
					// Sales orders and purchase orders are redirected to their upstream contract,
					// purchase and sales contracts pass through unchanged, and every other entity
					// is dropped.
					if ("sm_salorder".equals(curEntity)
							|| "pm_purorderbill".equals(curEntity)) {
						// 需要向上跟踪单据
						correctList.addAll(this.trackUp(curNodes, curEntity));
					} else if ("conm_purcontract".equals(curEntity)
							|| "conm_salcontract".equals(curEntity)) {
						correctList.addAll(curNodes);
					}
				}
			}
		}
		return correctList;
	}

	/**
	 * 向上追踪原合同/订单单据
	 *
	 * @param infos  数据
	 * @param entity 实体
	 *
	 * @return 需更新信息
	 */
	public List<TrackData> trackUp(List<TrackData> infos, String entity) {
		List<TrackData> upNodeInfos = new ArrayList<>();
		// Matches the entity case-insensitively; only these nodes are traced, and everything else
		// in infos is left out of the result.
		List<TrackData> orderBillInfo = infos.stream().filter(info -> entity.equalsIgnoreCase(info.getCurEntity()))
				.collect(Collectors.toList());
		if (orderBillInfo.size() > 0) {
			// 订单行直接取上游
			Set<Long> entryIds = orderBillInfo.stream()
					.filter(info -> info.getCurEntryId() != null && info.getCurEntryId() != 0)
					.map(TrackData::getCurEntryId)
					.collect(Collectors.toSet());
			Map<Long, DynamicObject> orderEntryMap = new HashMap<>();
			// Loads the order entry rows named by the nodes, so each node can be traced through
			// its own row's contract or source reference.
			DynamicObjectCollection orderBillEntrys = QueryServiceHelper.query(entity,
					"billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,billentry.srcbillentity,"
							+ "billentry.srcbillid,billentry.srcbillentryid",
					new QFilter[] { new QFilter("billentry.id", "in", entryIds) });
			for (DynamicObject entry : orderBillEntrys) {
				orderEntryMap.put(entry.getLong("billentry.id"), entry);
			}
			// 累积器的初始数据默认取第一行
			Set<Long> ids = orderBillInfo.stream().filter(info -> info.getCurId() != null && info.getCurId() != 0)
					.map(TrackData::getCurId)
					.collect(Collectors.toSet());
			Map<Long, DynamicObject> orderFirstEntryMap = new HashMap<>();
			// Loads each order's first entry row (seq 1) as the fallback for nodes whose entry row
			// was not found.
			DynamicObjectCollection orderFirstEntrys = QueryServiceHelper.query(entity,
					"id,billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,"
							+ "billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid",
					new QFilter[] { new QFilter("id", "in", ids), new QFilter("billentry.seq", "=", 1) });

			for (DynamicObject firstEntry : orderFirstEntrys) {
				orderFirstEntryMap.put(firstEntry.getLong("id"), firstEntry);
			}

			// A node found by entry row keeps an entry id on the contract; a node found only
			// through the first row has its entry id cleared; a node found neither way is dropped.
			for (TrackData orderInfo : orderBillInfo) {
				Long orderEntryId = orderInfo.getCurEntryId();
				DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
				if (orderEntry != null) {
					TrackData trackNode = this.trackUp(orderInfo, orderEntry, true);
					if (trackNode != null) {
						// The private trackUp changes orderInfo in place and returns that same
						// object, so orderInfo now points at the contract.
						upNodeInfos.add(orderInfo);
					}
					continue;
				}
				// 无分录行时按单据第一行追踪
				Long curId = orderInfo.getCurId();
				DynamicObject orderFirstEntry = orderFirstEntryMap.get(curId);
				if (orderFirstEntry != null) {
					TrackData trackNode = this.trackUp(orderInfo, orderFirstEntry, false);
					if (trackNode != null) {
						upNodeInfos.add(orderInfo);
					}
					continue;
				}
			}
		}
		return upNodeInfos;
	}

	/**
	 * The contract reference on the row comes first; the source bill is used only when it is
	 * itself a purchase or sales contract. On null the node is left unchanged.
	 */
	private TrackData trackUp(TrackData orderInfo, DynamicObject entry, boolean isTrackRow) {
		// 先转上游合同
		String conbillentity = entry.getString("billentry.conbillentity");
		Long conbillid = entry.getLong("billentry.conbillid");
		Long conbillentryid = entry.getLong("billentry.conbillentryid");
		// An id of 0 counts as absent, so the code falls through to the source-bill check.
		if (StringUtils.isNotEmpty(conbillentity) && conbillid != null && Long.compare(conbillid, 0L) != 0) {
			orderInfo.setCurEntity(conbillentity);
			orderInfo.setCurId(conbillid);
			if (isTrackRow) {
				orderInfo.setCurEntryId(conbillentryid);
			}else{
				orderInfo.setCurEntryId(null);
			}
			return orderInfo;
		}
		// 再转源单
		String srcbillentity = entry.getString("billentry.srcbillentity");
		Long srcbillid = entry.getLong("billentry.srcbillid");
		Long srcbillentryid = entry.getLong("billentry.srcbillentryid");
		if (StringUtils.isNotEmpty(srcbillentity) && ("conm_purcontract".equalsIgnoreCase(srcbillentity)
				|| "conm_salcontract".equalsIgnoreCase(srcbillentity))
				&& srcbillid != null && Long.compare(srcbillid, 0L) != 0) {
			orderInfo.setCurEntity(srcbillentity);
			orderInfo.setCurId(srcbillid);
			if (isTrackRow) {
				orderInfo.setCurEntryId(srcbillentryid);
			}else{
				orderInfo.setCurEntryId(null);
			}
			return orderInfo;
		}
		return null;
	}

	/**
	 * 对 合同 加锁
	 *
	 * @param ids 主单ID
	 * @return 锁列表
	 */
	public List<DLock> lock(Set<Long> ids) {
		// An empty or null id set takes no locks and returns an empty list.
		List<DLock> locks = new ArrayList<>();
		if (ids != null && ids.size() > 0) {
			Boolean tryLock = createLock(ids, locks);
			// On partial failure the locks already taken are released before the exception, so
			// none are kept.
			if (!tryLock) {
				unLock(locks);
				throw new KDBizException(
						ResManager.loadKDString("并发冲突。反写“合同”申请互斥锁失败，请稍后再试。",
								"AbstractWriteService_0", "scmc-conm-business", new Object[0]));
			}
		}
		return locks;
	}

	/**
	 * Takes one reentrant lock per id, keyed "scmc/conm/wb/<id>", waiting up to 1000 ms each. It
	 * stops at the first failure and leaves the locks already taken in the list for the caller to
	 * release.
	 */
	public Boolean createLock(Set<Long> ids, List<DLock> locks) {
		boolean isSuccess = true;
		// 对每一个合同ID加锁
		for (Long contId : ids) {
			DLock lock = DLock.createReentrant(String.format("scmc/conm/wb/%s", contId));
			// Locking on the class serializes lock attempts from all executors in this JVM.
			synchronized (AbstractWriteServiceExecutor.class) {
				// 超时1秒
				if (lock.tryLock(1000L)) {
					locks.add(lock);
				} else {
					isSuccess = false;
					break;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Unlocks in list order; static, so lock can call it on the failure path.
	 */
	public static void unLock(List<DLock> locks) {
		for (DLock item : locks) {
			item.unlock();
		}
	}

	/**
	 * 收付分配维度反写调用
	 * 基于反写Service中已识别的数据，无需二次追踪
	 *
	 * @param entity       当前单据实体
	 * @param batchData    批次数据（单据ID -> 该单据的所有TrackData数据）
	 * @param writeBackFlowService 反写流水Service
	 */
	private void invokeRecPayWriteBackAllocate(String entity, Map<Long, List<TrackData>> batchData,
			WriteBackFlowService writeBackFlowService) {
		// Builds one allocation parameter map per node that has a payment-plan entry id or a bill
		// entry id plus all three flags isPrePay, writeBackEntryKey and alreadyWrittenBack.
		List<Map<String, Object>> allocateParams = new ArrayList<>();

		// 遍历当前批次的每个单据，收集所有满足条件的参数
		for (List<TrackData> trackDataList : batchData.values()) {
			for (TrackData trackData : trackDataList) {
				// This is the data attached during search, or the original row when the writer set
				// none.
				Map<String, Object> leafData = (Map<String, Object>) trackData.getData();
				// 主考核维：收款明细修改/收付款申请单
				Long recPayPlanEntryId = getLongValue(leafData, WriteBackEntryKey.PAY_ENTRY.getEntryIdKey());
				// 主考核维：订单修改/订单执行
				Long matEntryId = getLongValue(leafData, WriteBackEntryKey.BILL_ENTRY.getEntryIdKey());

				// 必填：收付计划主行ID和订单物料行ID
				if (recPayPlanEntryId == null && matEntryId == null) {
					continue;
				}

				// 从leafData获取分配所需参数
				Boolean isPrePay = (Boolean) leafData.get("isPrePay");
				String writeBackEntryKey = (String) leafData.get("writeBackEntryKey");
				Boolean alreadyWrittenBack = (Boolean) leafData.get("alreadyWrittenBack");

				// 必须有这三个参数才能进行分配
				if (isPrePay == null || writeBackEntryKey == null || alreadyWrittenBack == null) {
					// A missing flag skips only this node; the rest of the batch still goes to
					// allocation.
					log4Con.warn("Incomplete dimension allocation parameters, skipping: " + leafData);
					continue;
				}

				Map<String, Object> param = new HashMap<>();
				// The main bill id is the traced current id, i.e. the bill being updated, not the
				// order the row came from.
				param.put("mainbillid", trackData.getCurId());
				// 根据流程设置主考核维
				if(recPayPlanEntryId != null) {
					// The payment-plan entry wins over the material entry: with ids 11 and 22
					// present, 11 is sent.
					param.put("mainbillentryid", recPayPlanEntryId);
				}else{
					param.put("mainbillentryid", matEntryId);
				}

				param.put("amount", leafData.get("amount"));
				param.put("scene", leafData.get("scene"));
				param.put("settleorgid", leafData.get("settleOrgID"));
				param.put("isPrePay", isPrePay);
				param.put("writeBackEntryKey", writeBackEntryKey);
				param.put("alreadyWrittenBack", alreadyWrittenBack);

				allocateParams.add(param);
			}
		}

		// Nothing to allocate, so the helper is not called.
		if (allocateParams.isEmpty()) {
			return;
		}

		// 按 isPrePay + writeBackEntryKey + alreadyWrittenBack 分组聚合
		groupAndExecute(entity, allocateParams, writeBackFlowService);
	}

	/**
	 * 按 isPrePay + writeBackEntryKey + alreadyWrittenBack 分组后批量执行
	 */
	private void groupAndExecute(String entity, List<Map<String, Object>> allocateParams,
			WriteBackFlowService writeBackFlowService) {
		// 按 isPrePay + writeBackEntryKey + alreadyWrittenBack 分组
		Map<String, List<Map<String, Object>>> groups = allocateParams.stream()
				.collect(Collectors.groupingBy(
						param -> param.get("isPrePay") + "_"
								+ param.get("writeBackEntryKey") + "_"
								+ param.get("alreadyWrittenBack")));

		for (Map.Entry<String, List<Map<String, Object>>> entry : groups.entrySet()) {
			List<Map<String, Object>> groupParams = entry.getValue();
			if (groupParams.isEmpty()) {
				continue;
			}

			// 从组内任一参数提取公共参数
			Map<String, Object> firstParam = groupParams.get(0);
			// Every member of a group shares these three values because the grouping key is built
			// from them, e.g. "true_plan_false".
			boolean isPrePay = (Boolean) firstParam.get("isPrePay");
			String writeBackEntryKey = (String) firstParam.get("writeBackEntryKey");
			boolean alreadyWrittenBack = (Boolean) firstParam.get("alreadyWrittenBack");

			try {
				// The helper calls back for each record it writes back, and each callback records
				// a flow entry for the current entity on the shared flow service.
				RecPayWriteBackHelper.writeBackAndAllocate(
						entity,
						isPrePay,
						writeBackEntryKey,
						alreadyWrittenBack,
						groupParams,
						record -> writeBackFlowService.setBillSign(entity)
								.setBillid(record.getBillId())
								.setBillNumber(record.getBillNumber())
								.setEntrySign(record.getEntrySign())
								.setBillEntryId(record.getEntryId())
								.setBillSeq(record.getBillSeq())
								.setField(record.getField())
								.setFlow(record.getFlow())
								.setSettleOrgId(record.getSettleOrgId())
								.build(record.getScene()));
			} catch (Exception e) {
				// Logs the group's key values and rethrows, so the outer transaction is marked for
				// rollback.
				log4Con.error("RecPay dimension write-back allocation failed: entity=" + entity
						+ ", isPrePay=" + isPrePay
						+ ", writeBackEntryKey=" + writeBackEntryKey
						+ ", error=" + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * 从Map安全获取Long值
	 */
	private Long getLongValue(Map<String, Object> map, String key) {
		// A Long is returned as is and another Number via longValue (3.7 becomes 3); the string
		// "42" parses to 42, while null or unparsable text like "abc" yields null.
		Object val = map.get(key);
		if (val == null) {
			return null;
		}
		if (val instanceof Long) {
			return (Long) val;
		}
		if (val instanceof Number) {
			return ((Number) val).longValue();
		}
		try {
			return Long.valueOf(val.toString());
		} catch (Exception e) {
			return null;
		}
	}
}
