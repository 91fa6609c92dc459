/*
 * Checks that ConmAmountReCalculator applies tax records to a row, recomputes a currency bill's
 * amounts and totals, and packs them for tax fill-back. setUp gives row id 11 qty 10, price 10,
 * net 100 and local net 700 at direct rate 7. taxRecord builds one record with one entry per tax
 * value; the first two entries get tax code property jx, later ones get other, and all use rate 6.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ConmAmountReCalculatorTest {

    private DynamicObject bill;
    private DynamicObject row;

    @BeforeEach
    void setUp() {
        reset();
        bill = currencyBill();
        row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", 11L);
        row.set("qty", dec("10"));
        row.set("price", dec("10"));
        row.set("amount", dec("100"));
        row.set("curamount", dec("700"));
    }

    private DynamicObject taxRecord(String... taxes) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
        for (int i = 0; i < taxes.length; i++) {
            DynamicObject entry = record.getDynamicObjectCollection("tradingtaxrentry").addNew();
            DynamicObject code = ref("taxc_taxcode", i);
            code.set("taxcodeproperty", i < 2 ? "jx" : "other");
            entry.set("taxcode", code);
            entry.set("tax", dec(taxes[i]));
            entry.set("taxrate", dec("6"));
            entry.set("taxrateid", ref("bd_taxrate", 100L + i));
        }
        return record;
    }

    @Test
    void taxRecordsSetRowTaxAndFlagSeveralRates() {
        Map<Long, List<DynamicObject>> records = new HashMap<>();
        records.put(11L, Collections.singletonList(taxRecord("6")));
        // One jx entry of 6 puts tax 6 and rate id 100 on the row; false means only one rate
        // applies.
        assertFalse(ConmAmountReCalculator.processTaxAmounts(bill, "billentry", records));
        assertDec("6", row.get("taxamount"));
        assertEquals(100L, row.getLong("taxrateid.id"));

        // With entries 6, 7 and 50, only the two jx taxes count: tax 6 + 7 = 13, rates add to 12,
        // the rate id is cleared, and true flags several rates.
        records.put(11L, Arrays.asList(taxRecord("6", "7", "50")));
        assertTrue(ConmAmountReCalculator.processTaxAmounts(bill, "billentry", records));
        assertDec("13", row.get("taxamount"));
        assertDec("12", row.get("taxrate"));
        assertNull(row.get("taxrateid"));
    }

    @Test
    void amountsAndTotalsAreRecomputedAndPackedForFillBack() {
        row.set("taxrate", dec("13"));
        row.set("taxamount", dec("13"));
        row.set("discounttype", "A");
        row.set("discountrate", dec("10"));

        // Rate 13 on net 100 gives gross 113 and local tax 13 × 7 = 91; the head tax and total
        // take the row's 13 and 113.
        ConmAmountReCalculator.calculateAmounts(bill);

        assertDec("91", row.get("curtaxamount"));
        assertDec("11.3", row.get("discountamount"));
        assertDec("113", row.get("amountandtax"));
        assertDec("791", row.get("curamountandtax"));
        assertDec("12.43", row.get("priceandtax"));
        assertDec("13", bill.get("totaltaxamount"));
        assertDec("113", bill.get("totalallamount"));
        TaxcRecordFillBack fillBack = ConmAmountReCalculator.buildFillBack(bill);
        assertDec("113", fillBack.getAmountAndTax().get(0));
        assertDec("12.43", fillBack.getPriceAndTax().get(0));
        assertDec("113", fillBack.getTotalAllAmount());

        // The indirect rate 0.5 divides local tax instead: 13 / 0.5 = 26.
        bill.set("exchangetype", "1");
        bill.set("exchangerate", dec("0.5"));
        row.set("discounttype", "B");
        row.set("discountrate", dec("1"));
        ConmAmountReCalculator.calculateAmounts(bill);
        assertDec("26", row.get("curtaxamount"));
        assertDec("11.3", row.get("discountamount"));
    }
}
