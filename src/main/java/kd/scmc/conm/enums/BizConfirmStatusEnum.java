/*
 * Maps confirm states, pending or disabled, to the single-letter codes returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 确认状态
 */
public enum BizConfirmStatusEnum {
    /**
     * 待确认
     */
    UNCONFIRM("A"),
    /**
     * 不启用
     */
    INACTIVE("E");

    private final String value;

    BizConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
