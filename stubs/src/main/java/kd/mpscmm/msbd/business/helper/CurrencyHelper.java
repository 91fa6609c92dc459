package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Replacement for the shared supply-chain module's currency look-up: an org's base currency and
 * rate table from its "bos_org" record ("basecurrency", "exratetable").
 */
public final class CurrencyHelper {
    private CurrencyHelper() {
    }

    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null || org.getDynamicObject("basecurrency") == null) {
            return null;
        }
        Map<String, Long> map = new HashMap<>();
        map.put("baseCurrencyID", org.getLong("basecurrency.id"));
        map.put("exchangeRateTableID", org.getDynamicObject("exratetable") == null ? null : org.getLong("exratetable.id"));
        return map;
    }
}
