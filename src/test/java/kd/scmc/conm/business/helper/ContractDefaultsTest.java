/*
 * Tests that the purchase and sales contract helpers fill missing defaults on new bills from
 * seeded master data, and checks the department F7 filter and the customer look-ups. setUp calls
 * reset() and then seeds a user with a department, two operator groups with one operator each, org
 * relations, a default settlement type, a default invoice business type, a payment condition with
 * a prepay and a balance term, and a contract type. Each test builds partners with linked() and
 * bills with bill(), runs a helper, and asserts the fields it wrote or left alone.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ContractDefaultsTest {

    /**
     * A fixed instant, so the deliverdate assertion can compare the exact Date copied from
     * biztime.
     */
    private static final Date BIZTIME = new Date(1_700_000_000_000L);

    @BeforeEach
    void setUp() {
        reset();
        // User 10's first entry row points at department 2001, which the purchase test expects as
        // the bill's dept.
        DynamicObject user = ref("bos_user", 10L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ref("bos_org", 2001L));
        save(user);
        save(ref("bos_org", 2001L));
        // Group 300 has type CGZ and group 301 has type XSZ, both created by ORG; the purchase
        // test expects group 300 and the sales test expects group 301.
        DynamicObject purGroup = ref("bd_operatorgroup", 300L);
        purGroup.set("createorg", ref("bos_org", ORG));
        purGroup.set("operatorgrouptype", "CGZ");
        save(purGroup);
        DynamicObject salGroup = ref("bd_operatorgroup", 301L);
        salGroup.set("createorg", ref("bos_org", ORG));
        salGroup.set("operatorgrouptype", "XSZ");
        save(salGroup);
        // Operator ids are 100 plus the group id, giving 400 in group 300 and 401 in group 301,
        // both linked to user 10.
        for (long group : new long[] { 300L, 301L }) {
            DynamicObject operator = ref("bd_operator", 100L + group);
            operator.set("operatorid", ref("bos_user", 10L));
            operator.set("operatorgrpid", group);
            save(operator);
        }
        // The view-type pairs decide which org each entry field receives: purchase rows expect
        // 3001 as request org from the 3001 to ORG link, and 3002 and 3003 as settle and invoice
        // orgs from the "02" links; sales rows expect 3012 and 3013 from the "03" links.
        relation(3001L, ORG, "", "02");
        relation(ORG, 3002L, "02", "10");
        relation(ORG, 3003L, "02", "05");
        relation(ORG, 3012L, "03", "10");
        relation(ORG, 3013L, "03", "05");
        // The related orgs are also saved as bos_org records, so the ids found through the
        // relations exist in the store.
        for (long org : new long[] { 3001L, 3002L, 3003L, 3012L, 3013L }) {
            save(ref("bos_org", org));
        }
        DynamicObject settleType = ref("bd_settlementtype", 800L);
        settleType.set("isdefault", true);
        settleType.set("enable", "1");
        save(settleType);
        DynamicObject bizType = ref("msbd_invoicebiztype", 900L);
        bizType.set("app", "conm");
        bizType.set("isdefault", true);
        save(bizType);
        // On a total of 1000, the 30 and 70 rates give the payamounts 300 and 700 that the tests
        // assert.
        DynamicObject condition = ref("bd_paycondition", 600L);
        condition.set("recpaydim", "A");
        term(condition, "prepay", "30", true, 0);
        term(condition, "balance", "70", false, 30);
        save(condition);
        // The type's pretimepoint "X" is expected only on the prepay plan row; the balance row
        // gets "".
        DynamicObject type = ref("conm_type", 1L);
        type.set("excutecontrol", "M&N");
        type.set("pretimepoint", "X");
        save(type);
    }

    /**
     * Every relation is saved with number "REL", which the department F7 test passes as the
     * relation number in its orgRelation parameter.
     */
    private static void relation(long from, long to, String fromType, String toType) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_relation");
        relation.set("fromorg", ref("bos_org", from));
        relation.set("toorg", ref("bos_org", to));
        relation.set("fromviewtype", fromType);
        relation.set("toviewtype", toType);
        relation.set("number", "REL");
        save(relation);
    }

    /**
     * Appends a term row to the condition's "entry" collection; the rate string is turned into a
     * decimal by dec.
     */
    private static void term(DynamicObject condition, String name, String rate, boolean prepay, int days) {
        DynamicObject term = condition.getDynamicObjectCollection("entry").addNew();
        term.set("name", name);
        term.set("rate", dec(rate));
        term.set("isprepay", prepay);
        term.set("days", days);
    }

    /**
     * Builds a partner with two linkman rows: id*10+1 is marked default but invalid, and id*10+2
     * is valid and also saved as its own linkman record. For partner 501 the tests expect linkman
     * 5012, so the invalid default is skipped. The address id*10+3 is owned through ownerKey and
     * gives "street <id>".
     */
    private static DynamicObject linked(String entity, long id, String linkmanEntity, String ownerKey) {
        DynamicObject partner = ref(entity, id);
        partner.set("name", "partner" + id);
        partner.set("linkman", "Li");
        partner.set("bizpartner_phone", "555");
        partner.set("bizpartner_address", "partner street");
        DynamicObject invalid = partner.getDynamicObjectCollection("entry_linkman").addNew();
        invalid.set("id", id * 10 + 1);
        invalid.set("invalid", true);
        invalid.set("isdefault_linkman", true);
        DynamicObject valid = partner.getDynamicObjectCollection("entry_linkman").addNew();
        valid.set("id", id * 10 + 2);
        save(ref(linkmanEntity, id * 10 + 2));
        DynamicObject address = ref("bd_address", id * 10 + 3);
        address.set(ownerKey, id);
        address.set("invalid", false);
        address.set("detailaddress", "street " + id);
        save(address);
        return save(partner);
    }

    /**
     * Builds an unsaved bill with org, loaded type, biztime and a total of 1000. contparties
     * carries our side's name, contact and phone. One empty entry row is added so the per-row
     * defaults have a row to fill.
     */
    private DynamicObject bill(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", ref("bos_org", ORG));
        bill.set("type", load("conm_type", 1L));
        bill.set("biztime", BIZTIME);
        bill.set("totalallamount", dec("1000"));
        DynamicObject parties = ref("bos_org", ORG);
        parties.set("name", "our company");
        parties.set("contacts", "Wang");
        parties.set("phone", "123");
        bill.set("contparties", parties);
        bill.getDynamicObjectCollection("billentry").addNew();
        return bill;
    }

    @Test
    void purchaseContractGetsItsDefaults() {
        // Supplier 500 routes delivery and invoicing to provider 501, so the provider and invoice
        // fields are expected to show 501 rather than 500.
        DynamicObject provider = linked("bd_supplier", 501L, "bd_supplierlinkman", "supplierid");
        DynamicObject supplier = linked("bd_supplier", 500L, "bd_supplierlinkman", "supplierid");
        supplier.set("paycond", ref("bd_paycondition", 600L));
        supplier.set("deliversupplierid", provider);
        supplier.set("invoicesupplierid", provider);
        DynamicObject bill = bill("conm_purcontract");
        bill.set("supplier", supplier);

        // completeBillInfo is expected to return a list equal to the one passed in.
        assertEquals(Collections.singletonList(bill),
                PurContractBillHelper.completeBillInfo(Collections.singletonList(bill)));

        // With no operator on the bill, the test expects operator 400 and group 300, which belong
        // to user 10, and user 10's department 2001.
        assertEquals(400L, bill.getLong("operator.id"));
        assertEquals(300L, bill.getLong("operatorgroup.id"));
        assertEquals(2001L, bill.getLong("dept.id"));
        assertEquals(600L, bill.getLong("paycondition.id"));
        assertEquals("A", bill.get("paydimension"));
        assertEquals(501L, bill.getLong("providersupplier.id"));
        assertEquals(5012L, bill.getLong("providerlinkman.id"));
        assertEquals("street 501", bill.get("provideraddress"));
        assertEquals(501L, bill.getLong("invoicesupplier.id"));
        // The supplier names no receiving partner, so receivesupplier stays null.
        assertNull(bill.get("receivesupplier"));
        // On a purchase contract party2nd is the supplier's name and party1st comes from
        // contparties; the sales test expects the reverse.
        assertEquals("partner500", bill.get("party2nd"));
        assertEquals("our company", bill.get("party1st"));
        assertEquals("Wang", bill.get("contactperson1st"));
        assertEquals(900L, bill.getLong("invoicebiztype.id"));
        assertEquals(800L, bill.getLong("settletype.id"));
        // confirmstatus "E" and isallowoverpay true are expected when the bill does not set them;
        // the next test shows that values it does set are kept.
        assertEquals("E", bill.get("confirmstatus"));
        assertEquals(Boolean.TRUE, bill.get("isallowoverpay"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(3001L, row.getLong("entryreqorg.id"));
        assertEquals(3002L, row.getLong("entrysettleorg.id"));
        assertEquals(3003L, row.getLong("entryinvorg.id"));
        assertEquals(BIZTIME, row.get("deliverdate"));
        DynamicObject prepay = bill.getDynamicObjectCollection("payentry").get(0);
        DynamicObject balance = bill.getDynamicObjectCollection("payentry").get(1);
        // The prepay payamount is 1000 × 30% = 300; compareTo ignores the decimal scale.
        assertEquals(0, dec("300").compareTo(prepay.getBigDecimal("payamount")));
        assertEquals("X", prepay.get("pretimepoint"));
        // The balance row carries no pretimepoint and is expected to have change type "B" and time
        // unit "A".
        assertEquals("", balance.get("pretimepoint"));
        assertEquals("B", balance.get("payentrychangetype"));
        assertEquals("A", balance.get("timeunit"));
    }

    @Test
    void filledFieldsAreKeptAndMissingUserOrGroupLeavesTheOperator() {
        // The preset operator 700 is not linked to user 10, but its operatorgrpid 300 is expected
        // to become the bill's group. The preset dept 2999 is kept.
        DynamicObject bill = bill("conm_purcontract");
        DynamicObject operator = ref("bd_operator", 700L);
        operator.set("operatorgrpid", 300L);
        bill.set("operator", operator);
        bill.set("dept", ref("bos_org", 2999L));
        bill.set("iscollaconsult", true);
        bill.set("isallowoverpay", false);
        PurContractBillHelper.completeBillInfo(Collections.singletonList(bill));
        assertEquals(300L, bill.getLong("operatorgroup.id"));
        assertEquals(2999L, bill.getLong("dept.id"));
        // With iscollaconsult set, confirmstatus stays null. The preset false isallowoverpay is
        // not overwritten.
        assertNull(bill.get("confirmstatus"));
        assertEquals(Boolean.FALSE, bill.get("isallowoverpay"));

        // User 0 is expected to leave the operator unset.
        RequestContext.get().setUser(0L, "nobody", "t", "a");
        DynamicObject anonymous = bill("conm_purcontract");
        PurContractBillHelper.completeBillInfo(Collections.singletonList(anonymous));
        assertNull(anonymous.get("operator"));

        // User 11 has no operator record, so the operator is also left null.
        RequestContext.get().setUser(11L, "other", "t", "a");
        DynamicObject noGroup = bill("conm_purcontract");
        PurContractBillHelper.completeBillInfo(Collections.singletonList(noGroup));
        assertNull(noGroup.get("operator"));
    }

    @Test
    void salesContractGetsItsDefaults() {
        // Receiver 701 takes delivery and pays for customer 700. The customer's own settlement
        // type 801 is expected to win over the default type 800.
        DynamicObject receiver = linked("bd_customer", 701L, "bd_customerlinkman", "customerid");
        DynamicObject customer = linked("bd_customer", 700L, "bd_customerlinkman", "customerid");
        customer.set("delivercustomerid", receiver);
        customer.set("paymentcustomerid", receiver);
        customer.set("settlementtypeid", ref("bd_settlementtype", 801L));
        DynamicObject bill = bill("conm_salcontract");
        bill.set("customer", customer);
        bill.set("reccondition", load("bd_paycondition", 600L));
        DynamicObject material = ref("bd_material", 5L);
        DynamicObject master = ref("bd_material", 5L);
        master.set("productline", ref("bd_productline", 6L));
        material.set("masterid", master);
        bill.getDynamicObjectCollection("billentry").get(0).set("material", material);
        bill.getDynamicObjectCollection("billentry").get(0).set("configuredcode", "CFG");

        assertEquals(Collections.singletonList(bill),
                SalContractBillHelper.completeBillInfo(Collections.singletonList(bill)));

        assertEquals(401L, bill.getLong("operator.id"));
        assertEquals(301L, bill.getLong("operatorgroup.id"));
        assertEquals(701L, bill.getLong("reccustomer.id"));
        assertEquals(7012L, bill.getLong("reclinkman.id"));
        assertEquals("street 701", bill.get("receiveaddress"));
        assertEquals(701L, bill.getLong("payingcustomer.id"));
        // On sales contracts party1st is the customer's name and party2nd comes from contparties.
        assertEquals("partner700", bill.getString("party1st"));
        assertEquals("our company", bill.get("party2nd"));
        assertEquals(801L, bill.getLong("settletype.id"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(3012L, row.getLong("entrysettleorg.id"));
        assertEquals(3013L, row.getLong("entryinvorg.id"));
        assertEquals(6L, row.getLong("productline.id"));
        assertNull(row.get("configuredcode"));
        // Plan row 1 is the balance: 1000 × 70% = 700. Its recentrysettleorg is expected to copy
        // the entry row's settle org 3012.
        DynamicObject plan = bill.getDynamicObjectCollection("payentry").get(1);
        assertEquals(0, dec("700").compareTo(plan.getBigDecimal("payamount")));
        assertEquals(3012L, plan.getLong("recentrysettleorg.id"));
        // The two pay-plan mappings are checked against literal values and are not interpreted
        // here.
        assertEquals("04FF=O0EMI=4",
                SalContractBillHelper.getPayPlanCommonText("conm_salcontract").getProperytMapping().get("appid"));
        assertEquals("paycondition",
                PurContractBillHelper.getPayPlanCommonText("conm_purcontract").getProperytMapping().get("amountcondition"));
    }

    @Test
    void deptF7ListsRelatedDeptsTheAdministrativeOrgAndTheOperatorsDepts() {
        // Three routes are expected to feed the id set: ORG itself because it is flagged
        // administrative, 2500 through the "01"/"04" relation that matches the orgRelation
        // parameters, and 2001 through operator 401's user 10.
        DynamicObject org = ref("bos_org", ORG);
        org.set("fisadministrative", true);
        save(org);
        relation(ORG, 2500L, "01", "04");
        DynamicObject bill = bill("conm_purcontract");
        DynamicObject operator = ref("bd_operator", 401L);
        operator.set("operatorid", ref("bos_user", 10L));
        bill.set("operator", operator);
        ListShowParameter show = new ListShowParameter();
        Map<String, Object> relation = new HashMap<>();
        relation.put("orgnumber", "org");
        relation.put("orgpkid", ORG);
        relation.put("number", "REL");
        relation.put("directtype", "toorg");
        relation.put("fromtype", "01");
        relation.put("totype", "04");
        show.getCustomParams().put("orgRelation", relation);

        PurContractBillHelper.beforeDept(show, bill, "dept");

        QFilter filter = show.getListFilterParameter().getFilter();
        assertEquals("id", filter.getProperty());
        assertEquals(new java.util.HashSet<>(Arrays.asList(2500L, ORG, 2001L)), filter.getValue());
        // beforeDept is expected to consume the orgRelation parameter, removing it from the custom
        // params.
        assertFalse(show.getCustomParams().containsKey("orgRelation"));
    }

    @Test
    void customerLookUps() {
        // Payer 702 is made enabled, with status "C" and functions "1,3"; customer 700 has
        // functions "1,2,4" and is blocked for orders.
        DynamicObject payer = linked("bd_customer", 702L, "bd_customerlinkman", "customerid");
        payer.set("status", "C");
        payer.set("enable", "1");
        payer.set("bizfunction", "1,3");
        save(payer);
        DynamicObject customer = linked("bd_customer", 700L, "bd_customerlinkman", "customerid");
        customer.set("paymentcustomerid", payer);
        customer.set("invoicecustomerid", payer);
        customer.set("bizfunction", "1,2,4");
        customer.set("blockedorder", true);
        save(customer);

        // Each linkman look-up resolves to the valid row 7002, skipping the invalid default 7001.
        assertEquals(7002L, CustomerHelper.getLinkman(customer));
        assertEquals(Collections.singleton(7002L), CustomerHelper.getAllLinkMans(customer));
        assertEquals(7002L, CustomerHelper.getLinkmanDym(customer).getPkValue());
        assertEquals("street 700", CustomerHelper.getAddress(customer));
        // The payment partner resolves to payer 702, while the invoice look-up is expected to
        // return the customer itself, 700. Once invoicehold is set, the invoice look-up returns
        // null.
        assertEquals(702L, CustomerHelper.getCustomerValue(customer, "paymentcustomerid").getPkValue());
        assertEquals(700L, CustomerHelper.getCustomerValue(customer, "invoicecustomerid").getPkValue());
        customer.set("invoicehold", true);
        assertNull(CustomerHelper.getCustomerValue(customer, "invoicecustomerid"));
        // A bare ref to 700 is expected to report function 4 and a blocked order, as saved above.
        // A null customer counts as not blocked.
        assertTrue(CustomerHelper.checkBizFunction(ref("bd_customer", 700L), "4"));
        assertFalse(CustomerHelper.checkBizFunction(customer, "3"));
        assertTrue(CustomerHelper.isBlockedorder(ref("bd_customer", 700L)));
        assertFalse(CustomerHelper.isBlockedorder(null));

        // A valid default address 7009 is expected to take precedence over "street 700". Customer
        // 799, which has no address, gives "".
        DynamicObject address = ref("bd_address", 7009L);
        address.set("customerid", 700L);
        address.set("invalid", false);
        address.set("default", true);
        address.set("detailaddress", "main street");
        save(address);
        assertEquals("main street", CustomerHelper.getAddress(customer));
        assertEquals("", CustomerHelper.getAddress(ref("bd_customer", 799L)));
    }
}
