/*
 * Tests ContractPerformImpl, which checks purchase and sales orders against the contracts their
 * rows come from and writes ordered amounts back to those contracts. The calls run in a fixed
 * order: beforeValidate prepares the bills, validate returns an empty map or one with success
 * FALSE and errorInfos, and writeback applies audit, unaudit, bizchange or bizvalid. In
 * contract(entity, control, amount, qty, price) the trailing arguments are the total amount, row
 * quantity and row price, and order(...) ends with quantity and price. setUp switches on purchase
 * order control for ORG with a null date.
 */
package kd.scmc.conm.business.service.performctrl;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.business.helper.performctrl.ContPerformCtrlHelper;
import kd.scmc.conm.business.service.performctrl.impl.ContractPerformImpl;

class ContractPerformTest {

    private final ContractPerformImpl perform = new ContractPerformImpl();

    @BeforeEach
    void setUp() {
        reset();
        orderControl("fpurorderctrl", ORG, null);
    }

    private DynamicObject audit(DynamicObject order) {
        // Skips validate on purpose so that amounts above the limits are still written back.
        DynamicObject[] bills = perform.beforeValidate(new DynamicObject[] { order }, "audit");
        perform.writeback(bills, "audit");
        return bills[0];
    }

    private DynamicObject row(DynamicObject contract) {
        // Reloads the stored contract, so the assertions read what writeback saved rather than the
        // caller's in-memory object.
        return load(contract.getDataEntityType().getName(), contract.getPkValue())
                .getDynamicObjectCollection("billentry").get(0);
    }

