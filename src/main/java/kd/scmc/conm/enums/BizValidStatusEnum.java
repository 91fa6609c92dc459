/*
 * Maps the not-yet-valid and valid states to the codes A and B returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 生效状态
 */
public enum BizValidStatusEnum {
    /**
     * 未生效
     */
    UNVALID("A"),
    /**
     * 已生效
     */
    VALID("B");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
