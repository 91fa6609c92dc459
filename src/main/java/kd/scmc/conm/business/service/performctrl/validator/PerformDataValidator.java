/*
 * Checks purchase or sales order lines linked to a contract against that contract's quantities,
 * tax-inclusive amount and tax-inclusive unit prices. execute turns a check-type code into an
 * ordered set of checks and runs them against the stored contract. Each check appends errors to
 * the shared errorInfos list through addErrorMessage, and execute returns that list. qtyCheck and
 * amountCheck write accepted running totals back into the ContractInfo objects. validateContext
 * keeps the ids of failing orders across calls on the same instance.
 */
package kd.scmc.conm.business.service.performctrl.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.pojo.performctrl.ContractEntryInfo;
import kd.scmc.conm.business.pojo.performctrl.ContractInfo;
import kd.scmc.conm.business.pojo.performctrl.PerformBillEntryInfo;

public class PerformDataValidator implements IPerformDataValidator<ContractInfo> {

    private final static Log logger = LogFactory.getLog(PerformDataValidator.class);
    private ContractInfo data;
    /**
     * execute never clears this map, so the failing-order sets grow over every call made on this
     * instance.
     */
    private Map<String, Object> validateContext = new HashMap<>();
    /**
     * Cleared at the start of each execute. execute returns this same list object, so a later
     * execute empties a list a caller may still hold.
     */
    private List<OperateErrorInfo> errorInfos = new ArrayList<>();

    @Override
    public List<OperateErrorInfo> execute(ContractInfo contractInfo, String operateKey, String checkType) {
        errorInfos.clear();// 清空错误信息
        // Returns an empty list on missing input. data then still refers to the previous contract,
        // if any.
        if (contractInfo == null || StringUtils.isEmpty(operateKey) || StringUtils.isEmpty(checkType)) {
            return errorInfos;
        }
        data = contractInfo;

        // Insertion order fixes the run order. For example, M&N&P runs amount first, then qty,
        // then price.
        Set<String> actions = new LinkedHashSet<>();

        switch (checkType) {
            case "M&N": {
                actions.add("amount");
                actions.add("qty");
                break;
            }

            case "M&P": {
                actions.add("amount");
                actions.add("price");
                break;
            }
            case "M&N&P": {
                actions.add("amount");
                actions.add("qty");
                actions.add("price");
                break;
            }
            case "NUM": {
                actions.add("qty");
                break;
            }
            case "PRI": {
                actions.add("price");
                break;
            }
            case "MON": {
                actions.add("amount");
                break;
            }
            case "NAN": {
                return errorInfos;
            }
            // An unknown code adds no checks, so execute returns an empty list, the same as for
            // NAN.
            default:
                break;
        }

        for (String action : actions) {
            if (action.equals("qty")) {
                qtyCheck();
                continue;
            }
            if (action.equals("amount")) {
                amountCheck();
                continue;
            }
            if (action.equals("price")) {
                priceCheck();
            }
        }
        return errorInfos;
    }

