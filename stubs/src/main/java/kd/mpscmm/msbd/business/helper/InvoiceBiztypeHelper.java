package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Replacement for the shared supply-chain module's invoice business type look-up:
 * "msbd_invoicebiztype" records of the app ("app"), the one of the invoice category
 * ("invoicecategory") first, else the app's default ("isdefault").
 */
public final class InvoiceBiztypeHelper {
    private InvoiceBiztypeHelper() {
    }

    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appNumber) {
        QFilter app = new QFilter("app", "=", appNumber);
        List<DynamicObject> found = DataStore.find("msbd_invoicebiztype",
                new QFilter[] { app, new QFilter("invoicecategory", "=", invoiceCategoryId) });
        if (found.isEmpty()) {
            found = DataStore.find("msbd_invoicebiztype", new QFilter[] { app, new QFilter("isdefault", "=", true) });
        }
        return found.isEmpty() ? null : found.get(0);
    }
}
