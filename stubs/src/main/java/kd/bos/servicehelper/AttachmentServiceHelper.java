package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's attachment service: files go to the file service, attachment
 * records are "bos_attachment" rows in the store keyed by uid (finterid, fbilltype,
 * fattachmentpanel, fattachmentname, ffileid, fattachmentsize, creator, createtime).
 */
public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
            String name) {
        byte[] bytes = CacheFactory.getCommonCacheFactory().getTempFileCache().getBytes(tempUrl);
        if (bytes == null) {
            return null;
        }
        FileItem item = new FileItem(name, "/" + appId + "/" + formId + "/" + pkId + "/" + name,
                new ByteArrayInputStream(bytes));
        return FileServiceFactory.getAttachmentFileService().upload(item);
    }

    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
            String name, boolean isUpdate, boolean isRename) {
        return saveTempToFileService(tempUrl, appId, formId, pkId, name);
    }

    public static void upload(String formId, Object pkId, String panel, List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            att.set("id", file.get("uid"));
            att.set("fnumber", file.get("uid"));
            att.set("finterid", String.valueOf(pkId));
            att.set("fbilltype", formId);
            att.set("fattachmentpanel", panel);
            att.set("fattachmentname", file.get("name"));
            att.set("ffileid", file.get("url"));
            att.set("fattachmentsize", file.get("size"));
            att.set("creator", RequestContext.get().getCurrUserId());
            att.set("createtime", new Date());
            DataStore.save(att);
        }
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String panel) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject att : DataStore.find("bos_attachment", filters(formId, pkId, panel))) {
            Map<String, Object> file = new HashMap<>();
            file.put("uid", att.getPkValue());
            file.put("name", att.get("fattachmentname"));
            file.put("url", att.get("ffileid"));
            file.put("size", att.get("fattachmentsize"));
            list.add(file);
        }
        return list;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        DataStore.delete("bos_attachment", new QFilter[] { new QFilter("id", "=", uid),
                new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)) });
    }

    public static DynamicObject getAttCreatorByUID(String uid) {
        return BusinessDataServiceHelper.loadSingleFromCache(uid, "bos_attachment");
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object pk) {
        DynamicObject att = BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_attachment");
        return att == null ? null : new AttachmentDto(att.getString("ffileid"));
    }

    private static QFilter[] filters(String formId, Object pkId, String panel) {
        return new QFilter[] { new QFilter("fbilltype", "=", formId),
                new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fattachmentpanel", "=", panel) };
    }
}
