package kd.mpscmm.msbd.common.enums;

/** Replacement for the shared supply-chain module's exchange types: "1" is an indirect quote. */
public enum ExchangeTypeEnum {
    DIRECTRATE("0"), INDIRECTRATE("1");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isIndirectRate(String exchangeType) {
        return INDIRECTRATE.value.equals(exchangeType);
    }
}
