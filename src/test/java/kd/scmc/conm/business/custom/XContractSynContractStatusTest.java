/*
 * Checks how activeSynContractStatus carries a change bill's row changes into a purchase
 * contract's row close status and head close status. Each test starts from a saved contract whose
 * single row has base quantity 100 with 40 already ordered, plus a change bill pointing at that
 * contract and row; sync runs the implementation on that one pair. The cases cover a row cut to
 * its ordered quantity, a row kept above it, an added row, a cancelled row with and without the
 * row-cancel parameter, and the reopening of a closed row.
 */
package kd.scmc.conm.business.custom;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.business.custom.ext.bizextplugin.XContractSynContractStatusImpl;

class XContractSynContractStatusTest {

    private DynamicObject contract;
    private DynamicObject xBill;

    @BeforeEach
    void setUp() {
        reset();
        // Registers the change-bill form under app conm before any bill of that entity is built.
        FormMetadataCache.putFormConfig("conm_xpurcontract", new FormConfig("conm"));
        contract = contract("conm_purcontract", "M&N", "1000", "100", "10");
        // 40 of the row's 100 base units are already ordered; this is the threshold the tests cut
        // down to or stay above.
        contract.getDynamicObjectCollection("billentry").get(0).set("orderbaseqty", dec("40"));
        xBill = BusinessDataServiceHelper.newDynamicObject("conm_xpurcontract");
        xBill.set("sourcebillid", contract.getPkValue());
        // Creator 77 is the value the first test expects to see as the contract's closer.
        xBill.set("creator", ref("bos_user", 77L));
    }

    private DynamicObject xRow(String changeType, String baseQty) {
        DynamicObject row = xBill.getDynamicObjectCollection("billentry").addNew();
        row.set("billentrysrcid", contract.getDynamicObjectCollection("billentry").get(0).getPkValue());
        row.set("billentrychangetype", changeType);
        row.set("baseqty", dec(baseQty));
        return row;
    }

    private boolean sync() {
        return new XContractSynContractStatusImpl().activeSynContractStatus(new DynamicObject[] { contract },
                new DynamicObject[] { xBill });
    }

    @Test
    void rowCutToTheOrderedQuantityClosesTheContractWithTheChangeBillsCreator() {
        // A new base quantity of 40 equals the 40 ordered, so the row is fully ordered and closes;
        // as the only row, its closing also closes the head.
        xRow("B", "40");

        assertTrue(sync());

        assertEquals("B", contract.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        assertEquals("B", contract.getString("closestatus"));
        assertEquals(77L, contract.get("closer"));
        assertNotNull(contract.get("closedate"));
    }

    @Test
    void openRowOrNewRowKeepsTheContractOpen() {
        // 60 stays above the 40 ordered, so both the row and the head stay open.
        xRow("B", "60");
        sync();
        assertEquals("A", contract.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        assertEquals("A", contract.getString("closestatus"));

        xBill.getDynamicObjectCollection("billentry").clear();
        xRow("B", "40");
        // An added row (type A) keeps the head open even though the existing row closes, and no
        // closer is recorded.
        xRow("A", "10");
        sync();
        assertEquals("B", contract.getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));
        assertEquals("A", contract.getString("closestatus"));
        assertNull(contract.get("closer"));
    }

    @Test
    void cancelledRowCountsOnlyWhenTheChangeBillMayCancelRows() {
        DynamicObject row = contract.getDynamicObjectCollection("billentry").get(0);
        xRow("C", "40");
        sync();
        assertEquals("A", row.getString("rowclosestatus"));

        // With isrowcancel true at org 0, the same cancelled row (type C) now closes.
        SystemParamServiceHelper.putAppParameter(CONM_APP_ID, "15", 0L, Collections.singletonMap("isrowcancel", true));
        sync();
        assertEquals("B", row.getString("rowclosestatus"));
    }

    @Test
    void closedFullyOrderedRowIsReopenedWhenTheChangeRaisesItsQuantity() {
        DynamicObject row = contract.getDynamicObjectCollection("billentry").get(0);
        row.set("rowclosestatus", "B");
        // The row is already closed with 100 of 100 ordered; raising base quantity to 120 leaves
        // 20 unordered, so the row reopens.
        row.set("orderbaseqty", dec("100"));
        row.set("baseqty", dec("100"));
        xRow("B", "120");
        sync();
        assertEquals("A", row.getString("rowclosestatus"));
    }
}
