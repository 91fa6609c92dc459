package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's org service, over "bos_org_relation" records (fromorg, toorg,
 * fromviewtype, toviewtype, number). A direct type "fromorg" looks from the to side back.
 */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean backward = "fromorg".equals(param.getDirectViewType());
        return relatedOrgIds(param.getOrgId(), param.getFromViewType(), param.getToViewType(), backward,
                param.getNumber());
    }

    /** The ids of the orgs related to an org; blank view types and relation number match any. */
    public static List<Long> relatedOrgIds(long orgId, String fromViewType, String toViewType, boolean backward,
            String number) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(backward ? "toorg" : "fromorg", "=", orgId));
        if (fromViewType != null && !fromViewType.trim().isEmpty() && !"null".equals(fromViewType)) {
            filters.add(new QFilter("fromviewtype", "=", fromViewType));
        }
        if (toViewType != null && !toViewType.trim().isEmpty() && !"null".equals(toViewType)) {
            filters.add(new QFilter("toviewtype", "=", toViewType));
        }
        if (number != null && !number.trim().isEmpty() && !"null".equals(number)) {
            filters.add(new QFilter("number", "=", number));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : DataStore.find("bos_org_relation", filters.toArray(new QFilter[0]))) {
            ids.add(relation.getLong(backward ? "fromorg.id" : "toorg.id"));
        }
        return ids;
    }
}
