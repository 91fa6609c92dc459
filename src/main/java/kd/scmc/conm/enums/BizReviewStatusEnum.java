/*
 * Maps review states, passed or disabled, to the single-letter codes returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 审阅状态
 */
public enum BizReviewStatusEnum {
    /**
     * 已通过
     */
    PASS("C"),
    /**
     * 不启用
     */
    INACTIVE("E");

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
