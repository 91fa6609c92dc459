/*
 * Fixed snapshot of one order entry: its order id, entry id, sequence number, amount and price
 * including tax, and base quantity. All fields are final and set in the constructor, and there are
 * no setters.
 */
package kd.scmc.conm.business.pojo.performctrl;

import java.math.BigDecimal;

/**
 * 履约单（订单）分录
 */
public class PerformBillEntryInfo {

    private final Long orderId;
    private final Long orderEntryId;
    private final int seq;
    private final BigDecimal amountAndTax;
    private final BigDecimal priceAndTax;
    private final BigDecimal baseQty;

    /**
     * Arguments follow the field order. amountAndTax and priceAndTax are adjacent BigDecimals, so
     * swapping them still compiles.
     */
    public PerformBillEntryInfo(Long orderId, Long orderEntryId, int seq, BigDecimal amountAndTax,
            BigDecimal priceAndTax, BigDecimal baseQty) {
        this.orderId = orderId;
        this.orderEntryId = orderEntryId;
        this.seq = seq;
        this.amountAndTax = amountAndTax;
        this.priceAndTax = priceAndTax;
        this.baseQty = baseQty;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Long getOrderEntryId() {
        return orderEntryId;
    }

    public int getSeq() {
        return seq;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }
}
