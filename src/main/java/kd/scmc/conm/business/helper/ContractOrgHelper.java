/*
 * Narrows the settlement-organization picker on an entry row to the main organization's related
 * organizations, plus its own accounting company. OrgHelper supplies both. The company looked up
 * for each organization is kept in the page cache so that later opens of the picker skip the
 * lookup.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public class ContractOrgHelper {

    /**
     * F7 结算企业
     *
     * @param showParameter 显示参数
     * @param org 主组织
     * @param pageCache 界面缓存
     * @param fromViewType 来源视图
     */
    public static void beforeF7EntrySettleOrg(ListShowParameter showParameter, DynamicObject org,IPageCache pageCache,String fromViewType) {
        // Without a main organization, no filter is added and the picker is left unchanged.
        if (org != null) {
            //获取组织以及其下级组织
            Long orgId = (Long) org.getPkValue();
            Map<String, Object> orgRelation = OrgHelper.getOrgRelation(orgId, fromViewType, "10", "toorg");
            List<Long> orgIds = new ArrayList<>(16);
            if (orgRelation != null && orgRelation.get("orgId") != null) {
                orgIds = (List<Long>) orgRelation.get("orgId");
            }

            QFilter filter;
            // With no related organizations found, the picker falls back to every organization
            // marked as accounting.
            if (orgIds == null || orgIds.isEmpty()) {
                filter = new QFilter("fisaccounting", "=", Boolean.TRUE);
            } else {
                //获取组织的核算组织存储到缓存
                Long accountOrg = getSettleOrg(pageCache,orgId);
                //组织对应核算组织不在可执行的组织范围内，则加上
                if (accountOrg != null && !orgIds.contains(accountOrg)) {
                    orgIds.add(accountOrg);
                }
                filter = new QFilter("id", "in", orgIds);
            }
            // The filter is added to the existing QFilters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter);
            //移除结算组织F7的可执行组织范围参数，保证下次选择时执行过滤操作
            Map<String, Object> customParams = showParameter.getCustomParams();
            customParams.remove("orgRelation");
        }
    }

    /**
     * 获取组织的核算组织若为单据缓存中存在，则取缓存中的值
     *
     * @param pageCache 界面缓存
     * @param orgId 组织id
     * @return 核算组织的id
     */
    private static Long getSettleOrg(IPageCache pageCache, Long orgId) {
        // A null orgId gives null without touching the cache.
        if (orgId != null) {
            //需要注意缓存的Key
            String cacheKey = orgId + "&settleorg";
            String settleOrgCache = pageCache.get(cacheKey);
            // A cached empty string means an earlier lookup found no company. It returns null
            // without asking OrgHelper again.
            if (settleOrgCache != null) {
                if (StringUtils.isNotBlank(settleOrgCache)) {
                    return Long.valueOf(settleOrgCache);
                } else {
                    return null;
                }
            }
            Map<String, Object> map = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
            if (map != null && map.get("id") != null) {
                Long settleOrgId = (Long) map.get("id");
                pageCache.put(cacheKey, settleOrgId.toString());
                return settleOrgId;
            } else {
                // A missing company is cached as "" so that a repeat call stops at the cache check
                // above.
                pageCache.put(cacheKey, "");
                return null;
            }
        }

        return null;
    }

}
