/*
 * Tests PurWriteServiceExecutor, which takes settlement rows as maps and writes paid amounts back
 * onto purchase contracts, recording one flow per changed field tagged with a scene. A row finds
 * its contract through pay-plan ids, through an order row traced to its contract row, or through
 * contract ids. Which fields move depends on the settle relation, business type and settle org.
 * Each setUp saves a contract with one pay plan row, which is kept in payRow.
 */
package kd.scmc.conm.business.service.writeback;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

class PurWriteBackTest {

    /**
     * Rebuilt by each setUp. Tests mutate and re-save it, so saved() reloads the stored copy for
     * assertions.
     */
    private DynamicObject contract;
    private DynamicObject payRow;

    @BeforeEach
    void setUp() {
        reset();
        contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        payRow = payRow(contract);
        save(contract);
    }

    private Map<String, Object> prepayRow(Object payEntryId, String amount) {
        // Builds a prepayment row in pay bill status D aimed at the given pay plan entry. Tests
        // change single keys to cover the other cases.
        Map<String, Object> row = new HashMap<>();
        row.put("accessType", "AP");
        row.put("settleRelation", "payrecsettle");
        row.put("bizType", "202");
        row.put("payBillStatus", "D");
        row.put("payMainBillEntity", "conm_purcontract");
        row.put("payMainBillID", contract.getPkValue());
        row.put("payMainBillEntryID", payEntryId);
        row.put("settleOrgID", ORG);
        row.put("amount", dec(amount));
        return row;
    }

    private DynamicObject saved() {
        return load("conm_purcontract", contract.getPkValue());
    }

    @Test
    void prepaySettlementMovesHeaderAndPayPlanRowAndSavesFlows() throws Exception {
        // A prepayment of 50 moves the header's paidallamount and paidpreallamount and the plan
        // row's joinpayamount and paidamount. It records four flows, all under scene purPrePayAp0.
        new PurWriteServiceExecutor().execute(Collections.singletonList(prepayRow(payRow.getPkValue(), "50")));

        DynamicObject saved = saved();
        DynamicObject plan = saved.getDynamicObjectCollection("payentry").get(0);
        assertEquals(0, dec("50").compareTo(saved.getBigDecimal("paidallamount")));
        assertEquals(0, dec("50").compareTo(saved.getBigDecimal("paidpreallamount")));
        assertEquals(0, dec("50").compareTo(plan.getBigDecimal("joinpayamount")));
        assertEquals(0, dec("50").compareTo(plan.getBigDecimal("paidamount")));
        List<String> fields = flows(contract.getPkValue(), 4).stream().map(f -> f.getString("field") + "@"
                + f.getString("scene")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("joinpayamount@purPrePayAp0", "paidallamount@purPrePayAp0",
                "paidamount@purPrePayAp0", "paidpreallamount@purPrePayAp0"), fields);
    }