    @Override
    public List<OperateErrorInfo> qtyCheck() {
        List<OperateErrorInfo> result = new ArrayList<>();
        Set<Long> errorQtyBillIds =
            (Set<Long>)validateContext.computeIfAbsent("failQtyBills", a -> new HashSet<Long>());

        String billno = data.getBillno();
        List<ContractEntryInfo> contractEntryInfo = data.getContractEntryInfo();
        // 校验
        for (ContractEntryInfo conEntry : contractEntryInfo) {
            int seq = conEntry.getSeq();
            BigDecimal baseQty = conEntry.getBaseQty();// 合同物料数量
            BigDecimal baseOrderQty = conEntry.getBaseOrderQty();// 已订货数量
            List<PerformBillEntryInfo> performBillInfo = conEntry.getPerformBillInfo();// 采购订单信息集合

            // 如果数量有负数，则汇总后一定为负数，在升序排序的情况下负数排序应该在最前面
            // 同一采购订单的情况下，采购订单物料明细也按照升序排序
            performBillInfo.sort(
                Comparator.comparing((PerformBillEntryInfo a) -> a.getBaseQty().compareTo(BigDecimal.ZERO))
                    .thenComparingLong(b -> b.getOrderId()));

            // After sorting, negative quantities come first, then zeros, then positives, each
            // group by ascending order id. For example, with 95 already ordered against 100 and
            // lines of +10 and -10, the -10 is applied first to give 85, and then the +10 gives
            // 95. Applying +10 first would have reached 105 and failed.
            for (PerformBillEntryInfo entryInfo : performBillInfo) {
                Long orderId = entryInfo.getOrderId();// 单据id
                Long orderEntryId = entryInfo.getOrderEntryId();// 明细id
                BigDecimal entryInfoBaseQty = entryInfo.getBaseQty(); // 采购订单明细数量
                int entryInfoSeq = entryInfo.getSeq(); // 采购物料明细行号

                BigDecimal add = entryInfoBaseQty.add(baseOrderQty);
                // Each line is accepted only if the running total stays within 0 to baseQty. For
                // example, with baseQty 100 and 60 already ordered, a line of 30 gives 90 and is
                // accepted. A following line of 20 gives 110 and is rejected.
                if (!(add.compareTo(baseQty) <= 0 && add.compareTo(BigDecimal.ZERO) >= 0)) {
                    // 错误的采购订单单据
                    errorQtyBillIds.add(orderId);

                    String message = ResManager.loadKDString("物料明细第%1$d行，对应的合同%2$s的物料明细第%3$d行的已订货数量超额 。", "PerformDataValidator_1", "scmc-conm-business", new Object[0]);
                    String msg = String.format(message, entryInfoSeq, billno, seq);
                    addErrorMessage(orderId, orderEntryId, entryInfoSeq, msg, "qty");
                } else {
                    // Only accepted lines advance the running total, and it is written back to the
                    // contract entry. A rejected line does not move it, and the next line is
                    // tested against the last accepted total.
                    baseOrderQty = add;
                    conEntry.setBaseOrderQty(baseOrderQty);// 重新设已订货数量
                }
            }
        }
        return result;
    }

