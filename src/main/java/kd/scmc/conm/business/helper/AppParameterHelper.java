/*
 * Reads application parameters for an organization through the platform parameter service. A form
 * id is resolved to its app through the cached form config and to its org function through
 * BizAppHelper, then the app number is turned into an app id, and the cached parameter value is
 * read under that key. A batch variant reads one key for a list of orgs. All lookups use account
 * book id 0.
 */
package kd.scmc.conm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 参数中心取值Helper
 */
public class AppParameterHelper {

	private static final String KEY_NAME = "key";
	private static final String VALUE_NAME = "value";

	private static final String ENTITY_NAME = "msbd_dbparam";

	/**
	 * 根据FormId，orgId,key取值
	 *
	 * @param formId
	 * @param orgId
	 * @param key
	 * @return
	 */
	public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		// A form without config or app yields null rather than an error.
		if (formConfig == null || formConfig.getAppId() == null) {
			return null;
		}
		String orgViewType = BizAppHelper.getBizAppOrgFuncByFormId(formId);
		// The config's app value is passed on as an app number and resolved to an app id again
		// there.
		return getAppParameterByAppNumber(formConfig.getAppId(), orgViewType, orgId, key);
	}

	/**
	 * 通过系统标识取值
	 *
	 * @param appNumber
	 *            系统标识
	 * @param orgViewType
	 *            组织视图
	 * @param orgId
	 *            组织id
	 * @param key
	 *            取值key
	 * @return
	 */
	public static Object getAppParameterByAppNumber(String appNumber, String orgViewType, Long orgId, String key) {
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		return getAppParameter(appId, orgViewType, orgId, key);
	}

	/**
	 * 通过系统标识批量取值
	 *
	 * @param appNumber
	 *            系统标识
	 * @param orgViewType
	 *            组织视图
	 * @param orgId
	 *            组织id集合
	 * @param key
	 *            取值key
	 * @return map集合(KEY:orgId , Value参数值)
	 */
	public static Map<String, Object> batchGetAppParameter(String appNumber, String orgViewType,
			List<Long> orgId, String key) {
		String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		AppParam appParam = new AppParam();
		appParam.setActBookId(0L);
		appParam.setAppId(appId);
		appParam.setViewType(orgViewType);
		// Result keys are the org keys as the service returns them; an org lacking the key maps to
		// null.
		Map<String, Map<String, Object>> map = SystemParamServiceHelper.loadBatchAppParameterByOrg(appParam, orgId);
		HashMap<String, Object> result = new HashMap<>();
		map.entrySet().stream().forEach(e -> {
			Map<String, Object> value = e.getValue();
			result.put(e.getKey(), value.get(key));
		});
		return result;
	}

	/**
	 * 
	 * @param appId
	 * @param viewType
	 * @param orgId
	 * @param key
	 * @return
	 */
	public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
		// The fourth argument, 0L, is the account book id, matching the batch variant.
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
	}

	/**
	 * 获取合同管理应用参数
	 * 
	 * @param viewType
	 * @param orgId
	 * @return
	 */
	public static Map<String, Object> getConmAppParameter(String viewType, Long orgId) {
		// Fixed app id literal for contract management; returns the whole parameter map, not one
		// key.
		AppParam appParam = new AppParam("04FF=O0EMI=4", viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}

}
