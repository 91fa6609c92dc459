/*
 * Tests ElecSignHelper.downloadSignFile against a stub e-sign server. setUp starts the server,
 * registers app1 with KEY and a signed PDF for contract PC-1, points the conm.esign.devurl
 * property at it and sets env.type to "test". tearDown closes the server and clears both
 * properties. Results are judged by the returned code ("0" on success, "1" on failure), the
 * message, and the bos_attachment records left in the store.
 */
package kd.scmc.conm.business.helper;

import static kd.scmc.conm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.scmc.conm.business.pojo.ElecHttpResult;
import stubs.esign.ESignServer;

class ElecSignHelperTest {

    /**
     * Must equal the key registered for app1; the wrong-key case uses another string of the same
     * length.
     */
    private static final String KEY = "key-0123456789ab";
    private static final byte[] PDF = "%PDF-1.4 signed".getBytes(StandardCharsets.UTF_8);
    private ESignServer server;

    @BeforeEach
    void setUp() throws Exception {
        reset();
        server = ESignServer.start();
        server.addApp("app1", KEY);
        server.addSignedFile("PC-1", PDF);
        System.setProperty("conm.esign.devurl", server.baseUrl("/contractDev"));
        System.setProperty("env.type", "test");
    }

    @AfterEach
    void tearDown() {
        server.close();
        System.clearProperty("conm.esign.devurl");
        System.clearProperty("env.type");
    }

    /**
     * Sends a fixed app, entity and bill id. The contract name "contract A" becomes the attachment
     * name "contract A.pdf".
     */
    private ElecHttpResult download(String key, String billno) {
        return ElecSignHelper.downloadSignFile("app1", key, "conm_purcontract", "123", billno, "contract A");
    }

    @Test
    void signedFileIsAttachedToTheSignPanelAndASecondDownloadKeepsItsUid() {
        // The first download stores exactly one attachment on the signattachment panel, and its
        // file bytes equal the PDF that the stub served.
        assertEquals("0", download(KEY, "PC-1").getCode());
        List<DynamicObject> atts = DataStore.find("bos_attachment", null);
        assertEquals(1, atts.size());
        DynamicObject att = atts.get(0);
        assertTrue(att.getString("id").startsWith("conm-sign-"));
        assertEquals("signattachment", att.getString("fattachmentpanel"));
        assertEquals("contract A.pdf", att.getString("fattachmentname"));
        assertArrayEquals(PDF, TempFileCache.readAll(FileServiceFactory.getAttachmentFileService()
                .getInputStream(att.getString("ffileid"))));

        // A second download of the same contract is expected to reuse the attachment: the count
        // stays 1 and the id is unchanged.
        assertEquals("0", download(KEY, "PC-1").getCode());
        List<DynamicObject> again = DataStore.find("bos_attachment", null);
        assertEquals(1, again.size());
        assertEquals(att.getString("id"), again.get(0).getString("id"));
    }

    @Test
    void missingArgumentsWrongKeyUnknownContractAndNoEnvironmentGiveErrors() {
        // An empty entity name, a wrong key, an unknown bill number, and a cleared env.type each
        // fail, and none of these calls may leave an attachment.
        assertEquals("1", ElecSignHelper.downloadSignFile("app1", KEY, "", "123", "PC-1", "c").getCode());
        ElecHttpResult wrongKey = download("other-key-000000", "PC-1");
        assertEquals("1", wrongKey.getCode());
        assertEquals("sign check failed", wrongKey.getMsg());
        ElecHttpResult unknown = download(KEY, "PC-404");
        assertEquals("contract PC-404 not found", unknown.getMsg());
        System.clearProperty("env.type");
        assertEquals("1", download(KEY, "PC-1").getCode());
        assertTrue(DataStore.find("bos_attachment", null).isEmpty());
    }
}
