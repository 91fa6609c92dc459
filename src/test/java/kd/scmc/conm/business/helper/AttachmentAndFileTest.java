/*
 * Exercises the attachment and file helpers against a saved purchase contract. attach uploads text
 * through FileHelper and then binds the returned path to a panel of the contract. Tests cover
 * copying a panel's attachments to another entity under fresh uids, removing them, and the
 * empty-panel and blank-entity cases. They also cover uploading over an existing path, word-to-PDF
 * conversion, listing and deleting bound files, and building the page-cache JSON for attachment
 * rows.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

class AttachmentAndFileTest {

    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        reset();
        // Registers the copy target's entity metadata under app conm before any copy into it.
        MainEntityType target = new MainEntityType("conm_salcontract");
        target.setAppId("conm");
        MetadataServiceHelper.register(target);
        bill = contract("conm_purcontract", "M&N", "10", "1", "10");
    }

    private static InputStream text(String content) {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    private void attach(String uid, String name, String content, String panel) {
        // The upload comes first because bindFile records the path that the upload returns.
        String path = FileHelper.uploadFile(text(content), name, "/conm/" + bill.getPkValue() + "/" + name);
        // The size passed is content.length(), the character count; for example, 5 for "first".
        FileHelper.bindFile(uid, name, content.length(), path, "conm_purcontract", bill.getPkValue(), panel);
    }

    @Test
    void attachmentsAreCopiedWithNewUidsAndRemovedFromAPanel() {
        attach("u1", "a.doc", "first", "attachmentpanel");
        attach("u2", "b.pdf", "second", "attachmentpanel");

        AttachmentsHelper.copyAttachments("conm_purcontract", bill.getPkValue(), "attachmentpanel",
                "conm_salcontract", 77L, "attachmentpanel");

        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments("conm_salcontract", 77L,
                "attachmentpanel");
        assertEquals(2, copied.size());
        for (Map<String, Object> file : copied) {
            // Copied files get new uids that begin with rc-upload-, not u1 or u2.
            assertTrue(String.valueOf(file.get("uid")).startsWith("rc-upload-"));
            String expected = "a.doc".equals(file.get("name")) ? "first" : "second";
            // Each copy's url reads back the original content, so the copy carries the file itself
            // and not just its record.
            assertEquals(expected, new String(TempFileCache.readAll(FileHelper.getInputStream(
                    (String) file.get("url"))), StandardCharsets.UTF_8));
        }
        // The source still has both attachments: copying does not move them.
        assertEquals(2, AttachmentServiceHelper.getAttachments("conm_purcontract", bill.getPkValue(),
                "attachmentpanel").size());

        AttachmentsHelper.removeAttachments("conm_salcontract", 77L, "attachmentpanel");
        assertTrue(AttachmentServiceHelper.getAttachments("conm_salcontract", 77L, "attachmentpanel").isEmpty());
        // Copying from the panel "empty", which has no attachments, adds nothing.
        AttachmentsHelper.copyAttachments("conm_purcontract", bill.getPkValue(), "empty", "conm_salcontract", 77L,
                "attachmentpanel");
        // A blank source entity also copies nothing; the following assertion shows the target is
        // still empty after both calls.
        AttachmentsHelper.copyAttachments("", bill.getPkValue(), "attachmentpanel", "conm_salcontract", 77L,
                "attachmentpanel");
        assertTrue(AttachmentServiceHelper.getAttachments("conm_salcontract", 77L, "attachmentpanel").isEmpty());
    }

    @Test
    void fileOperations() {
        String path = FileHelper.uploadFile(text("draft v1"), "draft.docx", "/conm/draft.docx");
        // Uploading to the same path again returns that same path.
        assertEquals(path, FileHelper.uploadFile(text("draft v2"), "draft.docx", "/conm/draft.docx"));
        // wordToPdf on a .docx name reads back "draft v2", the content of the second upload.
        assertEquals("draft v2", new String(TempFileCache.readAll(FileHelper.wordToPdf(path, "draft.docx")),
                StandardCharsets.UTF_8));
        // A .pdf name, a missing path or a blank path each gives null.
        assertNull(FileHelper.wordToPdf(path, "draft.pdf"));
        assertNull(FileHelper.wordToPdf("/conm/missing.doc", "missing.doc"));
        assertNull(FileHelper.wordToPdf("", "draft.docx"));

        // Binding to panel tempattachment makes the file visible to getAttachmentFile, whose rows
        // carry fattachmentname and ffileid.
        FileHelper.bindFile("u9", "draft.docx", 8, path, "conm_purcontract", bill.getPkValue(), "tempattachment");
        DynamicObjectCollection found = FileHelper.getAttachmentFile(bill, "tempattachment");
        assertEquals(1, found.size());
        assertEquals("draft.docx", found.get(0).getString("fattachmentname"));
        assertEquals(path, found.get(0).getString("ffileid"));
        // deleteAttachmentFile returns the number of files removed, here 1.
        assertEquals(1, FileHelper.deleteAttachmentFile(bill, "tempattachment"));
        assertTrue(FileHelper.getAttachmentFile(bill, "tempattachment").isEmpty());
    }

    @Test
    void attachmentRowsAreListedInThePageCache() {
        DynamicObject user = ref("bos_user", 10L);
        // The saved user's name is the value the cache's userName must show for creator 10.
        user.set("name", "Zhang");
        save(user);
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
        DynamicObject kind = contract.getDynamicObjectCollection("attachmententry").addNew();
        kind.set("attachname", "scan");
        DynamicObject file = ref("bos_attachment", "f1");
        file.set("uid", "f1");
        file.set("creator", ref("bos_user", 10L));
        file.set("url", "/conm/scan.pdf");
        file.set("type", "pdf");
        file.set("size", 12);
        kind.getDynamicObjectCollection("attachment").addNew().set("fbasedataid", file);
        // A second attachment kind with no files adds no data entry, so data holds one element.
        contract.getDynamicObjectCollection("attachmententry").addNew().set("attachname", "none");
        PageCache cache = new PageCache();

        AttachmentTdaHelper.addTdaAttachmentCache(1L, contract.getDynamicObjectCollection("attachmententry"),
                cache, "Attachments");

        // The JSON is stored in the page cache as a big object under the key contractAtt.
        JSONObject vo = JSON.parseObject(cache.getBigObject("contractAtt"));
        assertEquals("Attachments", vo.getString("name"));
        assertEquals(1, vo.getJSONArray("data").size());
        JSONObject data = vo.getJSONArray("data").getJSONObject(0);
        assertEquals("f1", data.getString("id"));
        assertEquals("Zhang", data.getString("userName"));
        assertEquals("scan", data.getString("fileName"));
        // fileName comes from the kind's attachname rather than from the file, and size 12 is read
        // back as the text "12".
        assertEquals("12", data.getString("fileSize"));

        PageCache untouched = new PageCache();
        // With a null first argument, nothing is written to the cache.
        AttachmentTdaHelper.addTdaAttachmentCache(null, contract.getDynamicObjectCollection("attachmententry"),
                untouched, "Attachments");
        assertNull(untouched.getBigObject("contractAtt"));
    }
}
