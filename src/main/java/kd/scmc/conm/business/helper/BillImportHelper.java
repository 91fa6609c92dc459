package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据来源
 *
 */
public class BillImportHelper {

    /**
     * 是否导入
     * @param billcretype 单据来源
     * @return Boolean
     */
    @SdkDeprecated
    public static boolean isImport(String billcretype){
        //billcretype 单据来源 为 1 时不是导入
        if ("1".equals(billcretype)){
            // Only "1" counts as not imported; null and every other value, including "2" and "3",
            // return true.
            return false;
        }
        return true;
    }

    /**
     * @param billcretype 单据来源
     * @return Boolean
     */
    public static boolean isAPI(String billcretype){
        //billcretype 单据来源 3-API
        return "3".equals(billcretype);
    }

    /**
     * 更新编辑界面单据来源缓存
     * @param pageCache 界面缓存
     * @param sourceDataList 引入源单实体列表
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        // Each row overwrites the same key, so only the last row's value stays; an empty list
        // leaves the cache unchanged.
        for (Map<String, Object> sourceData: sourceDataList){
            if (sourceData.get("billcretype") != null) {
                //更新单据来源
                pageCache.put("billcretype", (String) sourceData.get("billcretype"));
            } else {
                // A row without billcretype is recorded as "1".
                pageCache.put("billcretype", "1");
            }
        }
    }

    /**
     * 是否手工
     * @param billcretype 单据来源
     * @return Boolean
     */
    public static boolean isManual(String billcretype){
        //billcretype 单据来源 不是 1、2、3 时视为手工
        if ("1".equals(billcretype) || "2".equals(billcretype) || "3".equals(billcretype)){
            // Null and any value other than 1, 2 or 3 count as manual.
            return false;
        }
        return true;
    }
}
