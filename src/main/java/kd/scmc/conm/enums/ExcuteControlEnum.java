/*
 * Maps how a contract limits its orders to a code: by amount, quantity and price; by amount and
 * quantity; or by quantity alone.
 */
package kd.scmc.conm.enums;

/**
 * 合同执行控制，即履约校验的校验类型
 */
public enum ExcuteControlEnum {
    /**
     * 控制金额、数量和单价
     */
    AMOUNT_QTY_PRICE("M&N&P"),
    /**
     * 控制金额和数量
     */
    AMOUNT_QTY("M&N"),
    /**
     * 控制数量
     */
    QTY("NUM");

    private final String value;

    ExcuteControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
