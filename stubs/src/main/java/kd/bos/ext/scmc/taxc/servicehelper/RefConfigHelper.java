package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's tracing configuration: which entities trace which record entity. */
public final class RefConfigHelper {
    private static final Set<String> TRACING = ConcurrentHashMap.newKeySet();

    private RefConfigHelper() {
    }

    /** Host-side setup: turns tracing of a record entity on (true) or off for an entity. */
    public static void setTracing(String entity, String recordEntity, boolean on) {
        if (on) {
            TRACING.add(entity + "|" + recordEntity);
        } else {
            TRACING.remove(entity + "|" + recordEntity);
        }
    }

    public static boolean isExistTracingBillNote(String entity, String recordEntity) {
        return TRACING.contains(entity + "|" + recordEntity);
    }
}
