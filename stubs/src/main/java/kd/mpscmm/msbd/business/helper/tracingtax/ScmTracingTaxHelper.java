package kd.mpscmm.msbd.business.helper.tracingtax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;

/**
 * Replacement for the shared supply-chain module's trading-tax tracing: a split adds each given
 * tax entry to the record's rows ("tradingtaxrentry", linked by "srcentryid"), a rollback removes
 * the rows of the given entries, and dirty records are saved.
 */
public final class ScmTracingTaxHelper {
    private ScmTracingTaxHelper() {
    }

    public static boolean splitTaxRecord(DynamicObject taxRecord, List<Map<String, Object>> taxEntries) {
        DynamicObjectCollection rows = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
        for (Map<String, Object> taxEntry : taxEntries) {
            DynamicObject row = rows.addNew();
            taxEntry.forEach((k, v) -> row.set("id".equals(k) ? "srcentryid" : k, v));
        }
        return !taxEntries.isEmpty();
    }

    public static boolean rollbackTaxRecord(DynamicObject taxRecord, List<Map<String, Object>> taxEntries) {
        List<Object> ids = new ArrayList<>();
        taxEntries.forEach(e -> ids.add(String.valueOf(e.get("id"))));
        return taxRecord.getDynamicObjectCollection("tradingtaxrentry")
                .removeIf(row -> ids.contains(String.valueOf(row.get("srcentryid"))));
    }

    public static void saveDirtyTaxRecords(Map<Long, TaxRecordWrapper> taxRecords) {
        List<DynamicObject> dirty = new ArrayList<>();
        for (TaxRecordWrapper wrapper : taxRecords.values()) {
            if (wrapper.isDirty() && !dirty.contains(wrapper.getTaxRecord())) {
                dirty.add(wrapper.getTaxRecord());
            }
        }
        if (!dirty.isEmpty()) {
            SaveServiceHelper.save(dirty.toArray(new DynamicObject[0]));
        }
    }
}
