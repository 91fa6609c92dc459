/*
 * Maps sign states, signed or disabled, to the single-letter codes returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 签署状态
 */
public enum BizSignStatusEnum {
    /**
     * 已签署
     */
    SIGN("B"),
    /**
     * 不启用
     */
    INACTIVE("E");

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
