/*
 * Supports contract performance control for purchase and sales orders and their change bills.
 * isCheck, isWriteBack and getDirection decide, from form id and operation key, whether to check,
 * whether to write back, and with which sign. getLocks takes one distributed lock per contract,
 * and the caller releases them through unLocks. getContractIds builds the entity-to-id map that
 * getEnableCtrlContract loads, keeping only contracts whose organisation has order control
 * switched on. The remaining helpers group order lines by contract, convert quantities between
 * units, turn change-bill lines into differences against their source lines, and recompute a
 * contract's close status from written-back lines.
 */
package kd.scmc.conm.business.helper.performctrl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.conm.business.helper.AppParameterHelper;
import kd.scmc.conm.consts.ContractPerformConst;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @描述：合同履行控制帮助
 */
public class ContPerformCtrlHelper {

    /**
     * All members are static, so the class is never instantiated.
     */
    private ContPerformCtrlHelper() {
    }

    private static final Log LOGGER = LogFactory.getLog(ContPerformCtrlHelper.class);

    /**
     * 返回是否需要检查
     *
     * @param performFormId
     * @param operateKey
     * @return
     */
    public static boolean isCheck(String performFormId, String operateKey) {
        // Later if blocks overwrite earlier ones. Orders check on submit and audit, and the four
        // change-bill forms also check on bizchange, bizvalid and active. Any other pair gives
        // false, for example ("sm_xsalorder", "unaudit"). Both arguments must be non-null, since
        // equals is called on them.
        boolean isCheck = false;

        // 采购订单，销售订单
        if ((performFormId.equals("pm_purorderbill")
                || performFormId.equals("sm_salorder"))
                && (operateKey.equals("submit") || operateKey.equals("audit"))) {
            isCheck = true;
        }

        // 退货申请不检查
        if (performFormId.equals("pm_purrefundapplybill")) {
            isCheck = false;
        }

        // 采购变更单
        if ((performFormId.equals("pm_xpurorderbill")
                || performFormId.equals("pm_xspurorderbill")
                // 销售变更单
                || performFormId.equals("sm_xsalorder")
                || performFormId.equals("sm_xssalorder"))
                && (
                // 提交
                operateKey.equals("submit")
                        // 审核
                        || operateKey.equals("audit")
                        // 业务变更
                        || operateKey.equals("bizchange")
                        // 终止
                        || operateKey.equals("bizvalid")
                        // 生效
                        || operateKey.equals("active"))) {
            isCheck = true;
        }
        return isCheck;
    }

    /**
     * 返回是否调用反写
     *
     * @param performFormId
     * @param operateKey
     * @return
     */
    public static boolean isWriteBack(String performFormId, String operateKey) {
        // Orders write back on the two status-convert test keys and on audit and unaudit, but not
        // on submit, so an order that isCheck checks at submit is only written back at audit.
        // Change bills write back only on bizchange, bizvalid and active.
        boolean isWB = false;

        // 采购订单，销售订单
        if ((performFormId.equals("pm_purorderbill")
                || performFormId.equals("sm_salorder"))
                && (operateKey.equals("test-statusconvert")
                || operateKey.equals("test-unstatusconvert")
                || operateKey.equals("audit")
                || operateKey.equals("unaudit"))) {
            isWB = true;
        }

        // 退货申请不反写
        if (performFormId.equals("pm_purrefundapplybill")) {
            isWB = false;
        }

        // 采购变更单
        if ((performFormId.equals("pm_xpurorderbill")
                || performFormId.equals("pm_xspurorderbill")
                // 销售变更单
                || performFormId.equals("sm_xsalorder")
                || performFormId.equals("sm_xssalorder"))
                // 生效、业务变更、终止
                && (operateKey.equals("bizchange")
                || operateKey.equals("bizvalid")
                || operateKey.equals("active"))) {
            isWB = true;
        }
        return isWB;

    }

    /**
     * 获取方向
     *
     * @param operateKey
     * @return
     */
    public static BigDecimal getDirection(String operateKey) {
        // Reversing keys (unsubmit, test-unstatusconvert, unaudit) give -1, and the listed forward
        // keys give 1. Any other key also falls through to 1, for example "save" returns 1.
        BigDecimal direction = BigDecimal.ONE;

        if (operateKey.equals("submit") || operateKey.equals("test-statusconvert")
                || operateKey.equals("audit") || operateKey.equals("bizchange")
                || operateKey.equals("bizvalid") || operateKey.equals("active")) {
            direction = BigDecimal.ONE;

        } else if (operateKey.equals("unsubmit")
                || operateKey.equals("test-unstatusconvert")
                || operateKey.equals("unaudit")) {
            direction = new BigDecimal("-1");
        }

        return direction;
    }

