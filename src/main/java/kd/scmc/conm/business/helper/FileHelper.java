/*
 * Wraps the attachment file service and the bos_attachment table for bills. It converts Word files
 * to a preview PDF stream, reads and re-uploads files by path, binds an uploaded file to a form's
 * attachment panel, and queries or deletes a bill's attachment rows. Attachment rows are matched
 * by the bill's primary key, its entity name and the panel key, so getAttachmentFile and
 * deleteAttachmentFile select the same rows. The methods are static and share no state.
 */
package kd.scmc.conm.business.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 文件操作类
 **/
@SdkDeprecated
public class FileHelper {

    private static final Log logger = LogFactory.getLog(FileHelper.class);
    /**
     * 将doc,docx文件转成pdf,直接返回流
     */
    public static InputStream wordToPdf(String path, String filename) {
        // Returns null for a missing name or path, for any extension other than doc or docx, when
        // the preview status is not a PDF result, and when preview throws.
        if (StringUtils.isEmpty(filename) || StringUtils.isEmpty(path)) {//abc,abc.doc,/group1/M00/00/D6/Ciz3V2EyEoCAXBQ0AAKrNgKnuSs008.doc,/abc.docx
            return null;
        }
        // Takes the text after the last dot. For a name with no dot, lastIndexOf gives -1 and the
        // whole name is kept, so "abc" stays "abc" and is not treated as Word.
        String subfix = filename.substring(filename.lastIndexOf('.') + 1);
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = null;
        if ("doc".equalsIgnoreCase(subfix) || "docx".equalsIgnoreCase(subfix)) {

            try {
                // preview is called with the current request's user agent. Only PDF_SUCCESS or
                // NOT_NEED_CHANGE yield the RESULT stream, and any other status leaves in as null.
                Map<String, Object> preview = service.preview(filename, path, RequestContext.get().getUserAgent());
                String status = (String) preview.get(PreviewParams.STATUS.getEnumName());
                if (PreviewParams.ERROR.getEnumName().equals(status) || PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
                    in = null;
                } else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
                    in = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                return null;
            }
        }
        return in;
    }

    /**
     * 将文件读成流
     *
     * @param path 文件路径
     * @return 文件流
     */
    public static InputStream getInputStream(String path) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        return service.getInputStream(path);
    }

    /**
     * 将文件绑定到附件上
     */
    public static void bindFile(String uid, String fileName, int size, String bindUrl,
                                String formId, Object billId, String attachmentPanel) {
        // 通过文件保存成功返回文件路径绑定附件
        List<Map<String, Object>> data = new ArrayList<>();
        // Builds the single-entry list that AttachmentServiceHelper.upload takes, with the same
        // keys ElecSignHelper uses when it binds signed files.
        Map<String, Object> map = new HashMap<>();
        map.put("name", fileName);//文件名称
        map.put("url", bindUrl);//文件路径
        map.put("size", size);//文件大小
        map.put("uid", uid);//文件标识
        data.add(map);
        AttachmentServiceHelper.upload(formId, billId, attachmentPanel, data);
    }

    /**
     * 将一个流上传到服务器
     *
     * @param in   输入流
     * @param fileName 文件名称
     * @param path work/group/M00/00/00/Ch3gS2BsCJGAZV0gAAA8qIQeMC8313.doc
     * @return 返回文件的地址
     */
    public static String uploadFile(InputStream in, String fileName, String path) {
        FileItem fileItem = new FileItem(fileName,path,in);
        // Any file already at path is deleted before uploading, with new-file creation on conflict
        // turned off. The return value is the path the service reports for the upload.
        fileItem.setCreateNewFileWhenExists(false);
        FileService service = FileServiceFactory.getAttachmentFileService();
        service.delete(path);
        return service.upload(fileItem);
    }

    /**
     * 获取单据上的附件信息
     */
    public static DynamicObjectCollection getAttachmentFile(DynamicObject bill, String attachmentPanel) {
        QFilter[] filters = new QFilter[3];
        // The bill id is compared as a string, and fbilltype as the entity name of the bill's data
        // type.
        filters[0] = new QFilter("finterid", "=", bill.getPkValue().toString());
        filters[1] = new QFilter("fbilltype", "=", bill.getDataEntityType().getName());
        filters[2] = new QFilter("fattachmentpanel", "=", attachmentPanel);

        return QueryServiceHelper.query("bos_attachment", "id,fnumber,fattachmentname,ffileid", filters);
    }

    /**
     * 删除当前业务单据下的 附件
     */
    public static int deleteAttachmentFile(DynamicObject bill, String attachmentPanel) {
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("finterid", "=", bill.getPkValue().toString());
        filters[1] = new QFilter("fbilltype", "=", bill.getDataEntityType().getName());
        filters[2] = new QFilter("fattachmentpanel", "=", attachmentPanel);
        // Uses the same three filters as getAttachmentFile, so it targets exactly the rows that
        // query returns, and it returns the count reported by DeleteServiceHelper.
        return DeleteServiceHelper.delete("bos_attachment", filters, 1);
    }

}
