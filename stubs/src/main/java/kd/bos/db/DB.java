package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's id generator: one increasing sequence. */
public final class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private DB() {
    }

    public static long genLongId(String table) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }
}
