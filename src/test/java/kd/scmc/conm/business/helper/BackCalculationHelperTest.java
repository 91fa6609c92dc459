/*
 * Checks the back-calculation helpers, which rederive a contract row's amounts, prices, tax,
 * discount and local-currency values after one field changes, and which refresh head totals and
 * their Chinese uppercase text. The bill is a currency bill at direct rate 7 whose entries sum
 * into the head. row seeds qty, tax rate, net and gross amounts and derives tax as their
 * difference. The cases trace the arithmetic for a changed gross or net amount, each discount
 * type, a new tax rate, an indirect rate, a change of settlement currency, and the limits on
 * discount rate.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;

class BackCalculationHelperTest {

    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        reset();
        bill = currencyBill();
        // isentrysumamt true makes head totals follow the rows; the net-amount test turns it off
        // for its second half.
        bill.set("isentrysumamt", true);
    }

    private DynamicObject row(String qty, String taxRate, String amount, String amountAndTax) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", dec(qty));
        row.set("taxrate", dec(taxRate));
        row.set("amount", dec(amount));
        row.set("amountandtax", dec(amountAndTax));
        // Tax is gross minus net, for example 56.5 − 50 = 6.5.
        row.set("taxamount", dec(amountAndTax).subtract(dec(amount)));
        row.set("curamount", BigDecimal.ZERO);
        row.set("curamountandtax", BigDecimal.ZERO);
        row.set("discountrate", BigDecimal.ZERO);
        return row;
    }

    @Test
    void changedTotalSplitsIntoAmountAndTaxWithLocalAmountsAndHeadTotals() {
        bill.set("istax", true);
        bill.set("totalamount", dec("50"));
        bill.set("totaltaxamount", dec("6.5"));
        DynamicObject row = row("10", "13", "50", "56.5");
        // Gross is raised from 56.5 to 113 after the row is built, so the helper sees 113 next to
        // the old net of 50.
        row.set("amountandtax", dec("113"));

        BackCalculationHelper.backCalculation(bill, new int[] { 0 }, "amountandtax", null);

        // At 13% tax, 113 splits into net 100 and tax 13; price is 100 / 10 and price with tax is
        // 113 / 10.
        assertDec("100", row.get("amount"));
        assertDec("13", row.get("taxamount"));
        // Local values are the settlement values times rate 7: 791, 91 and 700.
        assertDec("791", row.get("curamountandtax"));
        assertDec("91", row.get("curtaxamount"));
        assertDec("700", row.get("curamount"));
        assertDec("11.3", row.get("priceandtax"));
        assertDec("10", row.get("price"));
        // The head totals become this only row's net and tax.
        assertDec("100", bill.get("totalamount"));
        assertDec("13", bill.get("totaltaxamount"));
        assertEquals("壹佰元整", bill.getString("uppertotalamount"));
        assertEquals("壹拾叁元整", bill.getString("uppertotaltaxamount"));
    }

    @Test
    void changedNetAmountMovesTheHeadTotalOnlyWhenEntriesSumIt() {
        bill.set("istax", false);
        bill.set("totalallamount", dec("56.5"));
        DynamicObject row = row("10", "13", "50", "56.5");
        // Net 100 at 13% gives gross 113, which also becomes the head total.
        row.set("amount", dec("100"));

        BackCalculationHelper.backCalculation(bill, new int[] { 0 }, "amount", null);
        assertDec("113", row.get("amountandtax"));
        assertDec("113", bill.get("totalallamount"));
        assertEquals("壹佰壹拾叁元整", bill.getString("uppertotalallamount"));

        // With isentrysumamt false, the row moves to 226 but the head total stays at 113.
        bill.set("isentrysumamt", false);
        row.set("amount", dec("200"));
        BackCalculationHelper.backCalculation(bill, new int[] { 0 }, "amount", new DataModel(bill));
        assertDec("226", row.get("amountandtax"));
        assertDec("113", bill.get("totalallamount"));
    }

    @Test
    void eachDiscountTypeGivesPriceAndDiscountBothWays() {
        // With istax true, gross 113 over qty 10 is 11.3 per unit. A 10% rate undoes to 11.3 / 0.9
        // ≈ 12.5556 with discount 12.56, and a unit discount of 1 gives 12.3 with discount 10.
        // With istax false the net price 10 is grossed up instead, for example (10 + 1) × 1.13 =
        // 12.43 with discount 11.3.
        String[][] cases = {
                // istax, type, rate, expected price and tax, expected discount amount
                { "true", "A", "10", "12.5555555556", "12.56" },
                { "true", "B", "1", "12.3", "10" },
                { "false", "A", "10", "12.5555555555", "12.56" },
                { "false", "B", "1", "12.43", "11.3" } };
        for (String[] c : cases) {
            bill.getDynamicObjectCollection("billentry").clear();
            bill.set("istax", Boolean.valueOf(c[0]));
            DynamicObject row = row("10", "13", "100", "113");
            row.set("discounttype", c[1]);
            row.set("discountrate", dec(c[2]));
            BackCalculationHelper.backCalculationPrice(bill, new int[] { 0 }, false);
            assertDec(c[3], row.get("priceandtax"));
            assertDec(c[4], row.get("discountamount"));
        }
        bill.getDynamicObjectCollection("billentry").clear();
        bill.set("istax", true);
        DynamicObject fixed = row("10", "13", "100", "113");
        fixed.set("discounttype", "C");
        fixed.set("discountamount", dec("20"));
        // Type C with true spreads the amount 20 over qty 10, giving 2 per unit in discountrate
        // and price with tax 11.3 + 2 = 13.3.
        BackCalculationHelper.backCalculationPrice(bill, new int[] { 0 }, true);
        assertDec("2", fixed.get("discountrate"));
        assertDec("13.3", fixed.get("priceandtax"));
    }

    @Test
    void newTaxRateKeepsTheNetAmountAndMovesTheHeadTotalByEachRowsDifference() {
        bill.set("istax", false);
        bill.set("totalallamount", dec("200"));
        bill.set("totaltaxamount", dec("0"));
        DynamicObject first = row("10", "13", "100", "100");
        DynamicObject second = row("10", "13", "100", "100");
        first.set("price", dec("10"));
        second.set("price", dec("10"));

        // Both rows keep net 100 and gain 13 tax each, so head tax rises from 0 to 26 and the head
        // total from 200 to 226.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] { 0, 1 }, new DataModel(bill));

        assertDec("113", first.get("amountandtax"));
        assertDec("113", second.get("amountandtax"));
        assertDec("26", bill.get("totaltaxamount"));
        assertDec("226", bill.get("totalallamount"));
    }

    @Test
    void indirectRateDividesLocalAmountsAndSettlementCurrencyChangeSumsTheRows() {
        bill.set("istax", true);
        bill.set("exchangetype", "1");
        bill.set("exchangerate", dec("0.5"));
        row("10", "13", "100", "113");
        row("5", "13", "50", "56.5");

        // The indirect rate 0.5 divides: 113 / 0.5 = 226, 13 / 0.5 = 26 and 100 / 0.5 = 200.
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        DynamicObject first = bill.getDynamicObjectCollection("billentry").get(0);
        assertDec("226", first.get("curamountandtax"));
        assertDec("26", first.get("curtaxamount"));
        assertDec("200", first.get("curamount"));

        // Sums the rows' gross amounts into the head: 113 + 56.5 = 169.5.
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", null);
        assertDec("169.5", bill.get("totalallamount"));
        // Sums the rows' net amounts into the head: 100 + 50 = 150.
        BackCalculationHelper.backCalculsettlecurrency(bill, "amountandtax", null);
        assertDec("150", bill.get("totalamount"));
    }

    @Test
    void discountRateOfHundredOrMoreIsRefused() {
        DynamicObject row = row("10", "13", "100", "113");
        row.set("discounttype", "A");
        row.set("discountrate", dec("100"));
        // A percentage discount of 100 or more fails both checks; 99 passes.
        assertFalse(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertFalse(BackCalculationHelper.checkDiscountRateToOther(new int[] { 0 }, new DataModel(bill)));
        row.set("discountrate", dec("99"));
        assertTrue(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        row.set("discounttype", "B");
        row.set("discountrate", dec("120"));
        // Type B is a per-unit amount, so 120 is not limited by the percentage rule.
        assertTrue(BackCalculationHelper.checkDiscountRateToOther(new int[] { 0 }, new DataModel(bill)));
        // A change of unit lists 14 fields to refresh; a change of material lists none and gives
        // null.
        assertEquals(14, BackCalculationHelper.getEntryRefreshFields("unit").length);
        assertNull(BackCalculationHelper.getEntryRefreshFields("material"));
    }
}
