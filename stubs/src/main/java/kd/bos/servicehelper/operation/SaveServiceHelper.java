package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the host platform's save service: stores deep copies, new bills and rows get ids. */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DataStore.save(bills[i]);
            ids[i] = bills[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }
}
