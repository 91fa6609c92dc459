/*
 * Tests for TaskHelper's batch operation runner and its contract filters, run against the
 * in-memory host from TestHost, which each setUp wipes with reset(). setUp registers two
 * operations with OperationServiceHelper: "valid" records the option variables it receives, fails
 * contracts whose total is zero and marks the others valid, while "boom" always throws. The tests
 * check what TaskHelper saves, which messages it sends through MessageCenterServiceHelper, and
 * which contracts its QFilter lists find in DataStore.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class TaskHelperTest {

    /**
     * For each bill the "valid" operation handles, this holds the two option variables
     * concatenated as text, e.g. "truetrue" when both are true. setUp never clears it, so it
     * relies on JUnit's default of a new test instance per test method.
     */
    private final List<String> options = new ArrayList<>();

    @BeforeEach
    void setUp() {
        reset();
        // Emptied here so that the size and receiver assertions see only the messages sent by the
        // current test.
        MessageCenterServiceHelper.getSentMessages().clear();
        OperationServiceHelper.register("valid", (bill, option) -> {
            // Concatenating both values lets one assertion prove that TaskHelper set
            // ignoreValidation and ishasright to true on every call.
            options.add(option.getVariableValue("ignoreValidation") + option.getVariableValue("ishasright"));
            // signum() treats every zero scale alike, so "0" and "0.00" both fail. A returned
            // string is the failure message, and null means success.
            if (bill.getBigDecimal("totalallamount").signum() == 0) {
                return "empty contract";
            }
            bill.set("validstatus", "B");
            return null;
        });
        OperationServiceHelper.register("boom", (bill, option) -> {
            throw new IllegalStateException("engine down");
        });
    }

    /**
     * Saves a contract in a fixed audited, not-yet-valid, signed-state setup, so the filter tests
     * control only the fields they change. The returned saved object carries the primary key that
     * load and DataStore use.
     */
    private DynamicObject bill(String billno, long creator, String total) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        bill.set("billno", billno);
        bill.set("creator", ref("bos_user", creator));
        bill.set("totalallamount", dec(total));
        bill.set("billstatus", "C");
        bill.set("validstatus", "A");
        bill.set("signstatus", "E");
        bill.set("reviewstatus", "C");
        return save(bill);
    }

    @Test
    void operationRunsWithChecksOffAndEachFailedBillsCreatorGetsOneMessage() {
        // C-1 totals 100 and passes. C-2 and C-3 total 0 and share creator 22, so their failures
        // are grouped into one message to user 22 that starts with "[C-2, C-3]". Creator 21 gets
        // nothing.
        DynamicObject ok = bill("C-1", 21L, "100");
        List<DynamicObject> bills = Arrays.asList(ok, bill("C-2", 22L, "0"), bill("C-3", 22L, "0"));

        TaskHelper.execOpAndSendErrorMsg("conm_purcontract", "valid", bills);

        assertEquals(Arrays.asList("truetrue", "truetrue", "truetrue"), options);
        assertEquals("B", load("conm_purcontract", ok.getPkValue()).getString("validstatus"));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(Collections.singletonList(22L), sent.get(0).getUserIds());
        assertTrue(sent.get(0).getContent().startsWith("[C-2, C-3]"));
    }

    @Test
    void throwingOperationMessagesEveryCreator() {
        // The two bills have different creators, so the thrown exception must produce one message
        // per creator. Sorting the receivers makes the check independent of send order.
        TaskHelper.execOpAndSendErrorMsg("conm_purcontract", "boom", Arrays.asList(bill("C-1", 21L, "1"),
                bill("C-2", 22L, "1")));
        List<Long> receivers = MessageCenterServiceHelper.getSentMessages().stream()
                .map(m -> m.getUserIds().get(0)).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(21L, 22L), receivers);
        assertTrue(MessageCenterServiceHelper.getSentMessages().get(0).getContent().contains("engine down"));
        // An empty bill array returns null instead of an operation result.
        assertNull(TaskHelper.executeOpIgnoreTip("valid", "conm_purcontract", new DynamicObject[0]));
    }

    @Test
    void validAndUnvalidFiltersSelectTheirContracts() {
        // C-1 stays unvalid and signed. C-2 is made valid, and C-3 is given signstatus A, so the
        // valid filter must skip both C-2 and C-3.
        DynamicObject unvalid = bill("C-1", 21L, "1");
        DynamicObject valid = bill("C-2", 21L, "1");
        valid.set("validstatus", "B");
        save(valid);
        DynamicObject unsigned = bill("C-3", 21L, "1");
        unsigned.set("signstatus", "A");
        save(unsigned);

        // Only C-1 is both not yet valid and in signstatus E. C-3 falls outside both filters.
        assertEquals(Collections.singletonList(unvalid.getPkValue()), ids(TaskHelper.getValidQFilter()));
        assertEquals(Collections.singletonList(valid.getPkValue()), ids(TaskHelper.getUnValidQFilter()));
        // Created after the filter assertions so that it cannot show up in their results.
        DynamicObject typed = bill("C-4", 21L, "1");
        DynamicObject type = ref("conm_type", 1L);
        type.set("isautovalid", true);
        typed.set("type", type);
        // typed is kept because its type has isautovalid set to true. unvalid has no type and is
        // dropped.
        assertEquals(Collections.singletonList(typed),
                TaskHelper.filterBillBySysParm(Arrays.asList(unvalid, typed), "isautovalid", true));
        assertTrue(TaskHelper.selectFields().contains("creator"));
        assertTrue(TaskHelper.executeOpIgnoreTip("valid", "conm_purcontract",
                new DynamicObject[] { unvalid }).isSuccess());
    }

    /**
     * Runs the filters against the purchase contract store and returns the primary keys of the
     * matches in store order.
     */
    private static List<Object> ids(List<QFilter> filters) {
        return DataStore.find("conm_purcontract", filters.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