    @Test
    void rowWithoutPayPlanEntryMovesOnlyTheHeader() throws Exception {
        // Entry id 0 matches no pay plan row, so only the two header fields reach 30, the plan row
        // stays at zero, and two flows are recorded.
        new PurWriteServiceExecutor().execute(Collections.singletonList(prepayRow(0L, "30")));

        DynamicObject saved = saved();
        assertEquals(0, dec("30").compareTo(saved.getBigDecimal("paidallamount")));
        assertEquals(0, dec("30").compareTo(saved.getBigDecimal("paidpreallamount")));
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("payentry").get(0)
                .getBigDecimal("paidamount")));
        assertEquals(2, flows(contract.getPkValue(), 2).size());
    }

    @Test
    void orderRowIsTracedUpToItsContractAndAllocatedToTheDimensionRow() throws Exception {
        Object contractRowId = contract.getDynamicObjectCollection("billentry").get(0).getPkValue();
        DynamicObject dim = contract.getDynamicObjectCollection("dimentry").addNew();
        // Links the new dimension row to the contract row that the order row is traced to, so the
        // 80 settled on the order is allocated there as writebackamount.
        dim.set("mainentryid", contractRowId);
        save(contract);
        DynamicObject order = order("pm_purorderbill", "C", contract, "10", "10");
        Map<String, Object> row = new HashMap<>();
        row.put("accessType", "AP");
        row.put("settleRelation", "appaysettle");
        row.put("bizType", "202");
        row.put("mainBillEntity", "pm_purorderbill");
        row.put("mainBillID", order.getPkValue());
        row.put("mainBillEntryID", order.getDynamicObjectCollection("billentry").get(0).getPkValue());
        row.put("settleOrgID", ORG);
        row.put("amount", dec("80"));

        new PurWriteServiceExecutor().execute(Collections.singletonList(row));

        DynamicObject saved = saved();
        assertEquals(0, dec("80").compareTo(saved.getBigDecimal("paidallamount")));
        assertEquals(0, dec("80").compareTo(saved.getBigDecimal("paidpreallamount")));
        assertEquals(0, dec("80").compareTo(saved.getDynamicObjectCollection("dimentry").get(0)
                .getBigDecimal("writebackamount")));
        List<String> fields = flows(contract.getPkValue(), 3).stream().map(f -> f.getString("field"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("paidallamount", "paidpreallamount", "writebackamount"), fields);
    }

    @Test
    void settlementCountsOnlyForTheContractRowsSettleOrg() throws Exception {
        Object contractRowId = contract.getDynamicObjectCollection("billentry").get(0).getPkValue();
        Map<String, Object> otherOrg = new HashMap<>();
        otherOrg.put("accessType", "AP");
        otherOrg.put("settleRelation", "appaysettle");
        // With settle org 999 the row does not match the contract row's org and is skipped. Only
        // the 20 from ORG is written, in one flow under scene purPayHeadAp0.
        otherOrg.put("bizType", "201");
        otherOrg.put("contractID", contract.getPkValue());
        otherOrg.put("contractEntryID", contractRowId);
        otherOrg.put("settleOrgID", 999L);
        otherOrg.put("amount", dec("70"));
        Map<String, Object> sameOrg = new HashMap<>(otherOrg);
        sameOrg.put("settleOrgID", ORG);
        sameOrg.put("amount", dec("20"));

        new PurWriteServiceExecutor().execute(Arrays.asList(otherOrg, sameOrg));

        assertEquals(0, dec("20").compareTo(saved().getBigDecimal("paidallamount")));
        List<DynamicObject> flows = flows(contract.getPkValue(), 1);
        assertEquals(1, flows.size());
        assertEquals("purPayHeadAp0", flows.get(0).getString("scene"));

        Map<String, Object> noOrg = prepayRow(payRow.getPkValue(), "50");
        // With pay bill status F and no settle org, the prepayment changes nothing, and
        // paidallamount stays at 20.
        noOrg.put("payBillStatus", "F");
        noOrg.remove("settleOrgID");
        new PurWriteServiceExecutor().execute(Collections.singletonList(noOrg));
        assertEquals(0, dec("20").compareTo(saved().getBigDecimal("paidallamount")));
    }

    @Test
    void contractLockedByAnotherThreadGivesConflict() throws Exception {
        whileHeldElsewhere(() -> {
            // Holds the same per-contract write-back lock key that the executor needs, so the
            // executor reports a conflict and leaves paidallamount at zero.
            DLock lock = DLock.createReentrant("scmc/conm/wb/" + contract.getPkValue());
            lock.tryLock(1000);
            return lock;
        }, DLock::unlock, () -> {
            KDBizException e = assertThrows(KDBizException.class, () -> new PurWriteServiceExecutor()
                    .execute(Collections.singletonList(prepayRow(payRow.getPkValue(), "50"))));
            assertTrue(e.getMessage().contains("并发冲突"));
        });
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo(saved().getBigDecimal("paidallamount")));
    }

    @Test
    void failureInsideTheBatchLeavesTheStoreAsItWas() {
        DynamicObject dim = contract.getDynamicObjectCollection("dimentry").addNew();
        dim.set("mainentryid", payRow.getPkValue());
        // A non-numeric writebackamount on a dimension row linked to the pay plan row makes the
        // batch throw NumberFormatException.
        dim.set("writebackamount", "not a number");
        save(contract);

        assertThrows(NumberFormatException.class, () -> new PurWriteServiceExecutor()
                .execute(Collections.singletonList(prepayRow(payRow.getPkValue(), "50"))));

        // The header and the plan row both remain zero, so no partial update from the failed batch
        // is kept.
        DynamicObject saved = saved();
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo(saved.getBigDecimal("paidallamount")));
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo(saved.getDynamicObjectCollection("payentry").get(0)
                .getBigDecimal("paidamount")));
    }
}
