package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/** Stand-in for the host platform's transaction scopes (see TXHandle). */
public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle handle = new TXHandle(open.isEmpty() ? null : open.peek());
        open.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
