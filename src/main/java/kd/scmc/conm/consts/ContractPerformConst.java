/*
 * Holds the user id recorded as closer of contracts that close automatically.
 */
package kd.scmc.conm.consts;

/**
 * 合同履行常量
 */
public class ContractPerformConst {

    /**
     * 系统管理员用户id，自动关闭合同时作为关闭人
     */
    public static final Long ADMINISTRATORID = 1L;

    private ContractPerformConst() {
    }
}
