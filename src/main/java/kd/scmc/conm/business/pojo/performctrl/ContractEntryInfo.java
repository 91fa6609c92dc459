/*
 * Describes one contract entry, with its price including tax, its base quantity and its ordered
 * base quantity, and collects the order entries that reference it. Only baseOrderQty can change
 * after construction. The reference list starts empty and grows through addPerformBillInfo.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 合同分录及引用它的履约单分录
 */
public class ContractEntryInfo {

    private final Long conEntryId;
    private final int seq;
    private final BigDecimal priceAndTax;
    private final BigDecimal baseQty;
    /**
     * The only field with a setter, so the ordered quantity can be updated after construction.
     */
    private BigDecimal baseOrderQty;
    private final List<PerformBillEntryInfo> performBillInfo = new ArrayList<>();

    public ContractEntryInfo(Long conEntryId, int seq, BigDecimal priceAndTax, BigDecimal baseQty,
            BigDecimal baseOrderQty) {
        this.conEntryId = conEntryId;
        this.seq = seq;
        this.priceAndTax = priceAndTax;
        this.baseQty = baseQty;
        this.baseOrderQty = baseOrderQty;
    }

    public void addPerformBillInfo(PerformBillEntryInfo entryInfo) {
        performBillInfo.add(entryInfo);
    }

    public Long getConEntryId() {
        return conEntryId;
    }

    public int getSeq() {
        return seq;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public BigDecimal getBaseOrderQty() {
        return baseOrderQty;
    }

    public void setBaseOrderQty(BigDecimal baseOrderQty) {
        this.baseOrderQty = baseOrderQty;
    }

    /**
     * Returns the live list, so callers can add to it directly.
     */
    public List<PerformBillEntryInfo> getPerformBillInfo() {
        return performBillInfo;
    }
}
