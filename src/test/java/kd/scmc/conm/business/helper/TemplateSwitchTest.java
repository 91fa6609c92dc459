/*
 * Tests the template-change guard in TplFieldChangeConfirmHelper, signature attachment detection,
 * and WebOfficeShowHelper's page opening. A FormView records notifications, updated field keys,
 * confirmations, page cache entries and opened URLs, and the tests read them back. Each test
 * starts from a saved contract whose template is 5 inside a fresh DataModel. The old value handed
 * to preCheck is template 4, the value a rollback restores.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.url.UrlService;
import kd.sdk.scmc.conm.extpoint.ICustomPanelPlugin;

class TemplateSwitchTest {

    private DynamicObject bill;
    private FormView view;
    /**
     * Has no overrides and is only passed through as preCheck's plugin argument.
     */
    private final IFormPlugin plugin = new IFormPlugin() {
    };

    @BeforeEach
    void setUp() {
        reset();
        bill = contract("conm_purcontract", "M&N", "10", "1", "10");
        bill.set("template", ref("conm_template", 5L));
        view = new FormView(new DataModel(bill));
    }

    @AfterEach
    void noExtension() {
        // Removes any attachment panel extension a test registered, so later tests see the default
        // panel again.
        PluginProxy.register("SCMC_CONM_ATTCHTMENT_PANEL", null);
    }

    private void attach(String panel, String path) {
        // Uploads a one-byte file at the given path and binds its URL to this contract under the
        // given panel. The path decides whether isSignAttachmentBinded counts the file.
        String url = FileHelper.uploadFile(new ByteArrayInputStream(new byte[] { 1 }), "t.docx", path);
        FileHelper.bindFile("u-" + panel, "t.docx", 1, url, "conm_purcontract", bill.getPkValue(), panel);
    }

    private boolean preCheck(boolean signed) {
        // The predicate ignores the bill it gets and reports the given signed flag, so each test
        // chooses whether the contract counts as signed.
        return TplFieldChangeConfirmHelper.preCheck(view, view.getModel(), plugin, "template",
                ref("conm_template", 4L), "tplchange", "oldtpl", b -> signed);
    }

    @Test
    void boundSignatureBlocksAndRollsBackTheTemplate() {
        // A signed contract blocks the change. preCheck returns true, puts template 4 back, shows
        // one notification and refreshes the template field.
        assertTrue(preCheck(true));
        assertEquals(4L, bill.getLong("template.id"));
        assertEquals(1, view.notifications.size());
        assertTrue(view.updatedKeys.contains("template"));
    }

    @Test
    void draftAsksForConfirmationAndTheCacheRestoresTheOldTemplate() {
        // With no old value, no attachments and the overload that takes no predicate, preCheck
        // returns false and asks for nothing.
        assertFalse(TplFieldChangeConfirmHelper.preCheck(view, view.getModel(), plugin, "template", null, "cb",
                "oldtpl"));
        attach("tempattachment", "/conm/tmp/t.docx");
        // Once a temporary attachment exists, an unsigned contract gets a confirmation with
        // callback "tplchange". The old template id "4" is cached under "oldtpl" for a later
        // rollback.
        assertTrue(preCheck(false));
        assertEquals("tplchange", view.confirmations.get(0).getCallBackId());
        assertEquals("4", view.getPageCache().get("oldtpl"));

        // The first rollback restores 4 from the cache and removes the key. The second finds
        // nothing cached and sets the field to null, so the call order matters.
        TplFieldChangeConfirmHelper.rollbackFieldByCache(view, view.getModel(), "template", "oldtpl");
        assertEquals(4L, bill.get("template"));
        assertNull(view.getPageCache().get("oldtpl"));
        TplFieldChangeConfirmHelper.rollbackFieldByCache(view, view.getModel(), "template", "oldtpl");
        assertNull(bill.get("template"));

        TplFieldChangeConfirmHelper.deleteTempAttachment(view.getModel());
        assertTrue(FileHelper.getAttachmentFile(bill, "tempattachment").isEmpty());

        DynamicObject unsaved = contract("conm_purcontract", "M&N", "10", "1", "10");
        // An id of 0 marks the contract as unsaved. preCheck then returns false even though the
        // predicate reports it as signed.
        unsaved.set("id", 0L);
        FormView fresh = new FormView(new DataModel(unsaved));
        assertFalse(TplFieldChangeConfirmHelper.preCheck(fresh, fresh.getModel(), plugin, "template", null, "cb",
                "oldtpl", b -> true));
    }

    @Test
    void signatureIsBoundWhenItsFileLiesUnderTheBindingPathOfThePanelTheExtensionNames() {
        // By default only a file in the signattachment panel under /conm/binding/ counts as a
        // signature. Naming another panel through the extension stops the signattachment file from
        // counting, and a file under /conm/other/ in the named panel does not count either.
        assertFalse(TplFieldChangeConfirmHelper.isSignAttachmentBinded(bill));
        attach("signattachment", "/conm/binding/s.docx");
        assertTrue(TplFieldChangeConfirmHelper.isSignAttachmentBinded(bill));

        PluginProxy.register("SCMC_CONM_ATTCHTMENT_PANEL", (ICustomPanelPlugin) contract -> "mysignpanel");
        assertFalse(TplFieldChangeConfirmHelper.isSignAttachmentBinded(bill));
        attach("mysignpanel", "/conm/other/s.docx");
        assertFalse(TplFieldChangeConfirmHelper.isSignAttachmentBinded(bill));
    }

    @Test
    void webOfficeEditPageOpensTheTokenUrlWithTheFormRoute() throws Exception {
        UrlService.setDomainContextUrl("http://127.0.0.1:8080/ierp");
        WebOfficeBrowserParam param = new WebOfficeBrowserParam();
        param.setFormId("conm_weboffice");
        param.setBillFormId("conm_purcontract");
        param.setPkId("123");
        param.setStatus(OperationStatus.EDIT);
        param.getParams().put("tpl", "5");

        WebOfficeShowHelper.showEditForm(view, param);

        String url = view.openedUrls.get(0);
        // The URL opens at the domain with formId, billFormId and a kdtoken. Its fragment routes
        // to dform with pkId, and Status=1 for OperationStatus.EDIT.
        assertTrue(url.startsWith("http://127.0.0.1:8080/ierp/?formId=conm_weboffice&billFormId=conm_purcontract&kdtoken="));
        assertTrue(url.contains("#/dform?formId=conm_weboffice&billFormId=conm_purcontract&pkId=123&Status=1&customParams="));
        // customParams is URL-encoded twice, so two decodes give the JSON {"tpl":"5"}. 13 is the
        // length of "customParams=".
        assertEquals("{\"tpl\":\"5\"}", java.net.URLDecoder.decode(java.net.URLDecoder.decode(
                url.substring(url.indexOf("customParams=") + 13), "utf-8"), "utf-8"));
    }
}
