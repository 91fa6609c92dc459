package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * Replacement for the shared supply-chain module's plan builder: when the bill's plan rows are
 * empty, one plan row is made per row ("entry": name, rate, isprepay, days) of the bill's amount
 * condition, with the amount as that rate of the bill total and the date days after the biz date,
 * all written through the context's field mapping.
 */
public final class AmountPlanHelper {
    private AmountPlanHelper() {
    }

    public static void changeAmountConditionForDynamicObject(CommonContext context, DynamicObject bill) {
        Map<String, String> m = context.getProperytMapping();
        DynamicObject condition = bill.getDynamicObject(m.get("amountcondition"));
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(m.get("entrynum"));
        if (condition == null || !plans.isEmpty()) {
            return;
        }
        BigDecimal total = bill.getBigDecimal(m.get("totalallamount"));
        DynamicObject currency = bill.getDynamicObject(m.get("settlecurrency"));
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        Date bizTime = bill.getDate(m.get("biztime"));
        for (DynamicObject term : condition.getDynamicObjectCollection("entry")) {
            DynamicObject plan = plans.addNew();
            BigDecimal rate = term.getBigDecimal("rate");
            plan.set(m.get("itemname"), term.getString("name"));
            plan.set(m.get("rate"), rate);
            plan.set(m.get("amount"), total.multiply(rate).divide(BigDecimal.valueOf(100), precision,
                    RoundingMode.HALF_UP));
            plan.set(m.get("isprepay"), term.getBoolean("isprepay"));
            if (bizTime != null) {
                Calendar date = Calendar.getInstance();
                date.setTime(bizTime);
                date.add(Calendar.DAY_OF_MONTH, term.getInt("days"));
                plan.set(m.get("amountdate"), date.getTime());
            }
        }
    }
}