    /**
     * 获取合同互斥锁
     *
     * @param contKey
     * @param performFormId
     * @return
     */
    public static List<DLock> getLocks(Set<Long> contKey, String performFormId) {
        // Change-bill form ids are folded into their order's form id before any key is built.
        List<DLock> locks = new ArrayList<>();

        // Change bills are mapped to their order's form id so that they lock the same key as the
        // order for the same contract.
        if (performFormId.equals("pm_xpurorderbill")
                || performFormId.equals("pm_xspurorderbill")) {
            performFormId = "pm_purorderbill";
        } else if (performFormId.equals("sm_xsalorder")
                || performFormId.equals("sm_xssalorder")) {
            performFormId = "sm_salorder";
        }
        // On failure, the locks already taken are released before the exception, so the caller
        // either owns every lock in the returned list or holds none. On success the caller owns
        // the list and must pass it to unLocks.
        Boolean tryLock = createLock(contKey, performFormId, locks);
        if (!tryLock) {
            unLocks(locks);
            throw new KDBizException(ResManager.loadKDString("并发冲突，反写“合同”申请互斥锁失败，请稍后再试。", "ContPerformCtrlHelper_0", "scmc-conm-business"));

        }
        return locks;
    }

    /**
     * 获取锁
     */
    public static Boolean createLock(Set<Long> contKey, String performFormId, List<DLock> locks) {
        // Lock keys have the form "scmc/conm/<formId>/<contractId>", for example
        // "scmc/conm/pm_purorderbill/1001". An empty contKey returns true with no locks.
        boolean isSuccess = true;
        for (Long contId : contKey) {
            // Reentrant, so a thread that already holds the key for the same contract can take it
            // again.
            DLock lock = DLock.createReentrant(String.format("scmc/conm/%s/%s", performFormId, contId));
            // Attempts are serialised within this JVM through the class monitor. Each tryLock
            // waits up to its 1000 timeout.
            synchronized (ContPerformCtrlHelper.class) {
                if (lock.tryLock(1000)) {
                    locks.add(lock);
                } else {
                    // Stops at the first contract that cannot be locked. Locks taken before it
                    // stay in the caller's list so they can be released.
                    isSuccess = false;
                    break;
                }
            }
        }
        return isSuccess;
    }

    /**
     * 释放锁
     */
    public static void unLocks(List<DLock> locks) {
        // Unlocks every entry but leaves the list itself unchanged.
        for (DLock item : locks) {
            item.unlock();
        }
    }

