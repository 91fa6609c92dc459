/*
 * Gives every test a known starting state and ready-made bills. reset empties the data store and
 * the app parameters, sets the request user and registers the conm app, so it must run before any
 * builder. The builders then create contracts, orders and currency bills through
 * BusinessDataServiceHelper and persist them with SaveServiceHelper into that shared store.
 * assertDec, flows and whileHeldElsewhere deal with decimal scale, background writes and
 * contention between threads. Because the store and the parameters are reached through static
 * calls, all tests share them and depend on reset to start clean.
 */
package kd.scmc.conm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Plays the host for the tests: resets the stand-in and seeds bills. */
public final class TestHost {
    /**
     * Passed with the qualifier "15" both when reset registers the conm app and when orderControl
     * stores parameters, so the two calls must stay in step.
     */
    public static final String CONM_APP_ID = "04FF=O0EMI=4";
    /**
     * Org id that contract sets as the header org and as the first row's settlement org; payRow
     * copies it onto pay rows.
     */
    public static final long ORG = 1001L;

    private TestHost() {
    }

    /**
     * Called first in every shown setUp. Clearing the store and the parameters comes before
     * registration, so the app is registered into the fresh state. The request user set here has
     * id 10.
     */
    public static void reset() {
        DataStore.clear();
        SystemParamServiceHelper.clearAppParameters();
        RequestContext.get().setUser(10L, "tester", "trace-1", "junit");
        BizAppServiceHelp.register("conm", CONM_APP_ID, "15");
    }

