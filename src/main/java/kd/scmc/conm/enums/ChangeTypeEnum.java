/*
 * Maps the change type of a change-bill row (add, update or cancel) to the codes A, B and C.
 */
package kd.scmc.conm.enums;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {
    /**
     * 新增
     */
    ADDNEW("A"),
    /**
     * 修改
     */
    UPDATE("B"),
    /**
     * 注销
     */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
