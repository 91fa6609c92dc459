package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's trading-tax service: reads the record entity's store records of a
 * business bill (bizbillentity, bizbillid, bizbillentryid).
 */
public final class TradingTaxServiceHelper {
    private TradingTaxServiceHelper() {
    }

    public static DynamicObject[] getTradingTaxRecords(String entity, Set<Object> billIds, Set<Object> entryIds,
            String recordEntity) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizbillentity", "=", entity));
        filters.add(new QFilter("bizbillid", "in", billIds));
        if (entryIds != null) {
            filters.add(new QFilter("bizbillentryid", "in", entryIds));
        }
        return DataStore.find(recordEntity, filters.toArray(new QFilter[0])).toArray(new DynamicObject[0]);
    }
}
