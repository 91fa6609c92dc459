package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's user service: users are "bos_user" records (rows "entryentity" with "dpt"). */
public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Long> getUserDepartments(long userId, boolean includeSub, boolean includePartJob) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("dpt") != null) {
                    depts.add(row.getLong("dpt.id"));
                }
            }
        }
        return depts;
    }
}
