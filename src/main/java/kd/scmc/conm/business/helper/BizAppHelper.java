/*
 * Reads the form's cached configuration and returns the organization function of the app that owns
 * the form, or null when the form id has no configuration.
 */
package kd.scmc.conm.business.helper;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 业务应用帮助类
 */
public class BizAppHelper {

    /**
     * 表单所属应用的组织视图类型
     */
    public static String getBizAppOrgFuncByFormId(String formId) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        return formConfig == null ? null : BizAppServiceHelp.getBizAppOrgFunc(formConfig.getAppId());
    }
}
