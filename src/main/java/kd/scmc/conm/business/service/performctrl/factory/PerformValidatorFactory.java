/*
 * Picks the performance-data validator for a form id. Each of the six listed purchase and sales
 * order forms gets a new PerformDataValidator, so no validation state is shared between callers.
 */
package kd.scmc.conm.business.service.performctrl.factory;

import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.conm.business.service.performctrl.validator.IPerformDataValidator;
import kd.scmc.conm.business.service.performctrl.validator.PerformDataValidator;

/**
 * 按表单标识获取履约数据校验器
 */
public class PerformValidatorFactory {

    public static IPerformDataValidator getValidatorByFormId(String formId) {
        if (StringUtils.isNotEmpty(formId)) {
            switch (formId) {
                case "pm_purorderbill":
                case "pm_xpurorderbill":
                case "pm_xspurorderbill":
                case "sm_salorder":
                case "sm_xsalorder":
                case "sm_xssalorder":
                    return new PerformDataValidator();
                default:
                    break;
            }
        }
        // Null, empty or unlisted form ids return null, so callers must check for null before
        // validating.
        return null;
    }
}
