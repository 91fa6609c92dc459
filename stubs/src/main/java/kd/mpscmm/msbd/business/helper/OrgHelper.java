package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Replacement for the shared supply-chain module's org look-ups, from "bos_org_relation" records,
 * "bos_org" records ("company") and the user's departments. "toorg" asks for the orgs the given
 * org relates to, "fromorg" for the orgs that relate to it.
 */
public final class OrgHelper {
    private OrgHelper() {
    }

    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromViewType, String toViewType,
            String direct) {
        List<Long> ids = OrgUnitServiceHelper.relatedOrgIds(orgId, fromViewType, toViewType, "fromorg".equals(direct),
                null);
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "bos_org");
    }

    public static Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType,
            String direct) {
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", OrgUnitServiceHelper.relatedOrgIds(orgId, fromViewType, toViewType, "fromorg".equals(direct),
                null));
        return map;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyAccounting) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null || org.getDynamicObject("company") == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", org.getLong("company.id"));
        return map;
    }

    public static DynamicObject getDefaultDepartmentObject(Long userId) {
        List<Long> depts = UserServiceHelper.getUserDepartments(userId, false, false);
        return depts.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(depts.get(0), "bos_org");
    }
}
