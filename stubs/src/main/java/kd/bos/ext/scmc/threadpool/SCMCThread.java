/*
 * Tasks of one type run in order on one daemon thread.
 */
package kd.bos.ext.scmc.threadpool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the host's task pools: one background thread per task type. */
public class SCMCThread {
    private static final Map<SCMCTaskType, SCMCThread> POOLS = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "scmc-task");
        t.setDaemon(true);
        return t;
    });

    public static SCMCThread get(SCMCTaskType type) {
        return POOLS.computeIfAbsent(type, k -> new SCMCThread());
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
