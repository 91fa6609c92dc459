/*
 * Reads the app-level isrowcancel parameter for organization 0. Only a value whose string form is
 * "true" counts as enabled.
 */
package kd.scmc.conm.business.helper;

/**
 * 合同变更单帮助类
 */
public class XContractHelper {

    /**
     * 变更单是否允许行注销：合同管理应用参数 isrowcancel（应用级，组织 0），未设置时为否
     */
    public static Boolean isRowCancel(String xEntityName) {
        Object value = AppParameterHelper.getAppParameterByFormId(xEntityName, 0L, "isrowcancel");
        return Boolean.valueOf("true".equals(String.valueOf(value)));
    }
}
