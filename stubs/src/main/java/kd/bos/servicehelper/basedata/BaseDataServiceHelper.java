package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's base data service. Unit conversions are store records
 * "bd_measureunitconv" (material, srcunit, desunit, numerator, denominator); exchange rates are
 * records "bd_exrate" (exratetable, srccurrency, tarcurrency, excval, quotetype true for an
 * indirect quote, effectdate).
 */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter units = new QFilter("srcunit", "=", srcUnitId).and(new QFilter("desunit", "=", desUnitId));
        for (Object material : new Object[] { materialId, null }) {
            List<DynamicObject> found = DataStore.find("bd_measureunitconv",
                    new QFilter[] { units, new QFilter("material", "=", material) });
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
            Date date) {
        DynamicObject rate = findRate(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        Map<String, Object> map = new HashMap<>();
        if (rate != null) {
            map.put("exchangeRate", rate.getBigDecimal("excval"));
            map.put("quoteType", rate.getBoolean("quotetype"));
        }
        return map;
    }

    public static BigDecimal getExchangeRateByQuoteType(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
            Date date, boolean isIndirect) {
        DynamicObject rate = findRate(srcCurrencyId, tarCurrencyId, exRateTableId, date);
        if (rate == null) {
            return null;
        }
        BigDecimal value = rate.getBigDecimal("excval");
        if (rate.getBoolean("quotetype") == isIndirect || value.signum() == 0) {
            return value;
        }
        return BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject findRate(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId, Date date) {
        DynamicObject latest = null;
        for (DynamicObject rate : DataStore.find("bd_exrate",
                new QFilter[] { new QFilter("exratetable", "=", exRateTableId),
                        new QFilter("srccurrency", "=", srcCurrencyId),
                        new QFilter("tarcurrency", "=", tarCurrencyId),
                        new QFilter("effectdate", "<=", date) })) {
            if (latest == null || rate.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = rate;
            }
        }
        return latest;
    }
}
