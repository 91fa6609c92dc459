/*
 * Maps direct and indirect exchange-rate conversion to the codes 0 and 1 returned by getValue.
 */
package kd.scmc.conm.enums;

/**
 * 汇率换算方式
 */
public enum ExChangeTypeEnum {
    /**
     * 直接汇率
     */
    DIRECTRATE("0"),
    /**
     * 间接汇率
     */
    INDIRECTRATE("1");

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
