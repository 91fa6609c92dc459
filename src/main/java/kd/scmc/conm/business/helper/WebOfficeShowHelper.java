/*
 * Builds a WebOffice edit page address from a WebOfficeBrowserParam and opens it in the given
 * view. A base query of formId and billFormId is joined to the protocol and domain context URL and
 * passed through session-token encryption. That result is prefixed to a "#/dform" route fragment
 * carrying the form, bill, pk, status and custom parameters.
 */
package kd.scmc.conm.business.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * webOffice公用方法
 */
@SdkDeprecated
public class WebOfficeShowHelper {
    private static final Log logger = LogFactory.getLog(WebOfficeShowHelper.class);

    /**
     * 打开编辑页面
     */
    public static void showEditForm(IFormView view, WebOfficeBrowserParam param) {
        // Only this short query goes into the tokenized base address; pkId, Status and
        // customParams appear only in the route fragment.
        StringBuilder formUrl = new StringBuilder();
        formUrl.append("?formId=").append(param.getFormId());
        if (StringUtils.isNotBlank(param.getBillFormId())) {
            formUrl.append("&billFormId=").append(param.getBillFormId());
        }

        // Blank ids and a null status are left out rather than appended as empty parameters.
        StringBuilder dFormUrl = new StringBuilder();
        dFormUrl.append("#/dform?formId=").append(param.getFormId());
        if (StringUtils.isNotBlank(param.getBillFormId())) {
            dFormUrl.append("&billFormId=").append(param.getBillFormId());
        }
        if (StringUtils.isNotBlank(param.getPkId())) {
            dFormUrl.append("&pkId=").append(param.getPkId());
        }
        if (param.getStatus() != null) {
            dFormUrl.append("&Status=").append(param.getStatus().getValue());
        }

        Map<String, Object> params = param.getParams();
        if (null != params&& !params.isEmpty()) {
            String customParams = "";
            try {
                // The JSON is URL-encoded twice, so a space first becomes "+" and then "%2B" in
                // the final address.
                customParams = URLEncoder.encode(
                        URLEncoder.encode(SerializationUtils.toJsonString(params), "utf-8"),
                        "utf-8");
            } catch (UnsupportedEncodingException e) {
                // On failure customParams stays empty, so the parameter is omitted and the page
                // still opens without it.
                logger.error(e);
            }
            if (StringUtils.isNotBlank(customParams)) {
                dFormUrl.append("&customParams=").append(customParams);
            }
        }
        String protocol = param.getProtocol();
        String domainUrl = UrlService.getDomainContextUrl();
        domainUrl = RevProxyUtil.addSlash(domainUrl);
        StringBuilder url = new StringBuilder();
        url.append(protocol).append(domainUrl).append(formUrl);
        try {
            // insert(0, …) puts the encrypted base address in front, giving the shape "<tokenized
            // base>#/dform?formId=…".
            String result = dFormUrl.insert(0, EncreptSessionUtils.encryptTokenLoinSession(url.toString())).toString();
            // 不记录带登录令牌的完整地址
            logger.info("weboffice地址：" + url);
            view.openUrl(result);
        } catch (UnsupportedEncodingException e) {
            // A failed token encryption becomes a localized KDBizException, and no page is opened.
            throw new KDBizException(ResManager.loadKDString("获取链接失败。","WebOfficeShowHelper_0","scmc-conm-business",new Object[0]));
        }
    }
}
