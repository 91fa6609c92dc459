package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/** Replacement for the shared supply-chain module's metadata utilities. */
public final class MetadataUtils {
    private MetadataUtils() {
    }

    public static boolean checkProperty(DynamicObject obj, String property) {
        return obj != null && obj.containsProperty(property);
    }
}