    @Override
    public List<OperateErrorInfo> amountCheck() {
        List<OperateErrorInfo> result = new ArrayList<>();
        Map<Long, Set<Long>> errorAmountMap = (Map<Long, Set<Long>>)validateContext.computeIfAbsent("failAmountBills",
            a -> new HashMap<Long, Set<Long>>());
        // Failing orders are tracked per contract id. add returning false later stops an order
        // from being reported twice for the same contract.
        Set<Long> errorAmountBillIds = errorAmountMap.computeIfAbsent(data.getContractId(), b -> new HashSet<>());

        String billno = data.getBillno();

        BigDecimal orderAllAmount = data.getOrderAllAmount();// 已订货含税金额
        BigDecimal totalAmountAndTax = data.getTotalAllAmount();// 合同含税总额
        List<ContractEntryInfo> contractEntryInfo = data.getContractEntryInfo();// 合同物料明细
        List<PerformBillEntryInfo> performBillEntryInfos =
            contractEntryInfo.stream().flatMap(a -> a.getPerformBillInfo().stream()).collect(Collectors.toList());

        // 采购订单排序结果
        // 如果金额有负数，则汇总后一定为负数，在升序排序的情况下负数排序在最前面
        performBillEntryInfos.sort(
            Comparator.comparing((PerformBillEntryInfo a) -> (a.getAmountAndTax() == null ? BigDecimal.ZERO
                    : a.getAmountAndTax()).compareTo(BigDecimal.ZERO))
                .thenComparingLong(b -> b.getOrderId()));

        // 采购订单含税总额，累加条件：同一采购订单、采购订单物料明细排序、采购订单含税总额值可能有负数
        BigDecimal writeAmount = BigDecimal.ZERO;
        // Sums the amounts of all linked lines across every contract entry into one total,
        // counting a null amount as zero.
        Set<Long> orderIds = new HashSet<>(10);
        // 计算采购订单金额总额
        for (PerformBillEntryInfo entryInfo : performBillEntryInfos) {
            // 单据id
            orderIds.add(entryInfo.getOrderId());
            // 含税金额
            BigDecimal amountAndTax =
                entryInfo.getAmountAndTax() == null ? BigDecimal.ZERO : entryInfo.getAmountAndTax();
            // 采购订单含税金额累积
            writeAmount = writeAmount.add(amountAndTax);
        }

        // 完全大于零 完全小于合同 is ok
        BigDecimal calOrderAllAmount = writeAmount.add(orderAllAmount);
        // The whole total either fits or fails. For example, with 500 already ordered, a contract
        // total of 1000 and 600 incoming, the sum is 1100, so every involved order is flagged and
        // orderAllAmount stays at 500.
        if (calOrderAllAmount.compareTo(totalAmountAndTax) <= 0 && calOrderAllAmount.compareTo(BigDecimal.ZERO) >= 0) {
            // 属于正常状态.累加值
            orderAllAmount = calOrderAllAmount;
            data.setOrderAllAmount(orderAllAmount);

        } else {
            for (Long orderId : orderIds) {
                // Each order gets at most one amount error per contract over the instance's
                // lifetime. The entry id and row are 0 because the failure applies to the whole
                // contract.
                if (errorAmountBillIds.add(orderId)) {
                    String message = ResManager.loadKDString("合同“%s”的已订货金额已超额。", "PerformDataValidator_3", "scmc-conm-business", new Object[0]);
                    String msg = String.format(message, billno);
                    addErrorMessage(orderId, 0L, 0, msg, "amount");
                    logger.info("amount-validate:" + writeAmount.toPlainString() + " + " + orderAllAmount.toPlainString()
                        + ">" + totalAmountAndTax.toPlainString());
                }
            }
        }
        return result;
    }

    @Override
    public List<OperateErrorInfo> priceCheck() {
        List<OperateErrorInfo> result = new ArrayList<>();

        String billno = data.getBillno();
        List<ContractEntryInfo> contractEntryInfo = data.getContractEntryInfo();
        for (ContractEntryInfo entryInfo : contractEntryInfo) {
            BigDecimal priceAndTax = entryInfo.getPriceAndTax();
            int conSeq = entryInfo.getSeq();
            // 关联采购订单信息
            List<PerformBillEntryInfo> performBillInfo = entryInfo.getPerformBillInfo();
            for (PerformBillEntryInfo abstractEntryInfo : performBillInfo) {
                BigDecimal price = abstractEntryInfo.getPriceAndTax();
                Long orderId = abstractEntryInfo.getOrderId();// 单据id
                Long orderEntryId = abstractEntryInfo.getOrderEntryId();// 明细id
                int seq = abstractEntryInfo.getSeq();// 明细行号

                // compareTo ignores scale, so 10.0 and 10.00 match. Any other difference flags the
                // line, whether the price is higher or lower.
                if (price.compareTo(priceAndTax) != 0) {
                    // 错误信息
                    String message = ResManager.loadKDString("物料明细第%1$d行“含税单价”，与合同“%2$s”的物料明细第%3$d行的“含税单价”不一致。", "PerformDataValidator_4", "scmc-conm-business", new Object[0]);
                    String msg = String.format(message, seq, billno, conSeq);
                    addErrorMessage(orderId, orderEntryId, seq, msg, "price");
                }
            }
        }
        return result;
    }

    public void addErrorMessage(Long Id, Long entryId, int seq, String msg, String field) {
        // Built with an empty error code at Error level, carrying the order id and the order line
        // id.
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, Id, entryId);
        errorInfo.setMessage(msg);
        // The row index is the order line's sequence number, and the field key names which check
        // failed: qty, amount or price.
        errorInfo.setRowIndex(seq);
        errorInfo.setFieldKey(field);
        if (errorInfos != null) {
            errorInfos.add(errorInfo);
        }
    }
}