    /**
     * 关闭合同
     *
     * @param contract
     * @param writeBackContEntry 已反写的合同分录id
     */
    public static void contClose(DynamicObject contract, Set<Long> writeBackContEntry) {
        // Only contracts with the three quantity-based execution controls are touched. For every
        // other control value, line and header close fields stay as they are.
        String ctrl = contract.getString("type.excutecontrol");
        if (ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(ctrl)
                || ExcuteControlEnum.AMOUNT_QTY.getValue().equals(ctrl)
                || ExcuteControlEnum.QTY.getValue().equals(ctrl)) {
            DynamicObjectCollection contEntrys = contract.getDynamicObjectCollection("billentry");
            boolean billclose = true;
            for (DynamicObject entry : contEntrys) {
                // Lines written back in this pass get a fresh status. A line is CLOSE only when
                // baseqty is nonzero and orderbaseqty is at least baseqty. For example, baseqty
                // 100 with orderbaseqty 100 gives CLOSE, 99 gives UNCLOSE, and baseqty 0 always
                // gives UNCLOSE.
                if (writeBackContEntry != null && writeBackContEntry.contains(entry.getPkValue())) {
                    // 判断是否 行关闭
                    // 有一行关闭不了，整单关闭不了
                    if (entry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) != 0
                            && entry.getBigDecimal("orderbaseqty")
                            .compareTo(entry.getBigDecimal("baseqty")) >= 0) {
                        entry.set("rowclosestatus",
                                BizCloseStatusEnum.CLOSE.getValue());
                    } else {
                        entry.set("rowclosestatus",
                                BizCloseStatusEnum.UNCLOSE.getValue());
                        billclose = false;
                    }
                } else {
                    // 根据行关闭状态去判断
                    if (BizCloseStatusEnum.UNCLOSE.getValue().equals(entry.getString("rowclosestatus"))) {
                        billclose = false;
                    }
                }
            }

            // One open line keeps the contract open. A contract with no lines, or with all lines
            // closed, is closed.
            if (billclose) {
                // 整单关闭
                contract.set("closestatus",
                        BizCloseStatusEnum.CLOSE.getValue());
                // The closer is set to the fixed administrator id and the close date to the
                // current time. Reopening clears both.
                contract.set("closer",
                        ContractPerformConst.ADMINISTRATORID);
                contract.set("closedate", new Date());
            } else {
                // 未关闭
                contract.set("closestatus",
                        BizCloseStatusEnum.UNCLOSE.getValue());
                contract.set("closer", null);
                contract.set("closedate", null);
            }
        }

    }

    /**
     * 按合同id行id分组单据
     *
     * @param bills
     * @return
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> groupBillsByConInfo(DynamicObject[] bills) {

        Map<Long, List<DynamicObject>> id_entrys = Arrays.stream(bills).flatMap(a -> a.getDynamicObjectCollection("billentry").stream()).collect(Collectors.groupingBy(a -> a.getLong("conbillid")));

        Map<Long, Map<Long, List<DynamicObject>>> billentryMap = new HashMap<>(id_entrys.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : id_entrys.entrySet()) {
            Long contId = entry.getKey();
            List<DynamicObject> entryValue = entry.getValue();
            Map<Long, List<DynamicObject>> conentryid_entry = entryValue.stream().collect(Collectors.groupingBy(a -> a.getLong("conbillentryid")));
            billentryMap.put(contId, conentryid_entry);
        }

        return billentryMap;
    }

    /**
     * 计数转换，原单位 --》 目标单位
     *
     * @param materialId
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @return
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // 结果数据
        BigDecimal desQty = BigDecimal.ZERO;
        // Any null input yields zero rather than an exception.
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            // 若有为空的数据，则结果数据为0
            desQty = BigDecimal.ZERO;
        } else {
            // 原数量 单位如果和目标单位 一样，原数量直接作为结果数量
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
                desQty = srcQty;
            } else {
                // 单位换算
                DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
                // A missing conversion record, or a zero denominator, leaves the result at zero.
                if (muConv != null) {
                    int numerator = muConv.getInt("numerator");
                    int denominator = muConv.getInt("denominator");
                    // 防止分母 为0 时出现除0异常
                    if (denominator != 0) {
                        // 计算精度
                        int unitPrecision = desUnit.getInt("precision");
                        // 计算精度模式
                        int account = desUnit.getInt("precisionaccount");
                        // BigDecimal 舍入模式：4 = ROUND_HALF_UP，1 = ROUND_DOWN，0 = ROUND_UP
                        int unitPrecisionType = 4;
                        // Precision account 2 rounds down, 3 rounds up, and any other value rounds
                        // half up.
                        if (account == 2) {
                            unitPrecisionType = 1;
                        } else if (account == 3) {
                            unitPrecisionType = 0;
                        }
                        // 按目标单位的精度和舍入模式计算
                        desQty = srcQty.multiply(new BigDecimal(numerator)).divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);

                    }
                }

            }
        }
        return desQty;
    }

    /**
     * 计算变更差量数据
     *
     * @param bill
     * @param srcBillEntrys
     */
    public static void reCalculateDifferenceData(DynamicObject bill, Map<Object, DynamicObject> srcBillEntrys) {
        // Rewrites B and C change lines in place as differences against their source lines, then
        // replaces the header totals with the sum over linked lines.
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        // 总金额
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 总税额
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // 总价税合计
        BigDecimal totalAllAmount = BigDecimal.ZERO;

        String billName = bill.getDynamicObjectType().getName();

        // 源单单据体id
        String srcEntryid = "";

        // Each change-bill form stores the source line id in its own field, so the field name is
        // chosen from the bill's entity name.
        if ("pm_xpurorderbill".equals(billName)) {
            srcEntryid = "sourceentryid";
        } else if ("pm_xspurorderbill".equals(billName)) {
            srcEntryid = "entrysrcid";
        } else if ("sm_xsalorder".equals(billName)) {
            srcEntryid = "srcbillentryid";
        } else if ("sm_xssalorder".equals(billName)) {
            srcEntryid = "entrysrcid";
        }

        // 没源单数据时不累计分录金额
        if (srcBillEntrys != null && !srcBillEntrys.isEmpty()) {
            for (DynamicObject entry : billEntry) {
                // B 修正变更  C 反冲变更
                String entryChangeType = entry.getString("entrychangetype");
                // 源单单据体id
                Long srcEntryId = entry.getLong(srcEntryid);
                Long conBillEntryId = entry.getLong("conbillentryid");

                // Only lines linked to both a contract line and a source line are adjusted and
                // summed. Lines of other change types are summed unchanged.
                if (Long.compare(conBillEntryId, 0L) != 0 && Long.compare(srcEntryId, 0L) != 0) {
                    switch (entryChangeType) {
                        case "B":
                        case "C":
                            // The map is looked up with the Long source line id, so its keys must
                            // be Long ids for a match.
                            updateModifyEntry(entry, srcBillEntrys.get(srcEntryId), entryChangeType);
                            break;
                        default:
                            break;
                    }

                    totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
                    totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));
                    totalAllAmount = totalAllAmount.add(entry.getBigDecimal("amountandtax"));
                }

            }
        }
        // These totals overwrite the header values, whatever they were before.
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);

        LOGGER.info(String.format(ResManager.loadKDString("合同履行-变更单差量计算，变更单id:%s ,单头.金额：%s ,单头.税额：%s ,单头.价税合计:%s", "", ""), bill.getPkValue(), bill.getBigDecimal("totalamount").toPlainString(), bill.getBigDecimal("totaltaxamount").toPlainString(), bill.getBigDecimal("totalallamount").toPlainString()));
        long endTime = System.currentTimeMillis();

        LOGGER.info(ResManager.loadKDString("合同履行-变更单差量计算，耗时:", "", "") + (endTime - startTime) + "ms");
    }

    /**
     * @Description:修改变更单单据体数据
     */
    private static void updateModifyEntry(DynamicObject entry, DynamicObject srcEntry, String entryChangeType) {
        // 没有对应的源单分录
        if (srcEntry == null) {
            // Without a matching source line the entry keeps its own values, but the caller still
            // adds them to the totals.
            return;
        }

        // 单据体参考实体 取源单的单据体
        entry.set("srcbillentity", srcEntry.getString("srcbillentity"));
        // C (reverse) replaces the line with the negated source values. For example, a source
        // amount of 100 becomes -100.
        if ("C".equals(entryChangeType)) {
            // C反冲变更
            entry.set("amount", srcEntry.getBigDecimal("amount").negate());
            entry.set("taxamount", srcEntry.getBigDecimal("taxamount").negate());
            entry.set("amountandtax", srcEntry.getBigDecimal("amountandtax").negate());
            // 基本单位数量
            entry.set("baseqty", srcEntry.getBigDecimal("baseqty").negate());
            entry.set("qty", srcEntry.getBigDecimal("qty").negate());
        } else {
            // B修正变更
            entry.set("amount", entry.getBigDecimal("amount").subtract(srcEntry.getBigDecimal("amount")));
            entry.set("taxamount", entry.getBigDecimal("taxamount").subtract(srcEntry.getBigDecimal("taxamount")));
            entry.set("amountandtax", entry.getBigDecimal("amountandtax").subtract(srcEntry.getBigDecimal("amountandtax")));
            // 基本单位数量
            entry.set("baseqty", entry.getBigDecimal("baseqty").subtract(srcEntry.getBigDecimal("baseqty")));
            entry.set("qty", entry.getBigDecimal("qty").subtract(srcEntry.getBigDecimal("qty")));
        }
    }

    /**
     * 获取开启订单控制的组织下的合同
     *
     * @return
     */
    public static Map<Long, DynamicObject> getEnableCtrlContract(Map<String, Set<Long>> contIdMap) {
        // Time spent here is recorded under a trace span and also logged.
        try (TraceSpan span = Tracer.create("ContractPerformCtrlHelper", "getEnableCtrlContract")) {
            long startTime = System.currentTimeMillis();
            Map<Long, DynamicObject> contMap = new HashMap<>(4);
            Set<String> entitySet = contIdMap.keySet();
            // An empty input returns an empty map without querying.
            if (entitySet.size() == 0) {
                return contMap;
            }
            // Only the first entity key chooses which control parameter is read. That one
            // parameter is then applied to the organisations of contracts from every entity in the
            // map.
            String entityName = (String) entitySet.toArray()[0];
            List<DynamicObject> conts = new ArrayList<>();
            // 所有的组织
            List<Long> allOrgs = new ArrayList<>();
            contIdMap.forEach((conmEntity, conmIdSet) -> {
                // Loads only the listed fields. These include the execution control, line
                // quantities, close fields and totals that contClose and the write-back read.
                DynamicObject[] contracts = BusinessDataServiceHelper.load(conmEntity,
                        "billno,org, type.excutecontrol, totalamount, totaltaxamount, totalallamount, orderallamount,closer, closestatus,closedate,billentry.seq, billentry.material"
                                + ", billentry.unit, billentry.baseunit, billentry.qty, billentry.orderbaseqty, billentry.orderqty,"
                                + "billentry.joinorderbaseqty, billentry.joinorderqty, billentry.baseqty, billentry.priceandtax, billentry.lineno, billentry.rowclosestatus"
                        , new QFilter[]{new QFilter("id", "in", conmIdSet)});
                for (DynamicObject contract : contracts) {
                    conts.add(contract);
                    // Organisation ids may repeat here, one for each contract.
                    allOrgs.add((Long) contract.getDynamicObject("org").getPkValue());
                }
            });
            Set<Long> ctlOrgs = getPerformCtlOrgsByEntity(entityName, allOrgs);

            // Keeps only contracts whose organisation has the parameter on, keyed by contract id.
            // The same contract id appearing twice would make toMap throw IllegalStateException.
            contMap = conts.stream().filter(a -> ctlOrgs.contains(a.getDynamicObject("org").getPkValue())).collect(Collectors.toMap(b -> (Long) b.getPkValue(), b -> b));

            long endTime = System.currentTimeMillis();
            LOGGER.info(ResManager.loadKDString("合同履行，查询开启订单控制的订单对应的合同，耗时:", "", "") + (endTime - startTime) + "ms");
            return contMap;
        }
    }

    /**
     * 获取单据合同id
     *
     * @param bills 单据
     * @return 合同id map
     */
    public static Map<String, Set<Long>> getContractIds(DynamicObject[] bills) {

        // Lines with no contract entity are skipped.
        List<DynamicObject> entryList = Arrays.stream(bills).map(bill -> bill.getDynamicObjectCollection(
                "billentry")).flatMap(billEntry -> billEntry.stream()
                .filter(entry -> !CommonUtils.isNull(entry.getDynamicObject("conbillentity")))).collect(Collectors.toList());
        Map<String, Set<Long>> contIdMap = new HashMap<>(16);
        // Contract ids are collected per contract entity number, and the sets remove duplicates.
        // For example, two lines pointing to contract 7 of "conm_purcontract" give
        // {"conm_purcontract": [7]}.
        entryList.forEach(entry -> {
            // 合同动态实体
            String conmEntity = entry.getDynamicObject("conbillentity").getString("number");
            // 合同单据id
            Long conmBillId = entry.getLong("conbillid");
            if (contIdMap.get(conmEntity) == null) {
                Set<Long> conmIdSet = new HashSet<>();
                conmIdSet.add(conmBillId);
                contIdMap.put(conmEntity, conmIdSet);
            } else {
                contIdMap.get(conmEntity).add(conmBillId);
            }
        });

        LOGGER.info(ResManager.loadKDString("查询合同id：" + JSON.toJSONString(contIdMap), "", ""));
        return contIdMap;
    }

    /**
     * 获取配置开启组织
     *
     * @param allOrg 所有组织
     * @return 配置开启组织
     */
    public static Set<Long> getPerformCtlOrgs(List<Long> allOrg) {
        long startTime = System.currentTimeMillis();
        // 参数控制
        Map<String, Object> purControlMap = AppParameterHelper.batchGetAppParameter("conm", "15", allOrg, "fpurorderctrl");

        // An organisation counts only when the parameter's string form is exactly "true". Each key
        // is parsed as a Long organisation id, so a non-numeric key would throw
        // NumberFormatException.
        Set<Long> controlOrg = purControlMap.entrySet().stream().filter(e -> "true".equals(String.valueOf(e.getValue()))).map(org -> Long.valueOf(org.getKey())).collect(Collectors.toSet());

        LOGGER.info(ResManager.loadKDString("合同履行，开启订单控制的组织 ：", "", "") + JSON.toJSONString(controlOrg));
        long endTime = System.currentTimeMillis();
        LOGGER.info(ResManager.loadKDString("合同履行，查询开启控制的组织耗时:", "", "") + (endTime - startTime) + "ms");
        return controlOrg;
    }

    /**
     * 根据合同实体查询组织控制参数
     *
     * @param entityName 合同实体
     * @param allOrg     所有组织id
     * @return
     */
    public static Set<Long> getPerformCtlOrgsByEntity(String entityName, List<Long> allOrg) {
        long startTime = System.currentTimeMillis();
        // Purchase contracts read fpurorderctrl and sales contracts read fsalorderctrl.
        String paramStr = "";

        // 合同实体，与其对应的参数
        if ("conm_purcontract".equals(entityName)) {
            paramStr = "fpurorderctrl";
        } else if ("conm_salcontract".equals(entityName)) {
            paramStr = "fsalorderctrl";
        }

        // 参数控制
        Map<String, Object> controlMap = AppParameterHelper.batchGetAppParameter("conm",
                "15", allOrg, paramStr);
        // Applies the same "true" filter and Long key parsing as getPerformCtlOrgs.
        Set<Long> controlOrg = controlMap.entrySet().stream().filter(e -> "true".equals(String.valueOf(e.getValue()))).map(org -> Long.valueOf(org.getKey())).collect(Collectors.toSet());

        LOGGER.info(ResManager.loadKDString("合同履行，开启订单控制的组织 ：", "", "") + JSON.toJSONString(controlOrg));
        long endTime = System.currentTimeMillis();
        LOGGER.info(ResManager.loadKDString("合同履行，查询开启控制的组织耗时:", "", "") + (endTime - startTime) + "ms");
        return controlOrg;

    }

    /**
     * 获取业务组织的合同履行控制生效时间
     * @param bills 合同
     * @return 业务组织Id-合同履行控制生效时间
     */
    public static Map<String, java.util.Date> getPerformOrgEnableTime(Collection<DynamicObject> bills){
        Map<String,java.util.Date> enableDateMap = new HashMap<>();
        // An empty collection returns an empty map without loading parameters.
        if (bills.isEmpty()){
            return enableDateMap;
        }
        List<Long> allOrg = bills.stream().map(v-> v.getLong("org.id")).collect(Collectors.toList());
        String appId = BizAppServiceHelp.getAppIdByAppNumber("conm");
        AppParam appParam=new AppParam();
        appParam.setActBookId(0L);
        appParam.setAppId(appId);
        appParam.setViewType("15");
        // Loads the conm application parameters of every bill's organisation in one batch, keyed
        // by organisation id.
        Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam,allOrg);
        String billFormId="";
        boolean isGet = false;
        // The loop stops after the first bill, so that bill's entity alone decides which pair of
        // parameters is read.
        for (DynamicObject bill : bills) {
            billFormId=bill.getDataEntityType().getName();
            isGet=true;
            if (isGet){
                break;
            }
        }
        String orderCtrlStr="";
        String enableTimeStr="";
        // 采购合同，与其对应的参数
        if ("conm_purcontract".equals(billFormId)) {
            orderCtrlStr="fpurorderctrl";
            enableTimeStr="fenabletime";
        }
        // 销售合同，与其对应的参数
        if ("conm_salcontract".equals(billFormId)) {
            orderCtrlStr="fsalorderctrl";
            enableTimeStr="fsalenabletime";
        }
        // Organisations whose control flag is "true" are mapped to their enable time, which is
        // null when no time is set. All other organisations are left out of the map.
        for (Map.Entry<String, Map<String,Object>> mapEntry : map.entrySet()) {
            String orgId = mapEntry.getKey();
            Map<String, Object> param = mapEntry.getValue();
            String fpurOrderCtrl = String.valueOf(param.get(orderCtrlStr));
            java.util.Date fenableTime =(java.util.Date) param.get(enableTimeStr);
            if ("true".equals(fpurOrderCtrl)) {
                enableDateMap.put(orgId, fenableTime);
            }
        }
        return enableDateMap;
    }
}