    /**
     * Builds the value from text so it keeps its exact decimal digits. For example, "1.0" has
     * scale 1, which is why assertDec compares values instead of calling equals.
     */
    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** Asserts a decimal value whatever its scale. */
    public static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so an expected "100" matches an actual 100.00. An actual value
        // that is not a BigDecimal fails with ClassCastException, not with an assertion error.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    /**
     * Makes an unsaved reference object whose number is its id as text. For example,
     * ref("bd_currency", 2L) gets id 2 and number "2".
     */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("number", String.valueOf(id));
        return obj;
    }

    /**
     * Returns the same instance it saved, so builders can end with return save(x).
     */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    public static DynamicObject load(String entity, Object id) {
        // The helper takes the id first and the entity second, the reverse of this method's
        // parameter order.
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    /** Turns order control of the contract app on for an org. */
    public static void orderControl(String param, long orgId, Object enableTime) {
        Map<String, Object> params = new HashMap<>();
        params.put(param, true);
        // Only fpurorderctrl pairs with fenabletime. Any other parameter name, sales control
        // included, writes its enable time under fsalenabletime.
        params.put("fpurorderctrl".equals(param) ? "fenabletime" : "fsalenabletime", enableTime);
        SystemParamServiceHelper.putAppParameter(CONM_APP_ID, "15", orgId, params);
    }

    /** An unsaved purchase contract settled in currency 2 (precision 2) at rate 7 to local currency 1. */
    public static DynamicObject currencyBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        DynamicObject settle = ref("bd_currency", 2L);
        settle.set("amtprecision", 2);
        settle.set("priceprecision", 2);
        DynamicObject local = ref("bd_currency", 1L);
        local.set("amtprecision", 2);
        bill.set("settlecurrency", settle);
        bill.set("currency", local);
        // Rate 7 with exchange type 0 (direct) makes local amounts the settlement amounts times 7;
        // the tests expect 100 to become 700.
        bill.set("exchangerate", dec("7"));
        bill.set("exchangetype", "0");
        return bill;
    }

    /** A saved contract of the entity with one row of base quantity qty at price. */
    public static DynamicObject contract(String entity, String control, String total, String qty, String price) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject(entity);
        contract.set("billno", "CT-" + entity);
        DynamicObject org = ref("bos_org", ORG);
        contract.set("org", org);
        DynamicObject type = ref("conm_type", 1L);
        // The control code is one of the ExcuteControlEnum values, for example "M&N" for amount
        // and quantity.
        type.set("excutecontrol", control);
        contract.set("type", type);
        contract.set("totalallamount", dec(total));
        // Nothing is ordered yet: the head ordered amount and the row's ordered and joined base
        // quantities start at zero, so tests set them explicitly to model earlier orders.
        contract.set("orderallamount", BigDecimal.ZERO);
        DynamicObject row = contract.getDynamicObjectCollection("billentry").addNew();
        row.set("seq", 1);
        // Unit and base unit share id 7, which matches addLine giving qty and baseqty the same
        // number.
        row.set("unit", ref("bd_measureunits", 7L));
        row.set("baseunit", ref("bd_measureunits", 7L));
        row.set("baseqty", dec(qty));
        row.set("priceandtax", dec(price));
        row.set("orderbaseqty", BigDecimal.ZERO);
        row.set("joinorderbaseqty", BigDecimal.ZERO);
        // The row starts with close status A, the UNCLOSE code of BizCloseStatusEnum.
        row.set("rowclosestatus", "A");
        row.set("entrysettleorg", org);
        // Returned after saving, since callers read the contract's primary key and its first row's
        // primary key from it.
        return save(contract);
    }

    /** Adds a pay-plan row of the contract's org to a contract (not saved). */
    public static DynamicObject payRow(DynamicObject contract) {
        DynamicObject row = contract.getDynamicObjectCollection("payentry").addNew();
        // seq is the collection size read after addNew, so the first pay row gets 1 and the second
        // gets 2.
        row.set("seq", contract.getDynamicObjectCollection("payentry").size());
        row.set("recentrysettleorg", contract.getDynamicObject("org"));
        // Joined and paid amounts start at zero, so tests can raise them to model payments already
        // made.
        row.set("joinpayamount", BigDecimal.ZERO);
        row.set("paidamount", BigDecimal.ZERO);
        return row;
    }

    /** The write-back flows of a bill, waiting up to two seconds for the background save. */
    public static List<DynamicObject> flows(Object billId, int expected) throws InterruptedException {
        List<DynamicObject> flows = new ArrayList<>();
        // Polls up to 40 times, sleeping 0 ms the first time and 50 ms after that (about 1.95 s in
        // all), and stops once at least expected flows exist. With expected 0 the loop never runs
        // and an empty list is returned without a query.
        for (int i = 0; i < 40 && flows.size() < expected; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            // Each pass replaces the list with a fresh query result instead of adding to it, so
            // its size is the current total.
            flows = DataStore.find("conm_writebackflow", new QFilter[] { new QFilter("billid", "=", billId) });
        }
        // If the flows never reach expected, the last, shorter result is returned and the caller's
        // assertion reports the shortfall.
        return flows;
    }

    /** Runs check while another thread holds what take returned; release frees it afterwards. */
    public static <T> void whileHeldElsewhere(Supplier<T> take, Consumer<T> release, Runnable check)
            throws InterruptedException {
        // held makes the caller wait until take has run on the holder thread; done keeps that
        // thread holding until check finishes.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            // take runs on the holder thread, so a thread-bound lock taken here is owned by that
            // thread, not by the thread running check.
            T lock = take.get();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; release still runs through the finally block.
                Thread.currentThread().interrupt();
            } finally {
                // release runs on the same thread that took the lock, which thread-owned locks
                // require.
                release.accept(lock);
            }
        });
        holder.start();
        held.await();
        try {
            check.run();
        } finally {
            // done is counted down even when check throws, and join waits for release to finish,
            // so nothing taken outlives this call.
            done.countDown();
            holder.join();
        }
    }

    /** A saved order of the form in the status with one line on the contract's first row. */
    public static DynamicObject order(String formId, String status, DynamicObject contract, String qty,
            String price) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(formId);
        order.set("billno", "OR-" + formId);
        // The status is stored as given, for example "C" for audited according to StatusEnum.
        order.set("billstatus", status);
        // The line is added before the save, so the order is saved once with its line already in
        // place.
        addLine(order, contract, qty, price);
        return save(order);
    }

    public static DynamicObject addLine(DynamicObject order, DynamicObject contract, String qty, String price) {
        DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
        line.set("seq", order.getDynamicObjectCollection("billentry").size());
        // Links the line by contract entity name, contract id and the id of the contract's first
        // row; lines built here always point at row 0.
        line.set("conbillentity", ref("bos_entityobject", contract.getDataEntityType().getName()));
        line.set("conbillid", contract.getPkValue());
        line.set("conbillentryid", contract.getDynamicObjectCollection("billentry").get(0).getPkValue());
        line.set("baseqty", dec(qty));
        // qty and baseqty get the same number, matching contract rows whose unit equals their base
        // unit.
        line.set("qty", dec(qty));
        line.set("priceandtax", dec(price));
        // amountandtax is qty times price with no rounding; for example 3 × 10.5 = 31.5.
        line.set("amountandtax", dec(qty).multiply(dec(price)));
        return line;
    }
}
