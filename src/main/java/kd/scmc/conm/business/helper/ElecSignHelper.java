/*
 * Fetches a signed contract file from the electronic signature service and binds it to a bill's
 * signattachment panel. downloadSignFile checks its inputs, asks getDownloadSignUrl for the file
 * address, and passes the first sealInfo.downloadUrl to replaceSignAttachment. getDownloadSignUrl
 * builds the request address through getFinalUrl, which picks the host by the env.type property.
 * It signs the request with getSign, which AES-encrypts a nonce, version and data payload using
 * the caller's uuid. Failures along this path come back as ElecHttpResult error results, each with
 * a localized or service-supplied message.
 */
package kd.scmc.conm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.pojo.ElecHttpResult;

public class ElecSignHelper {
    private static Log logger = LogFactory.getLog(ElecSignHelper.class);
    //测试
    private static String DEV_URL = "https://testpay.esign.example/contractDev";
    private static String PRO_URL = "https://pay.esign.example/contract";//正式

    /**
     * Path that getFinalUrl appends to the chosen base URL, before the query string.
     */
    private static String DOWNLOAD_SIGN_URl = "/api/contract/refresh";

    /**
     * 下载电子签章文件
     *
     * @param contractname 用于附件名字
     */
    public static ElecHttpResult downloadSignFile(String kdAppId, String uuid, String formid, String pkValue, String billno, String contractname) {
        // All five values are required. billno is sent as the contract number the service looks
        // up, while formid and pkValue locate the bill the file is attached to.
        if (StringUtils.isEmpty(kdAppId)
                || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(billno)
                || StringUtils.isEmpty(formid)
                || StringUtils.isEmpty(pkValue)) {
            // The uuid is the signing key, so it is logged as *** unless it is empty.
            logger.error("获取签章文件地址参数缺失 kdappid=" + kdAppId + "; uuid=" + (StringUtils.isEmpty(uuid) ? uuid : "***") + " ;billno=" + billno +" ;formid=" + formid + " ;pkid=" + pkValue);
            return ElecHttpResult.getErrorMsg();
        }
        ElecHttpResult signurl = getDownloadSignUrl(kdAppId, uuid, billno); // 获取下载签名文件地址
        logger.info("电子签章：获取签章文件下载地址" + JSON.toJSONString(signurl));
        String downloadUrl = "";
        // Code "0" marks success. The data payload is then cast to a JSON array whose first
        // element must carry sealInfo.downloadUrl. If any of these levels is missing or empty,
        // control falls through to the generic address-failure result.
        if (signurl != null && "0".equalsIgnoreCase(signurl.getCode())) {
            Object obj = signurl.getData();
            JSONArray array = (JSONArray) obj;
            if (array != null && array.size() > 0 ) {
                JSONObject data = (JSONObject) array.get(0);
                if (data != null && data.size() > 0) {
                    JSONObject sealInfo = data.getJSONObject("sealInfo");
                    if (sealInfo != null) {
                        downloadUrl = sealInfo.getString("downloadUrl");
                        logger.info("电子签章：文件下载地址："+downloadUrl);
                        if (!StringUtils.isEmpty(downloadUrl)) {
                            try {

                                ElecHttpResult elecHttpResult = replaceSignAttachment(downloadUrl, formid, pkValue, contractname);
                                // A null from replaceSignAttachment is mapped to a no-response
                                // error, so the caller gets a result object on this path.
                                if(elecHttpResult==null){
                                    logger.error("downloadSignFile：替换签章附件失败，返回数据为null");

                                    elecHttpResult=ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4", "scmc-conm-business", new Object[0]));
                                }
                                return elecHttpResult;
                            } catch (Exception e) {
                                logger.error("绑定文件出错："+e.getMessage());
                                return ElecHttpResult.getErrorMsg(String.format(ResManager.loadKDString("下载文件出错：%s。", "ElecSignHelper_15", "scmc-conm-business", new Object[0]),e.getMessage()));
                            }
                        }
                    }
                }
            }
        }else if(signurl != null) {
            // A non-zero code passes the service's own message back to the caller instead of a
            // local one.
            logger.error("错误code:" + signurl.getCode() + "数据内容：" + JSON.toJSONString(signurl));
            String msg = signurl.getMsg();
            return ElecHttpResult.getErrorMsg(msg);
        }
        // Reached when signurl is null, or when a success response lacks the array, its first
        // element, sealInfo or a non-empty downloadUrl.
        logger.error("获取文件下载地址出错 signurl=" + JSON.toJSONString(signurl));
        return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取文件下载地址失败。", "ElecSignHelper_16", "scmc-conm-business", new Object[0])); // 获取电子签章文件地址出错
    }

