/*
 * Gives ".doc" as the file format for generated contract attachments.
 */
package kd.scmc.conm.business.helper;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TemplateHelper {

    /*
     * 获取生成合同附件的文件格式
     */
    public static String getDocFileSuffix() {
        return ".doc";
    }
}
