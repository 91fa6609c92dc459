package kd.mpscmm.msbd.common.enums;

/** Replacement for the shared supply-chain module's discount types. */
public enum DiscountTypeEnum {
    DISRATE("A"), UNITDIS("B"), FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
