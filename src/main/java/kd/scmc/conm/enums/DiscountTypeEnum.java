/*
 * Maps the discount methods (a percentage rate, a per-unit amount or a fixed total) to the codes
 * A, B and C.
 */
package kd.scmc.conm.enums;

/**
 * 折扣方式，与共享模块的折扣方式取值一致
 */
public enum DiscountTypeEnum {
    /**
     * 折扣率(%)
     */
    DISRATE("A"),
    /**
     * 单位折扣额
     */
    UNITDIS("B"),
    /**
     * 折扣额
     */
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