    @SuppressWarnings("unchecked")
    private List<String> errorFields(DynamicObject order, String operateKey) {
        DynamicObject[] bills = perform.beforeValidate(new DynamicObject[] { order }, operateKey);
        Map<String, Object> result = perform.validate(bills, operateKey);
        if (result.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        assertEquals(Boolean.FALSE, result.get("success"));
        return ((List<OperateErrorInfo>) result.get("errorInfos")).stream().map(OperateErrorInfo::getFieldKey)
                .collect(Collectors.toList());
    }

    @Test
    void auditedOrderRaisesOrderedAmountAndClosesFullyOrderedRow() {
        // An order of 100 at price 10 uses the whole contract: amount 1000, quantity 100. The row
        // closes, then the header closes with closer 1.
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        DynamicObject order = order("pm_purorderbill", "B", contract, "100", "10");

        DynamicObject[] bills = perform.beforeValidate(new DynamicObject[] { order }, "audit");
        assertEquals(0, perform.validate(bills, "audit").size());
        perform.writeback(bills, "audit");

        DynamicObject saved = load("conm_purcontract", contract.getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, dec("1000").compareTo(saved.getBigDecimal("orderallamount")));
        assertEquals(0, dec("100").compareTo(row.getBigDecimal("orderbaseqty")));
        assertEquals(0, dec("100").compareTo(row.getBigDecimal("orderqty")));
        assertEquals("B", row.getString("rowclosestatus"));
        assertEquals("B", saved.getString("closestatus"));
        assertEquals(1L, saved.getLong("closer"));
    }

    @Test
    void orderOverTheContractIsRefusedPerTheTypesExecuteControl() {
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        // An order of 120 at 11 against 1000/100/10 breaks all three limits (1320 > 1000, 120 >
        // 100, 11 > 10), reported as amount, qty, price.
        DynamicObject order = order("pm_purorderbill", "B", contract, "120", "11");
        assertEquals(java.util.Arrays.asList("amount", "qty", "price"), errorFields(order, "audit"));

        // Under control "NUM" the same order reports only the quantity.
        DynamicObject qtyOnly = contract("conm_purcontract", "NUM", "1000", "100", "10");
        assertEquals(java.util.Collections.singletonList("qty"),
                errorFields(order("pm_purorderbill", "B", qtyOnly, "120", "11"), "audit"));

        DynamicObject withinLimits = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        assertTrue(errorFields(order("pm_purorderbill", "B", withinLimits, "100", "10"), "audit").isEmpty());
    }

    @Test
    void contractWithoutExecuteControlAddsNoErrorsOfAnotherContract() {
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        // This contract has an empty control, so its own over-limit line adds nothing, and only
        // the three errors of the first contract remain.
        DynamicObject unchecked = contract("conm_purcontract", "", "1000", "100", "10");
        DynamicObject order = order("pm_purorderbill", "B", contract, "120", "11");
        addLine(order, unchecked, "120", "11");
        save(order);
        assertEquals(java.util.Arrays.asList("amount", "qty", "price"), errorFields(order, "audit"));
    }

    @Test
    void ordersOfOrgsWithoutOrderControlAreNotChecked() {
        // After this call, a purchase order over all three limits raises no errors.
        orderControl("fsalorderctrl", ORG, null);
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        assertTrue(errorFields(order("pm_purorderbill", "B", contract, "120", "11"), "audit").isEmpty());
    }

    @Test
    void negativeRowsAreCountedBeforePositiveOnesAndAnOrderIsReportedOncePerContract() {
        DynamicObject contract = contract("conm_purcontract", "M&N", "1000", "10", "10");
        DynamicObject row = contract.getDynamicObjectCollection("billentry").get(0);
        // The contract already has 8 of 10 ordered and 900 of 1000 in amount. Counting -3 before
        // +4 gives 8 - 3 + 4 = 9 ≤ 10, while +4 first would reach 12 and fail. The amount 900 - 30
        // + 40 = 910 stays within 1000.
        row.set("orderbaseqty", dec("8"));
        contract.set("orderallamount", dec("900"));
        save(contract);
        DynamicObject order = order("pm_purorderbill", "B", contract, "4", "10");
        addLine(order, contract, "-3", "10");
        save(order);
        assertTrue(errorFields(order, "audit").isEmpty());

        // Two lines of 5 at 50 reach 1400 > 1000, which is reported once as "amount". Each line
        // then passes quantity 10 (8 + 5 = 13 and 8 + 5 + 5 = 18), so "qty" is reported twice.
        DynamicObject over = order("pm_purorderbill", "B", contract, "5", "50");
        addLine(over, contract, "5", "50");
        save(over);
        assertEquals(java.util.Arrays.asList("amount", "qty", "qty"), errorFields(over, "audit"));
    }

    @Test
    void unauditSubtractsAndReopensTheRowUnlessTheOrgEnabledControlAfterTheAudit() {
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        DynamicObject order = order("pm_purorderbill", "B", contract, "100", "10");
        audit(order);
        order.set("billstatus", "C");
        // The audit date is set one minute in the past so that it comes before the control date
        // set further down.
        order.set("auditdate", new Date(System.currentTimeMillis() - 60000));
        save(order);

        // Unaudit takes back the whole 1000/100. The row and header reopen (A), and closer is
        // cleared.
        perform.writeback(new DynamicObject[] { order }, "unaudit");
        DynamicObject saved = load("conm_purcontract", contract.getPkValue());
        assertEquals(0, dec("0").compareTo(saved.getBigDecimal("orderallamount")));
        assertEquals(0, dec("0").compareTo(row(contract).getBigDecimal("orderbaseqty")));
        assertEquals("A", row(contract).getString("rowclosestatus"));
        assertEquals("A", saved.getString("closestatus"));
        assertNull(saved.get("closer"));

        // A second order brings the row to 30. Control is then re-enabled with the current time,
        // which is after the first order's audit date, so unauditing that order subtracts nothing
        // and 30 remains.
        audit(order("pm_purorderbill", "B", contract, "30", "10"));
        orderControl("fpurorderctrl", ORG, new Date());
        perform.writeback(new DynamicObject[] { order }, "unaudit");
        assertEquals(0, dec("30").compareTo(row(contract).getBigDecimal("orderbaseqty")));
    }

    @Test
    void orderedQuantityIsConvertedToTheRowUnitWithItsRoundingMode() {
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        conv.set("srcunit", 7L);
        conv.set("desunit", 8L);
        conv.set("numerator", 1);
        conv.set("denominator", 12);
        save(conv);
        // 30 converted by 1/12 gives 2.5 at precision 0. The expected results are 3, 2 and 3 for
        // precisionaccount codes 1, 2 and 3, one case per fresh contract.
        String[][] cases = { { "1", "3" }, { "2", "2" }, { "3", "3" } };
        for (String[] c : cases) {
            DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
            DynamicObject box = ref("bd_measureunits", 8L);
            box.set("precision", 0);
            box.set("precisionaccount", Integer.parseInt(c[0]));
            contract.getDynamicObjectCollection("billentry").get(0).set("unit", box);
            save(contract);
            DynamicObject order = order("pm_purorderbill", "B", contract, "30", "10");
            DynamicObject material = ref("bd_material", 5L);
            material.set("masterid", ref("bd_material", 5L));
            order.getDynamicObjectCollection("billentry").get(0).set("material", material);
            save(order);
            audit(order);
            assertEquals(0, dec(c[1]).compareTo(row(contract).getBigDecimal("orderqty")), "account " + c[0]);
        }
    }

    @Test
    void changeBillWritesBackOnlyItsDifferenceToTheSourceOrder() {
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        // The source order is left unaudited, so only the separate audited order of 40 counts. It
        // brings the contract to 40 ordered and 400 in amount.
        DynamicObject source = order("pm_purorderbill", "C", contract, "40", "10");
        source.getDynamicObjectCollection("billentry").get(0).set("srcbillentity", "conm_purcontract");
        save(source);
        audit(order("pm_purorderbill", "B", contract, "40", "10"));

        DynamicObject change = order("pm_xpurorderbill", "C", contract, "60", "10");
        change.set("sourceid", source.getPkValue());
        DynamicObject line = change.getDynamicObjectCollection("billentry").get(0);
        line.set("entrychangetype", "B");
        line.set("sourceentryid", source.getDynamicObjectCollection("billentry").get(0).getPkValue());
        line.set("amount", dec("600"));
        line.set("taxamount", dec("0"));
        save(change);

        // The change line (type B) raises the source line from 40 to 60. Only the difference of 20
        // is added: quantity 40 + 20 = 60, amount 400 + 200 = 600, and joinorderbaseqty is 20.
        perform.writeback(new DynamicObject[] { change }, "bizchange");

        DynamicObject saved = load("conm_purcontract", contract.getPkValue());
        assertEquals(0, dec("600").compareTo(saved.getBigDecimal("orderallamount")));
        assertEquals(0, dec("60").compareTo(row(contract).getBigDecimal("orderbaseqty")));
        assertEquals(0, dec("20").compareTo(row(contract).getBigDecimal("joinorderbaseqty")));
    }

    @Test
    void salesReversalChangeBillTakesTheSourceOrderBack() throws InterruptedException {
        orderControl("fsalorderctrl", ORG, null);
        DynamicObject contract = contract("conm_salcontract", "M&N&P", "1000", "100", "10");
        DynamicObject source = order("sm_salorder", "B", contract, "40", "10");
        source.getDynamicObjectCollection("billentry").get(0).set("srcbillentity", "conm_salcontract");
        save(source);
        audit(source);

        DynamicObject change = order("sm_xsalorder", "C", contract, "40", "10");
        change.set("srcid", source.getPkValue());
        DynamicObject line = change.getDynamicObjectCollection("billentry").get(0);
        line.set("entrychangetype", "C");
        line.set("srcbillentryid", source.getDynamicObjectCollection("billentry").get(0).getPkValue());
        save(change);

        // A sales order audit holding the contract's lock keeps the change bill out.
        whileHeldElsewhere(() -> ContPerformCtrlHelper.getLocks(
                Collections.singleton((Long) contract.getPkValue()), "sm_salorder"),
                ContPerformCtrlHelper::unLocks, () -> {
                    // With the contract lock taken for sm_salorder by another holder, bizvalid
                    // fails with a concurrency-conflict message before writing anything.
                    KDBizException e = assertThrows(KDBizException.class,
                            () -> perform.writeback(new DynamicObject[] { change }, "bizvalid"));
                    assertTrue(e.getMessage().contains("并发冲突"));
                });

        // After the lock is released, the reversal (type C) takes the audited 40 back. Ordered
        // quantity and amount return to 0, and joinorderbaseqty becomes -40.
        perform.writeback(new DynamicObject[] { change }, "bizvalid");

        assertEquals(0, dec("0").compareTo(load("conm_salcontract", contract.getPkValue())
                .getBigDecimal("orderallamount")));
        assertEquals(0, dec("0").compareTo(row(contract).getBigDecimal("orderbaseqty")));
        assertEquals(0, dec("-40").compareTo(row(contract).getBigDecimal("joinorderbaseqty")));
    }
}
