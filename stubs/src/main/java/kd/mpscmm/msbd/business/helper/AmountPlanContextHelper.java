package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the shared supply-chain module's plan field mappings: the purchase contract's
 * mapping of plan fields to its own fields (payment condition, pay dimension, pay rows).
 */
public final class AmountPlanContextHelper {
    private AmountPlanContextHelper() {
    }

    public static Map<String, String> getFieldMapping(String entityId) {
        Map<String, String> mapping = new HashMap<>();
        if (!"conm_purcontract".equals(entityId)) {
            return mapping;
        }
        mapping.put("appid", "04FF=O0EMI=4");
        mapping.put("viewtype", "15");
        mapping.put("plantype", "purconm");
        mapping.put("totalallamount", "totalallamount");
        mapping.put("amountcondition", "paycondition");
        mapping.put("settlecurrency", "settlecurrency");
        mapping.put("ispayrate", "ispayrate");
        mapping.put("biztime", "biztime");
        mapping.put("entrynum", "payentry");
        mapping.put("amount", "payamount");
        mapping.put("changetype", "payentrychangetype");
        mapping.put("rate", "payrate");
        mapping.put("itemname", "payname");
        mapping.put("isprepay", "isprepay");
        mapping.put("amountdate", "paydate");
        mapping.put("controlsend", "controlsend");
        mapping.put("prepayctrlstrategy", "prepayctrlstrategy");
        mapping.put("recpaydimension", "paydimension");
        mapping.put("detailentryid", "billentry");
        mapping.put("detailamount", "amountandtax");
        return mapping;
    }
}
