/*
 * Buffers log lines per thread with a level prefix, and on release writes them as one info entry
 * and drops the thread's buffer. The buffer is static, so every instance, including the shared one
 * from getLog, writes into the same per-thread list.
 */
package kd.scmc.conm.business.service.writeback;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 反写日志：按线程收集，release 时统一输出并清空
 */
public class WriteLogService {

    private static final Log logger = LogFactory.getLog(WriteLogService.class);
    private static final WriteLogService LOG = new WriteLogService();
    private static final ThreadLocal<List<String>> LINES = ThreadLocal.withInitial(ArrayList::new);

    public static WriteLogService getLog() {
        return LOG;
    }

    public void debug(String msg) {
        LINES.get().add("DEBUG " + msg);
    }

    public void info(String msg) {
        LINES.get().add("INFO " + msg);
    }

    public void warn(String msg) {
        LINES.get().add("WARN " + msg);
    }

    public void error(String msg) {
        LINES.get().add("ERROR " + msg);
    }

    /**
     * 输出当前线程收集的日志并清空
     */
    public void release() {
        List<String> lines = LINES.get();
        if (!lines.isEmpty()) {
            // The lines are joined with the platform line separator, and DEBUG and ERROR lines are
            // written at info level too.
            logger.info(String.join(System.lineSeparator(), lines));
        }
        // remove is used instead of clear, so a pooled thread gets a fresh list the next time it
        // logs.
        LINES.remove();
    }
}
