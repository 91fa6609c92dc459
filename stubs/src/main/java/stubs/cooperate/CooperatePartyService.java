package stubs.cooperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for the cooperating party's service: keeps the events it received per bill and
 * answers which bills it took; refuses a call without bills, entity or event.
 */
public final class CooperatePartyService {
    public static final String SERVICE = "CooperateService";
    private static final Map<Object, List<Map<String, Object>>> EVENTS = new ConcurrentHashMap<>();

    private CooperatePartyService() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> sync(Object request) {
        Map<String, Object> event = (Map<String, Object>) request;
        List<Object> billIds = (List<Object>) event.get("billIds");
        Map<String, Object> answer = new HashMap<>();
        if (billIds == null || billIds.isEmpty() || event.get("entity") == null || event.get("event") == null) {
            answer.put("success", Boolean.FALSE);
            answer.put("message", "bills, entity and event are required");
            return answer;
        }
        for (Object billId : billIds) {
            EVENTS.computeIfAbsent(billId, k -> new ArrayList<>()).add(new HashMap<>(event));
        }
        answer.put("success", Boolean.TRUE);
        answer.put("message", billIds.size() + " bill(s) taken");
        answer.put("data", new ArrayList<>(billIds));
        return answer;
    }

    /** The events received for a bill, in order. */
    public static List<Map<String, Object>> eventsOf(Object billId) {
        return EVENTS.getOrDefault(billId, new ArrayList<>());
    }
}
