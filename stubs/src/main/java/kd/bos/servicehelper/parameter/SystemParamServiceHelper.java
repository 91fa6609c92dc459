package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's parameter service: app parameters per (app, view type, org)
 * put in by the host side; bill-type parameters are store records of the parameter form.
 */
public final class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    private static String key(String appId, String viewType, Long orgId) {
        return appId + "|" + viewType + "|" + orgId;
    }

    /** Host-side setup: the parameters of an app for one org. */
    public static void putAppParameter(String appId, String viewType, Long orgId, Map<String, Object> params) {
        APP_PARAMS.put(key(appId, viewType, orgId), new HashMap<>(params));
    }

    /** Host-side setup: forgets every app parameter. */
    public static void clearAppParameters() {
        APP_PARAMS.clear();
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = APP_PARAMS.get(key(param.getAppId(), param.getViewType(), orgId));
            if (params != null) {
                result.put(String.valueOf(orgId), new HashMap<>(params));
            }
        }
        return result;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> params = APP_PARAMS.get(key(param.getAppId(), param.getViewType(), param.getOrgId()));
        return params == null ? null : new HashMap<>(params);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Map<String, Object> params = loadAppParameterFromCache(param);
        return params == null ? null : params.get(key);
    }

    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        List<DynamicObject> found = DataStore.find(paramFormId,
                new QFilter[] { new QFilter("billtype", "=", billTypeId) });
        return found.isEmpty() ? null : found.get(0);
    }
}
