package kd.scmc.conm.business.service.performctrl;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.performctrl.impl.ContractPerformImpl;

class ContractPerformTest {

    @BeforeEach
    void setUp() {
        reset();
        orderControl("fpurorderctrl", ORG, null);
    }

    @Test
    void auditedOrderRaisesOrderedAmountAndClosesFullyOrderedRow() {
        DynamicObject contract = contract("conm_purcontract", "M&N&P", "1000", "100", "10");
        DynamicObject order = order("pm_purorderbill", "B", contract, "100", "10");

        ContractPerformImpl perform = new ContractPerformImpl();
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
}
