/*
 * Bundles a contract's bill number, id, total amount and ordered amount with its check type and
 * the entries that order bills reference. orderAllAmount is the only scalar with a setter. Entries
 * are added through addContractEntryInfo, or through the live list that getContractEntryInfo
 * returns.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 履约校验数据包：合同及其被引用的分录
 */
public class ContractInfo {

    private final String billno;
    private final Long contractId;
    private final BigDecimal totalAllAmount;
    /**
     * Can be updated after construction, unlike totalAllAmount.
     */
    private BigDecimal orderAllAmount;
    private final String demension;
    private final List<ContractEntryInfo> contractEntryInfo = new ArrayList<>();

    public ContractInfo(String billno, Long contractId, BigDecimal totalAllAmount, BigDecimal orderAllAmount,
            String demension) {
        this.billno = billno;
        this.contractId = contractId;
        this.totalAllAmount = totalAllAmount;
        this.orderAllAmount = orderAllAmount;
        this.demension = demension;
    }

    public void addContractEntryInfo(ContractEntryInfo entryInfo) {
        contractEntryInfo.add(entryInfo);
    }

    public String getBillno() {
        return billno;
    }

    public Long getContractId() {
        return contractId;
    }

    public BigDecimal getTotalAllAmount() {
        return totalAllAmount;
    }

    public BigDecimal getOrderAllAmount() {
        return orderAllAmount;
    }

    public void setOrderAllAmount(BigDecimal orderAllAmount) {
        this.orderAllAmount = orderAllAmount;
    }

    /**
     * 校验类型，即合同类型的执行控制
     */
    public String getDemension() {
        return demension;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ContractEntryInfo> getContractEntryInfo() {
        return contractEntryInfo;
    }
}
