/*
 * Tests what the purchase and sales change services do to a contract change bill after its source
 * contract changes, and the entry-to-field maps they return. The purchase service resets the
 * confirm status, and both services fill the uppercase Chinese amount fields from the numeric
 * totals. The row-cancel mapping in both services depends on an app parameter.
 */
package kd.scmc.conm.business.service;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class ContractChangeServiceTest {

    @BeforeEach
    void setUp() {
        reset();
        // Runs after reset() so that both change entities have form configs for the "conm" app
        // while the tests run.
        FormMetadataCache.putFormConfig("conm_xpurcontract", new FormConfig("conm"));
        FormMetadataCache.putFormConfig("conm_xsalcontract", new FormConfig("conm"));
    }

    /**
     * Saves a change bill with confirm status A and totals of 1130 = 1000 + 130 tax. Its three
     * uppercase fields start empty so the test can see that the service wrote them.
     */
    private DynamicObject xBill(String entity) {
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject(entity);
        xBill.set("iscollaconsult", false);
        xBill.set("confirmstatus", "A");
        xBill.set("totalallamount", dec("1130"));
        xBill.set("totalamount", dec("1000"));
        xBill.set("totaltaxamount", dec("130"));
        xBill.set("uppertotalallamount", "");
        xBill.set("uppertotalamount", "");
        xBill.set("uppertotaltaxamount", "");
        return save(xBill);
    }

    @Test
    void purchaseChangeResetsConfirmStatusAndFillsUpperCaseAmounts() {
        DynamicObject xBill = xBill("conm_xpurcontract");

        // The purchase service saves confirmstatus E and converts each total, e.g. 1130 to
        // 壹仟壹佰叁拾元整 and 130 to 壹佰叁拾元整.
        new XPurContractChangeService().afterSrcBillChange(xBill);

        DynamicObject saved = load("conm_xpurcontract", xBill.getPkValue());
        assertEquals("E", saved.getString("confirmstatus"));
        assertEquals("壹仟壹佰叁拾元整", saved.getString("uppertotalallamount"));
        assertEquals("壹仟元整", saved.getString("uppertotalamount"));
        assertEquals("壹佰叁拾元整", saved.getString("uppertotaltaxamount"));
    }

    @Test
    void salesChangeFillsUpperCaseAmountsAndKeepsConfirmStatus() {
        DynamicObject xBill = xBill("conm_xsalcontract");

        new XSalContractChangeService().afterSrcBillChange(xBill);

        DynamicObject saved = load("conm_xsalcontract", xBill.getPkValue());
        // Unlike the purchase service, the sales service leaves confirmstatus at A.
        assertEquals("A", saved.getString("confirmstatus"));
        assertEquals("壹仟壹佰叁拾元整", saved.getString("uppertotalallamount"));
    }

    @Test
    void entryMapsCarryTheRowCancelFlagOnlyWhenTheSettingAllowsIt() {
        Map<String, Map<String, String>> pur = new XPurContractChangeService().getXBillEntryAndOp();
        // Without the parameter, billentry has no rowcancel mapping. The purchase map also has a
        // supplierentry that maps changetype to schangetype, and the sales map has no
        // supplierentry at all.
        assertNull(pur.get("billentry").get("rowcancel"));
        assertEquals("schangetype", pur.get("supplierentry").get("changetype"));
        assertFalse(new XSalContractChangeService().getXBillEntryAndOp().containsKey("supplierentry"));

        // Setting isrowcancel to true under this app parameter makes both services map rowcancel
        // to "false". Each new service instance reads the setting.
        SystemParamServiceHelper.putAppParameter(CONM_APP_ID, "15", 0L, Collections.singletonMap("isrowcancel", true));
        assertEquals("false", new XPurContractChangeService().getXBillEntryAndOp().get("billentry").get("rowcancel"));
        assertEquals("false", new XSalContractChangeService().getXBillEntryAndOp().get("billentry").get("rowcancel"));
    }
}
