/*
 * Tests CurrencyHelper.get4P, which fills currency, settlement currency, rate table, exchange
 * rate, exchange type and rate date for a bill from its org. Also tests direct rate look-ups,
 * AmountHelper's conversion to local amounts, and the uppercase Chinese amounts from
 * BillTplHelper. setUp gives ORG base currency 1 and rate table 9, stores one rate of 8 from
 * currency 2 to currency 1 that is effective from the epoch, and builds a purchase bill settled in
 * currency 2.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CurrencyHelperTest {

    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject org = ref("bos_org", ORG);
        org.set("basecurrency", ref("bd_currency", 1L));
        org.set("exratetable", ref("bd_exratetable", 9L));
        save(org);
        save(ref("bd_currency", 1L));
        save(ref("bd_currency", 2L));
        save(ref("bd_exratetable", 9L));
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate");
        rate.set("exratetable", 9L);
        rate.set("srccurrency", 2L);
        rate.set("tarcurrency", 1L);
        rate.set("excval", dec("8"));
        // quotetype false is expected to surface as exchange type "0"; the indirect test flips it
        // to true and expects "1".
        rate.set("quotetype", false);
        rate.set("effectdate", new Date(0));
        save(rate);
        bill = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        bill.set("org", ref("bos_org", ORG));
        bill.set("settlecurrency", ref("bd_currency", 2L));
    }

    @Test
    void fourPDefaultsComeFromTheOrgAndItsRateTable() {
        // The bill sets no rate or type, so every value comes from the org and rate table:
        // currency 1, table 9, rate 8 and type "0".
        Map<String, Object> p = CurrencyHelper.get4P(bill);

        assertEquals(1L, ((DynamicObject) p.get("currency")).getPkValue());
        assertEquals(2L, ((DynamicObject) p.get("settlecurrency")).getPkValue());
        assertEquals(9L, ((DynamicObject) p.get("exratetable")).getPkValue());
        assertEquals(0, dec("8").compareTo((BigDecimal) p.get("exchangerate")));
        assertEquals("0", p.get("exchangetype"));
        assertNotNull(p.get("exratedate"));
    }

    @Test
    void zeroRateWithAGivenTypeIsReadInThatTypeAndAGivenRateKeepsIt() {
        // With a zero rate and type "1", the stored rate is read in that type: 1 / 8 = 0.125.
        bill.set("exchangerate", BigDecimal.ZERO);
        bill.set("exchangetype", "1");
        assertEquals(0, dec("0.125").compareTo((BigDecimal) CurrencyHelper.get4P(bill).get("exchangerate")));

        // A nonzero rate of 7.5 is kept, and the null type becomes "0".
        bill.set("exchangerate", dec("7.5"));
        bill.set("exchangetype", null);
        Map<String, Object> p = CurrencyHelper.get4P(bill);
        assertEquals(0, dec("7.5").compareTo((BigDecimal) p.get("exchangerate")));
        assertEquals("0", p.get("exchangetype"));

        // No rate row exists for currency 3, so the rate is expected to be 0 and the type null.
        bill.set("settlecurrency", ref("bd_currency", 3L));
        bill.set("exchangerate", null);
        p = CurrencyHelper.get4P(bill);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p.get("exchangerate")));
        assertNull(p.get("exchangetype"));
    }

    @Test
    void emptyTypeWithZeroRateTakesRateAndTypeFromAnIndirectTable() {
        // With the row's quotetype set to true, an empty type and a zero rate take the raw 8 and
        // type "1", without inverting the rate.
        DynamicObject rate = DataStore.find("bd_exrate", new QFilter[0]).get(0);
        rate.set("quotetype", true);
        save(rate);
        bill.set("exchangerate", BigDecimal.ZERO);
        bill.set("exchangetype", "");

        Map<String, Object> p = CurrencyHelper.get4P(bill);
        assertEquals(0, dec("8").compareTo((BigDecimal) p.get("exchangerate")));
        assertEquals("1", p.get("exchangetype"));
    }

    @Test
    void rateLookUpsAndLocalAmounts() {
        // Identical source and target currencies give 1. The lookup with a null type for 2 to 1 is
        // expected to give 0.
        assertEquals(0, BigDecimal.ONE.compareTo(CurrencyHelper.getExChangeRate(1L, 1L, 9L, new Date())));
        assertEquals(0, dec("8").compareTo(CurrencyHelper.getExChangeRate(2L, 1L, 9L, new Date())));
        assertEquals(0, BigDecimal.ONE.compareTo(CurrencyHelper.getExRate(1L, 1L, 9L, new Date(), "1")));
        assertEquals(0, BigDecimal.ZERO.compareTo(CurrencyHelper.getExRate(2L, 1L, 9L, new Date(), null)));
        // With type "1" the amount is divided, 200 / 8 = 25.00; with type "0" it is multiplied,
        // 200 × 8 = 1600.00; both use scale 2.
        assertEquals(0, dec("25.00").compareTo(AmountHelper.getCurAmountByRate(dec("200"), dec("8"), 2, "1")));
        assertEquals(0, dec("1600.00").compareTo(AmountHelper.getCurAmountByRate(dec("200"), dec("8"), 2, "0")));
        assertEquals("", CurrencyHelper.getCurrencyNumber(null));
    }

    @Test
    void amountsInChineseCapitals() {
        // The cases cover jiao and fen, whole amounts ending in the "整" suffix, zero, a negative
        // fraction, and zero runs inside the wan and yi groups.
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", BillTplHelper.amountConvertUppercase(dec("1234.56"), "CNY"));
        assertEquals("壹佰元整", BillTplHelper.amountConvertUppercase(dec("100"), "CNY"));
        assertEquals("零元整", BillTplHelper.amountConvertUppercase(BigDecimal.ZERO, "CNY"));
        assertEquals("负伍角整", BillTplHelper.amountConvertUppercase(dec("-0.5"), "CNY"));
        assertEquals("壹拾万零叁元零伍分", BillTplHelper.amountConvertUppercase(dec("100003.05"), "CNY"));
        assertEquals("壹亿零壹元整", BillTplHelper.amountConvertUppercase(dec("100000001"), "CNY"));
    }
}
