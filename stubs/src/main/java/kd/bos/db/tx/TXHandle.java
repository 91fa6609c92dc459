package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's transaction handle: the outermost handle of a thread (or a
 * requiresNew handle) snapshots the store and restores it on close when a rollback was marked.
 */
public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(TXHandle owner) {
        this.owner = owner;
        this.snapshot = owner == null ? DataStore.snapshot() : null;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.end(this);
        if (owner == null && rollback) {
            DataStore.restore(snapshot);
        }
    }
}
