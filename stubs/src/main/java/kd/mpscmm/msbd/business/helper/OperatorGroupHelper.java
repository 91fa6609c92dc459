package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Replacement for the shared supply-chain module's operator look-up: "bd_operator" records
 * (operatorid = the user, operatorgrpid = a group id) whose "bd_operatorgroup" record belongs to
 * the org ("createorg") and has the group type ("operatorgrouptype").
 */
public final class OperatorGroupHelper {
    private OperatorGroupHelper() {
    }

    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, long userId, String grpType) {
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject operator : DataStore.find("bd_operator",
                new QFilter[] { new QFilter("operatorid", "=", userId) })) {
            DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"),
                    "bd_operatorgroup");
            if (group != null && group.getLong("createorg.id") == orgId
                    && grpType.equals(group.getString("operatorgrouptype"))) {
                result.put("operator", operator);
                result.put("operatorgroup", group);
                break;
            }
        }
        return result;
    }
}
