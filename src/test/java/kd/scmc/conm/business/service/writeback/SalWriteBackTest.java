/*
 * Tests the sales-contract write-back by building receipt or receivable rows as maps, passing them
 * to SalWriteServiceExecutor.execute, then reloading the contract or tax record and checking its
 * amounts, flow records and tax-entry rows. Before every test, setUp resets the host and saves a
 * fresh contract with one pay-plan row, and the three fields point into that contract. One test
 * switches on tracing from the sales contract to the trading tax record, and tracingOff switches
 * it off again after every test.
 */
package kd.scmc.conm.business.service.writeback;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SalWriteBackTest {

    /**
     * Saved contract whose pk is the main bill id of every receipt row built here and the bill id
     * of the tax record.
     */
    private DynamicObject contract;
    /**
     * Pay-plan row whose pk goes into recMainBillEntryID, tying a receipt to this plan row.
     */
    private DynamicObject payRow;
    /**
     * Pk of the contract's first "billentry" row; receipt rows and the tax record use it as the
     * contract entry id.
     */
    private Object contractRowId;

    @BeforeEach
    void setUp() {
        reset();
        contract = contract("conm_salcontract", "M&N&P", "1000", "100", "10");
        // Made before save(contract); the tests read the stored contract's first "payentry" row
        // back as this plan row.
        payRow = payRow(contract);
        save(contract);
        contractRowId = contract.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    @AfterEach
    void tracingOff() {
        RefConfigHelper.setTracing("conm_salcontract", "msbd_tradingtaxrecord", false);
    }

    /**
     * One confirmed receipt row (accessType REC, bizType "101") pointing at the contract, its plan
     * row and contract row, with the given amount and one trading tax record holding one advance
     * tax entry of 13. The map is a mutable HashMap, so callers can drop or change keys.
     */
    private Map<String, Object> receiptRow(String amount) {
        Map<String, Object> row = new HashMap<>();
        row.put("accessType", "REC");
        row.put("bizType", "101");
        row.put("confirmLogo", true);
        row.put("recMainBillEntity", "conm_salcontract");
        row.put("recMainBillID", contract.getPkValue());
        row.put("recMainBillEntryID", payRow.getPkValue());
        row.put("contractEntryID", contractRowId);
        row.put("settleOrgID", ORG);
        row.put("amount", dec(amount));
        Map<String, Object> taxEntry = new HashMap<>();
        taxEntry.put("id", 501L);
        taxEntry.put("taxcalctype", "adv");
        taxEntry.put("tax", dec("13"));
        // The entry list is a mutable ArrayList, unlike the singletonList that wraps the record
        // below.
        List<Map<String, Object>> taxEntries = new ArrayList<>(Collections.singletonList(taxEntry));
        Map<String, Object> record = new HashMap<>();
        record.put("tradingtaxentry", taxEntries);
        row.put("tradingtaxrecord", Collections.singletonList(record));
        return row;
    }

    /**
     * Saves a trading tax record tied to the contract by entity name, bill id and contract row id,
     * with no tax entries, so a test can see whether the executor fills or empties its
     * "tradingtaxrentry" rows.
     */
    private DynamicObject taxRecord() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msbd_tradingtaxrecord");
        record.set("bizbillentity", "conm_salcontract");
        record.set("bizbillid", contract.getPkValue());
        record.set("bizbillentryid", contractRowId);
        return save(record);
    }

    @Test
    void receiptMovesHeaderAndPayPlanRowAndSavesFlows() throws Exception {
        // A single receipt of 200 in one call.
        new SalWriteServiceExecutor().execute(Collections.singletonList(receiptRow("200")));

        DynamicObject saved = load("conm_salcontract", contract.getPkValue());
        DynamicObject plan = saved.getDynamicObjectCollection("payentry").get(0);
        // compareTo is used rather than equals so that 200 and 200.00 count as the same amount;
        // one receipt is expected to set both header totals and both plan-row amounts to exactly
        // 200.
        assertEquals(0, dec("200").compareTo(saved.getBigDecimal("receiptallamount")));
        assertEquals(0, dec("200").compareTo(saved.getBigDecimal("prereceiptallamount")));
        assertEquals(0, dec("200").compareTo(plan.getBigDecimal("joinpayamount")));
        assertEquals(0, dec("200").compareTo(plan.getBigDecimal("paidamount")));
        // Four flow records are expected for the contract, each with scene "salPreRecRec".
        List<DynamicObject> flows = flows(contract.getPkValue(), 4);
        assertEquals(4, flows.size());
        assertTrue(flows.stream().allMatch(f -> "salPreRecRec".equals(f.getString("scene"))));
    }

    @Test
    void receiptsWithoutAnAmountMoveNothing() {
        Map<String, Object> preReceipt = receiptRow("0");
        // The amount key is removed outright; the "0" passed in only seeds a value that is then
        // dropped.
        preReceipt.remove("amount");
        // Shallow copy, so the two rows differ only in bizType ("101" against "100") and share the
        // same tax record list.
        Map<String, Object> planReceipt = new HashMap<>(preReceipt);
        planReceipt.put("bizType", "100");

        new SalWriteServiceExecutor().execute(Arrays.asList(preReceipt, planReceipt));

        DynamicObject saved = load("conm_salcontract", contract.getPkValue());
        // Neither the pre-receipt nor the plan receipt row may move the header receipt total or
        // the plan paid amount off 0.
        assertEquals(0, dec("0").compareTo(saved.getBigDecimal("receiptallamount")));
        assertEquals(0, dec("0").compareTo(saved.getDynamicObjectCollection("payentry").get(0)
                .getBigDecimal("paidamount")));
    }

    @Test
    void positiveReceiptSplitsAndNegativeRollsBackTheContractRowsTaxRecord() {
        // Tracing is on before the record is made and before either receipt runs.
        RefConfigHelper.setTracing("conm_salcontract", "msbd_tradingtaxrecord", true);
        DynamicObject record = taxRecord();

        new SalWriteServiceExecutor().execute(Collections.singletonList(receiptRow("200")));
        DynamicObject split = load("msbd_tradingtaxrecord", record.getPkValue());
        // The positive receipt is expected to leave exactly one tax entry, carrying the receipt's
        // tax of 13.
        assertEquals(1, split.getDynamicObjectCollection("tradingtaxrentry").size());
        assertEquals(0, dec("13").compareTo(split.getDynamicObjectCollection("tradingtaxrentry").get(0)
                .getBigDecimal("tax")));

        // A receipt of -200 is expected to empty the record's entries and bring receiptallamount
        // back to 0 (200 + -200).
        new SalWriteServiceExecutor().execute(Collections.singletonList(receiptRow("-200")));
        assertTrue(load("msbd_tradingtaxrecord", record.getPkValue())
                .getDynamicObjectCollection("tradingtaxrentry").isEmpty());
        assertEquals(0, dec("0").compareTo(load("conm_salcontract", contract.getPkValue())
                .getBigDecimal("receiptallamount")));
    }

    @Test
    void taxRecordIsLeftAloneWithoutTracing() {
        // Same record as the previous test, but tracing stays off, so the 200 receipt must leave
        // its entries empty.
        DynamicObject record = taxRecord();

        new SalWriteServiceExecutor().execute(Collections.singletonList(receiptRow("200")));

        assertTrue(load("msbd_tradingtaxrecord", record.getPkValue())
                .getDynamicObjectCollection("tradingtaxrentry").isEmpty());
    }

    @Test
    void salesOrderRowIsTracedUpThroughItsSourceContract() throws Exception {
        // The order line's source fields are the only link to the contract; the AR row below names
        // just the order and that line.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
        line.set("seq", 1);
        line.set("srcbillentity", "conm_salcontract");
        line.set("srcbillid", contract.getPkValue());
        line.set("srcbillentryid", contractRowId);
        save(order);
        Map<String, Object> row = new HashMap<>();
        // A receivable row settled as "recsettle" with bizType "100", carrying 120.
        row.put("accessType", "AR");
        row.put("settleRelation", "recsettle");
        row.put("bizType", "100");
        row.put("arMainBillEntity", "sm_salorder");
        row.put("arMainBillID", order.getPkValue());
        row.put("arMainBillEntryID", line.getPkValue());
        row.put("settleOrgID", ORG);
        row.put("amount", dec("120"));

        new SalWriteServiceExecutor().execute(Collections.singletonList(row));

        // The 120 is expected on the source contract's receiptallamount, with exactly one flow of
        // scene "salRecHeadAr0".
        assertEquals(0, dec("120").compareTo(load("conm_salcontract", contract.getPkValue())
                .getBigDecimal("receiptallamount")));
        List<DynamicObject> flows = flows(contract.getPkValue(), 1);
        assertEquals(1, flows.size());
        assertEquals("salRecHeadAr0", flows.get(0).getString("scene"));
    }
}
