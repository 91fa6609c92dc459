package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's app registry: app numbers to ids and org view types. */
public final class BizAppServiceHelp {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();
    private static final Map<String, String> ORG_FUNCS = new ConcurrentHashMap<>();

    private BizAppServiceHelp() {
    }

    /** Host-side setup: an app's number, id and org view type. */
    public static void register(String appNumber, String appId, String orgFunc) {
        IDS.put(appNumber, appId);
        ORG_FUNCS.put(appNumber, orgFunc);
    }

    public static String getAppIdByAppNumber(String appNumber) {
        return IDS.get(appNumber);
    }

    public static String getBizAppOrgFunc(String appNumber) {
        return ORG_FUNCS.get(appNumber);
    }
}
