/*
 * Tests the form-side helpers: WBS and project syncing and the WBS F7 filter in ConmWBSHelper, the
 * settle-org F7 in ContractOrgHelper, parameter reads in AppParameterHelper and
 * BillTypeParameterHelper, the visible head fields from MetaDataParseHelper, and the flags in
 * PropertyChangeHelper and BillImportHelper. setUp seeds project 60 with WBS 61 and 62 and an
 * empty project 63. It builds a purchase bill whose first entry row holds WBS 61, wrapped in a
 * FormView whose model logs, on each setValue, whether isWbsTriggeredProjectChange was true at
 * that moment.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.business.pojo.ConmWBSParam;

class FormFieldHelpersTest {

    private DynamicObject bill;
    private FormView view;
    /**
     * Holds one entry per model setValue call, in call order, so a test can see the flag state
     * during each write.
     */
    private final List<Boolean> wbsTriggered = new ArrayList<>();

    @BeforeEach
    void setUp() {
        reset();
        DynamicObject project = ref("bd_project", 60L);
        project.set("number", "P-1");
        project.set("name", "Bridge");
        save(project);
        for (long id : new long[] { 61L, 62L }) {
            DynamicObject wbs = ref("bd_wbs", id);
            wbs.set("project", project);
            wbs.set("name", "wbs" + id);
            save(wbs);
        }
        DynamicObject empty = ref("bd_project", 63L);
        empty.set("number", "P-EMPTY");
        save(empty);
        bill = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        bill.getDynamicObjectCollection("billentry").addNew().set("wbs", ref("bd_wbs", 61L));
        // The override reads the flag before delegating, so it logs the state in force while the
        // value is being written.
        view = new FormView(new DataModel(bill) {
            @Override
            public void setValue(String key, Object value, int row) {
                wbsTriggered.add(ConmWBSHelper.isWbsTriggeredProjectChange(view));
                super.setValue(key, value, row);
            }
        });
    }

    /**
     * Puts the project on row 0 and runs beforeF7WBS. Returns the filter's id list, or null when
     * the helper sets no filter.
     */
    private List<?> wbsFilter(DynamicObject project) {
        bill.getDynamicObjectCollection("billentry").get(0).set("project", project);
        ListShowParameter show = new ListShowParameter();
        ConmWBSHelper.beforeF7WBS(show, 0, view.getModel(), "project");
        QFilter filter = show.getListFilterParameter().getFilter();
        return filter == null ? null : (List<?>) filter.getValue();
    }

    @Test
    void wbsSetsItsProjectWithoutClearingItselfAndTheF7ListsTheProjectsWbs() {
        DynamicObject wbs = ref("bd_wbs", 61L);
        wbs.set("project", load("bd_project", 60L));
        // Setting the project from a WBS is expected to write once with the flag raised, lower the
        // flag afterwards, and refresh projectname#0.
        ConmWBSHelper.changeWBSWithProject(wbs, 0, view, "project");
        assertEquals(Collections.singletonList(true), wbsTriggered);
        assertFalse(ConmWBSHelper.isWbsTriggeredProjectChange(view));
        assertEquals(60L, bill.getDynamicObjectCollection("billentry").get(0).getLong("project.id"));
        assertTrue(view.updatedKeys.contains("projectname#0"));

        // Clearing the WBS is expected to write once with the flag down, so it is not taken for a
        // WBS-driven project change.
        ConmWBSHelper.clearWBS(0, view, "wbs");
        assertNull(bill.getDynamicObjectCollection("billentry").get(0).get("wbs"));
        assertEquals(Arrays.asList(true, false), wbsTriggered);

        // Project 60 lists WBS 61 and 62. An unknown project and the WBS-less project 63 give an
        // empty id list. A null project sets no filter at all.
        assertEquals(Arrays.asList(61L, 62L), wbsFilter(load("bd_project", 60L)));
        assertEquals(Collections.emptyList(), wbsFilter(ref("bd_project", 99L)));
        assertEquals(Collections.emptyList(), wbsFilter(load("bd_project", 63L)));
        assertNull(wbsFilter(null));
    }

    @Test
    void wbsQueryCarriesTheProjectAndReportsAnUnknownProject() {
        // A known number returns the project's id and name with an empty WBS list for these
        // arguments. An unknown number echoes the number and sets an error message.
        ConmWBSParam param = ConmWBSHelper.queryBdWbs("P-1", null, Boolean.FALSE);
        assertEquals(60L, param.getProjectId());
        assertEquals("Bridge", param.getProjectName());
        assertTrue(param.getConmWBSList().isEmpty());
        ConmWBSParam unknown = ConmWBSHelper.queryBdWbs("P-9", null, Boolean.TRUE);
        assertEquals("P-9", unknown.getProjectNumber());
        assertNotNull(unknown.getErrorMsg());
    }

    @Test
    void settleOrgF7FiltersRelatedOrgsAndTheCompanyOrAccountingOrgs() {
        DynamicObject org = ref("bos_org", ORG);
        org.set("company", ref("bos_org", 5000L));
        save(org);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_relation");
        relation.set("fromorg", ref("bos_org", ORG));
        relation.set("toorg", ref("bos_org", 3002L));
        relation.set("fromviewtype", "02");
        relation.set("toviewtype", "10");
        save(relation);
        PageCache cache = new PageCache();

        ListShowParameter show = new ListShowParameter();
        show.getCustomParams().put("orgRelation", new HashMap<>());
        // For view "02" the filter holds the related org 3002 and the company 5000, which is
        // cached under ORG plus "&settleorg". The orgRelation parameter is removed.
        ContractOrgHelper.beforeF7EntrySettleOrg(show, org, cache, "02");
        QFilter filter = show.getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList(3002L, 5000L), filter.getValue());
        assertEquals("5000", cache.get(ORG + "&settleorg"));
        assertFalse(show.getCustomParams().containsKey("orgRelation"));

        // A value already in the cache is used instead of the org's company, so 5001 replaces
        // 5000.
        cache.put(ORG + "&settleorg", "5001");
        show = new ListShowParameter();
        ContractOrgHelper.beforeF7EntrySettleOrg(show, org, cache, "02");
        assertEquals(Arrays.asList(3002L, 5001L), show.getListFilterParameter().getQFilters().get(0).getValue());

        show = new ListShowParameter();
        // For view "03" the first filter is on fisaccounting rather than an id list.
        ContractOrgHelper.beforeF7EntrySettleOrg(show, org, cache, "03");
        assertEquals("fisaccounting", show.getListFilterParameter().getQFilters().get(0).getProperty());
    }

    @Test
    void parametersAreReadFromTheHostSettings() {
        Map<String, Object> params = new HashMap<>();
        params.put("fpurorderctrl", true);
        // The parameter is stored under app CONM_APP_ID, "15" and ORG; the form config ties
        // conm_purcontract to app "conm", which the form-id lookup relies on.
        SystemParamServiceHelper.putAppParameter(CONM_APP_ID, "15", ORG, params);
        FormMetadataCache.putFormConfig("conm_purcontract", new FormConfig("conm"));

        assertEquals(true, AppParameterHelper.getAppParameterByFormId("conm_purcontract", ORG, "fpurorderctrl"));
        assertNull(AppParameterHelper.getAppParameterByFormId("unknown_form", ORG, "fpurorderctrl"));
        assertEquals(true, AppParameterHelper.getAppParameterByAppNumber("conm", "15", ORG, "fpurorderctrl"));
        // The batch result is keyed by the org id as a string and holds only ORG, since org 2 has
        // no stored parameters.
        assertEquals(Collections.singletonMap(String.valueOf(ORG), true),
                AppParameterHelper.batchGetAppParameter("conm", "15", Arrays.asList(ORG, 2L), "fpurorderctrl"));
        assertEquals(params, AppParameterHelper.getConmAppParameter("15", ORG));

        // A type-parameter row for bill type 88 answers "autoclose", while an unknown key gives
        // null.
        DynamicObject typeParam = BusinessDataServiceHelper.newDynamicObject("conm_purtypeparam");
        typeParam.set("billtype", 88L);
        typeParam.set("autoclose", true);
        save(typeParam);
        BillEntityType billType = new BillEntityType("conm_purcontract", "conm_purtypeparam");
        assertEquals(true, BillTypeParameterHelper.getBillTypeParameterValue(billType, 88L, "autoclose"));
        assertNull(BillTypeParameterHelper.getBillTypeParameterValue(billType, 88L, "missing"));
        // A plain MainEntityType and the unknown bill type 89 are both expected to give null.
        assertNull(BillTypeParameterHelper.getBillTypeParameter(new MainEntityType("conm_purcontract"), 88L));
        assertNull(BillTypeParameterHelper.getBillTypeParameter("conm_purcontract", "conm_purtypeparam", 89L));
    }

    @Test
    void visibleHeadFieldsInFormOrder() {
        MainEntityType entity = new MainEntityType("conm_purcontract");
        for (String key : new String[] { "billno", "supplier", "secret", "remark" }) {
            entity.addField(key);
        }
        FormMetadata form = new FormMetadata();
        // Expected to drop "secret" (true third argument), "remark" (empty fourth argument), the
        // non-field ControlAp "billno" and "entryqty", which is not an entity field. What remains
        // keeps form order: supplier, then billno captioned "Number".
        form.getItems().add(new FieldAp("supplier", "Supplier", false, "NEW,EDIT"));
        form.getItems().add(new FieldAp("secret", "Secret", true, "NEW"));
        form.getItems().add(new FieldAp("remark", "Remark", false, ""));
        form.getItems().add(new ControlAp<>("billno", "Container", false, "NEW"));
        form.getItems().add(new FieldAp("entryqty", "Qty", false, "NEW"));
        form.getItems().add(new FieldAp("billno", "Number", false, "NEW"));
        MetadataDao.putForm("conm_purcontract", form);

        Map<String, String> fields = MetaDataParseHelper.getHeadVisField(entity);

        assertEquals(Arrays.asList("supplier", "billno"), new ArrayList<>(fields.keySet()));
        assertEquals("Number", fields.get("billno"));
        assertTrue(MetaDataParseHelper.getHeadVisField(new MainEntityType("empty")).isEmpty());
    }

    @Test
    void formStateFlagsAndBillSources() {
        PageCache cache = new PageCache();
        // The stop flag lives in the page cache and is expected to round-trip through stop and
        // release.
        PropertyChangeHelper.stopPropertyChange(cache);
        assertTrue(PropertyChangeHelper.isStopPropertyChange(cache));
        PropertyChangeHelper.releasePropertyChange(cache);
        assertFalse(PropertyChangeHelper.isStopPropertyChange(cache));

        Map<String, Object> imported = Collections.singletonMap("billcretype", "2");
        // If any row carries billcretype "2" the cache gets "2"; rows without it give "1".
        BillImportHelper.billCreTypeFlag(cache, Arrays.asList(Collections.emptyMap(), imported));
        assertEquals("2", cache.get("billcretype"));
        BillImportHelper.billCreTypeFlag(cache, Collections.singletonList(Collections.emptyMap()));
        assertEquals("1", cache.get("billcretype"));
        // Expected codes: "2" is import, "3" is API and not manual, and null counts as manual.
        assertFalse(BillImportHelper.isImport("1"));
        assertTrue(BillImportHelper.isImport("2"));
        assertTrue(BillImportHelper.isAPI("3"));
        assertFalse(BillImportHelper.isManual("3"));
        assertTrue(BillImportHelper.isManual(null));
        assertEquals(".doc", TemplateHelper.getDocFileSuffix());
    }
}
