/*
 * Tests that every overload of CooperateServiceExecutor.sync passes a contract event to
 * CooperatePartyService, which records events by bill id, and returns that party's response. The
 * four calls differ only in whether they pass an operator and operation time, a data map, or a
 * trailing null.
 */
package kd.scmc.conm.business.service.cooperate;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.impl.CooperateServiceExecutor;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import stubs.cooperate.CooperatePartyService;

class CooperateServiceExecutorTest {

    private List<DynamicObject> bills;

    @BeforeEach
    void setUp() {
        reset();
        bills = Collections.singletonList(contract("conm_purcontract", "M&N", "10", "1", "10"));
    }

    @Test
    void everyOverloadHandsTheEventToTheCooperatingPartyAndReturnsItsAnswer() {
        Object id = bills.get(0).getPkValue();
        Date opTime = new Date(0);
        // The calls run in a fixed order, so events.get(i) belongs to the i-th call.
        CooperateResponse first = CooperateServiceExecutor.sync(bills, "conm_purcontract", "audit");
        CooperateServiceExecutor.sync(bills, "conm_purcontract", "submit", 55L, opTime);
        CooperateServiceExecutor.sync(bills, "conm_purcontract", "close", Collections.singletonMap("k", "v"));
        CooperateServiceExecutor.sync(bills, "conm_purcontract", "open", 56L, opTime, null);

        assertTrue(first.isSuccess());
        assertEquals(Collections.singletonList(id), first.getData());
        List<Map<String, Object>> events = CooperatePartyService.eventsOf(id);
        assertEquals(4, events.size());
        // The overload without an operator sends 10. The operator overloads send the id they are
        // given, here 55 with the epoch time as opTime.
        assertEquals(10L, events.get(0).get("operator"));
        assertEquals(55L, events.get(1).get("operator"));
        assertEquals(opTime, events.get(1).get("opTime"));
        assertEquals(Collections.singletonMap("k", "v"), events.get(2).get("data"));
        assertEquals("open", events.get(3).get("event"));
        // The bill number comes from the contract that TestHost.contract built.
        assertEquals(Collections.singletonList("CT-conm_purcontract"), events.get(3).get("billNos"));
    }

    @Test
    void callWithoutBillsIsRefused() {
        // An empty bill list returns an unsuccessful response with a message instead of throwing.
        CooperateResponse response = CooperateServiceExecutor.sync(Collections.emptyList(), "conm_purcontract",
                "audit");
        assertFalse(response.isSuccess());
        assertNotNull(response.getMessage());
    }
}
