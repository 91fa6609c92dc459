package kd.bos.servicehelper;

import stubs.cooperate.CooperatePartyService;
import stubs.wbs.BdWbsService;

/**
 * Stand-in for the host platform's service dispatcher: routes to the replacements of the services
 * this project reaches (the host's WBS service and the cooperating party's service).
 */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if ("BdWbsService".equals(service) && "queryBdWbs".equals(method)) {
            return BdWbsService.queryBdWbs((String) args[0], (String) args[1]);
        }
        if (CooperatePartyService.SERVICE.equals(service) && "sync".equals(method)) {
            return CooperatePartyService.sync(args[0]);
        }
        throw new IllegalArgumentException("no service " + cloud + "/" + app + "/" + service + "." + method);
    }
}
