package kd.bos.ext.scmc.taxc;

/** Stand-in for the host's tax calculation types (only the one the project reads). */
public enum TaxCalcTypeEnum {
    adv
}
