package kd.bos.servicehelper;

import java.util.Date;

/** Stand-in for the host platform's server time. */
public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