    /**
     * Downloads the file at url, moves it into the file service and binds it to the bill's
     * signattachment panel. Any exception raised along the way, including the upload failure
     * thrown below, becomes a generic download-failed result.
     */
    private static ElecHttpResult replaceSignAttachment(String url, String formId, String pkValue,String fileName) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(formId) || StringUtils.isEmpty(pkValue)) {
            logger.error("替换签章文件参数缺失，formid: " + formId + " , pkValue= " + pkValue+" , url="+url);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("替换签章文件失败，参数缺失。", "ElecSignHelper_18", "scmc-conm-business", new Object[0]));
        }

        ElecHttpResult okMsg;
        // try-with-resources closes the downloaded stream on every exit, after the temp cache has
        // consumed it.
        try (InputStream inputStream = HttpClientHelper.getInputStreamByWebUrl(url)){
            if(inputStream==null){
                logger.error("获取到的inputstream为空");
                return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败。服务器网络状态不佳，请稍后再试。", "ElecSignHelper_3", "scmc-conm-business", new Object[0]));
            }
            //创建临时缓存，将inputStream存入缓存，并生成url

            int size = 1024 * 255;

            // 获取临时文件缓存实例
             TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 存储生成的临时地址
            String tempUrl;

            // The attachment name always ends in .pdf. With no contract name, a localized template
            // filled with pkValue is used, so one bill always gets the same default name.
            if(StringUtils.isEmpty(fileName)){
                fileName = String.format(ResManager.loadKDString("示例AI平台合同%s.pdf", "ElecSignHelper_19", "scmc-conm-business", new Object[0]), pkValue);
            }else{
                fileName=fileName+".pdf";
            }

            // 保存到临时缓存并获取地址
            tempUrl = tempFileCache.saveAsUrl(fileName, inputStream, 20000);

            // 加密session
            String url1 = EncreptSessionUtils.encryptSession(tempUrl);

            // The temp file URL is session-encrypted before saveTempToFileService moves the cached
            // file into the file service under the conm app for this form and bill. The path it
            // returns is what the attachment record points at.
            logger.info("附件保存redis");
            // 上传附件到服务器
            String xdurl = AttachmentServiceHelper.saveTempToFileService(url1, "conm", formId, pkValue, fileName, true, true);

            // An empty path means the move failed. The exception thrown here is caught below and
            // reported as a download failure.
            if (StringUtils.isEmpty(xdurl)) {
                throw new KDBizException(ResManager.loadKDString("文件上传附件服务器失败", "ElecSignHelper_20", "scmc-conm-business", new Object[0]));
            }

            List<Map<String, Object>> data = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("name", fileName);
            map.put("url", xdurl);
            // The recorded size is the fixed 1024 * 255 = 261120 set above, not the length of the
            // downloaded stream.
            map.put("size", size);
            // Looks up this bill's existing signattachment rows by finterid, loading only their
            // ids.
            QFilter qf = new QFilter("finterid", "=", pkValue);
            QFilter qf1 = new QFilter("fattachmentpanel", "=", "signattachment");
            // A fresh id is generated first. If any existing row's id contains conm-sign, that id
            // is used instead, so the upload carries the earlier signed attachment's uid rather
            // than a new one.
            String uid = "conm-sign-" + DB.genLongId("bos_attachment");
            QFilter[] filters = qf.and(qf1).toArray();
            DynamicObject[] array = BusinessDataServiceHelper.load("bos_attachment", "id", filters);
            for (DynamicObject attachmentDyna : array) {
                String attachmentId = String.valueOf(attachmentDyna.getPkValue());
                if (!StringUtils.isEmpty(attachmentId)) {
                    if (attachmentId.contains("conm-sign")) {
                        uid = attachmentId;
                        break;
                    }
                }
            }

            map.put("uid", uid);
            data.add(map);
            logger.info("附件上传服务器");
            AttachmentServiceHelper.upload(formId, pkValue, "signattachment", data);
            okMsg = ElecHttpResult.getOkMsg(ResManager.loadKDString("下载完成，请在签章附件中查看。", "ElecSignHelper_21", "scmc-conm-business", new Object[0]));// 下载成功
        } catch (Exception e) {
            logger.error("替换文件错误："+e.getMessage());
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("下载失败", "ElecSignHelper_22", "scmc-conm-business", new Object[0]));//下载失败
        }
        return okMsg;
    }

    /**
     * 获取文件下载地址
     */
    private static ElecHttpResult getDownloadSignUrl(String kdAppId, String uuid, String contractNo) {
        // The nonce is a random UUID with its dashes removed. The same value goes into the signed
        // payload and into the query string.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String url;
        if (StringUtils.isEmpty(kdAppId)
                || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(contractNo)) {
            logger.error("获取签章文件地址参数缺失 kdappid=" + kdAppId + "; uuid=" + (StringUtils.isEmpty(uuid) ? uuid : "***") + " ;contractNo=" + contractNo);
            return ElecHttpResult.getErrorMsg();
        }

        Map<String, Object> handSignData = new HashMap<>();
        // The signed data holds only contractNo. getSign wraps it with the nonce and version
        // before encrypting.
        handSignData.put("contractNo", contractNo);
        String sign = getSign(uuid, nonce, handSignData); // 请求签名
        if (sign == null) {
            logger.error("获取签章文件地址时，获取数字签名失败");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("请求加密失败", "ElecSignHelper_23", "scmc-conm-business", new Object[0]));//请求加密失败
        }
        ElecHttpResult result = null;

        try {
            url = getFinalUrl(DOWNLOAD_SIGN_URl, kdAppId, nonce);
            // sign is appended after the kdAppId, nonce and signType parameters that getFinalUrl
            // has already added.
            StringBuilder finalUrl = new StringBuilder(url).append("&sign=").append(sign);
            result = HttpClientHelper.get(finalUrl.toString(), null);
            if(result==null){
                logger.error("getDownloadSignUrl：获取签章地址get返回数据为null");
                result=ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4", "scmc-conm-business", new Object[0]));
            }
        } catch (Exception e) {
            // Any exception here, including the KDBizException that getFinalUrl throws when
            // env.type is unrecognized, becomes a download-failed result instead of propagating.
            result=ElecHttpResult.getErrorMsg(ResManager.loadKDString("下载失败", "ElecSignHelper_22", "scmc-conm-business", new Object[0]));//下载失败
            logger.error("获取下载地址失败："+e.getMessage());
        }
        return result;
    }

    /**
     * Chooses the base by the env.type system property, ignoring case. "prod" uses PRO_URL, "test"
     * or "dev" use DEV_URL, and anything else, including an unset property, throws. For example,
     * in prod, ("/api/contract/refresh", "a1", "n1") gives PRO_URL +
     * "/api/contract/refresh?kdAppId=a1&nonce=n1&signType=AES". The system properties
     * conm.esign.prourl and conm.esign.devurl, when set, replace PRO_URL and DEV_URL.
     */
    public static String getFinalUrl(String url, String kdAppId, String nonce) {
        String env_type = System.getProperty("env.type");
        StringBuilder sb = new StringBuilder();
        if ("prod".equalsIgnoreCase(env_type)) {
            sb = sb.append(System.getProperty("conm.esign.prourl", PRO_URL)).append(url);
        } else if ("test".equalsIgnoreCase(env_type) || "dev".equalsIgnoreCase(env_type)) {
            sb = sb.append(System.getProperty("conm.esign.devurl", DEV_URL)).append(url);
        }else{
            throw new KDBizException(ResManager.loadKDString("操作失败，获取不到该操作对应当前环境的url，请联系管理员配置环境参数或升级MC。", "ElecSignHelper_25", "scmc-conm-business", new Object[0]));//操作失败，获取不到该操作对应当前环境的url，请联系管理员配置环境参数或升级MC。
        }

        sb.append("?kdAppId=").append(kdAppId).append("&nonce=").append(nonce).append("&signType=").append("AES");
        return sb.toString();
    }
    /**
     * Serializes {nonce, version "1.0", data} to JSON and encrypts it with uuid through
     * HttpClientHelper.encryptAES. getDownloadSignUrl treats a null return as an encryption
     * failure.
     */
    public static String getSign(String uuid, String nonce, Object data) {
        Map<String, Object> biz = new HashMap<String, Object>();
        biz.put("nonce", nonce);
        biz.put("version", "1.0");
        biz.put("data", data);

        return HttpClientHelper.encryptAES(uuid, JSON.toJSONString(biz));
    }

}
