package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's delete service, over the in-memory store. */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters, int batchSize) {
        return DataStore.delete(entity, filters);
    }
}
