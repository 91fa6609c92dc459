/*
 * Flattens a bill's attachment entry rows into a list of per-file maps and stores it as JSON in
 * the page cache under "contractAtt". Each map holds the file's uid, uploader name, upload time,
 * url, type and size. Its file name is the entry row's attachment category name, not the file's
 * own name. Nothing is written when the bill id is null or no file is found.
 */
package kd.scmc.conm.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentTdaHelper {

	/**
	 * 对附件分录数据进行整理，并放入页面缓存
	 * 
	 * @param pkValue
	 * @param attachmententry
	 * @param pageCache
	 * @param entryTypeDisplayName
	 */
	@SuppressWarnings("rawtypes")
	public static void addTdaAttachmentCache(Object pkValue, DynamicObjectCollection attachmententry,
			IPageCache pageCache, String entryTypeDisplayName) {
		if (pkValue == null) {
			return;
		}

		String bigObjkey = "contractAtt";
		List<Map> attDatas = new ArrayList<Map>(4);

		// 对 表体附件数据 进行私有格式 整理
		if (attachmententry != null && !attachmententry.isEmpty()) {
			for (DynamicObject attentryRow : attachmententry) {
				String attachname = attentryRow.getString("attachname");// 附件类别名称
				DynamicObjectCollection attachment = attentryRow.getDynamicObjectCollection("attachment");

				if (attachment == null || attachment.isEmpty()) {
					continue;
				}

				// 循环附件体数据
				for (DynamicObject attfile : attachment) {

					DynamicObject fbasedataid = attfile.getDynamicObject("fbasedataid");
					// Files without a base data record are skipped.
					if (fbasedataid != null) {

						// 遍历 附件 数据
						String uid = fbasedataid.getString("uid");// 文件id
						DynamicObject creatorid = fbasedataid.getDynamicObject("creator");// 上传人
						// The uploader's user record is read from cache; if none is found the name
						// stays an empty string.
						DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(creatorid.getPkValue(),
								"bos_user");
						String localeValue = "";// 当前上传人
						if (userObj != null) {
							localeValue = userObj.getLocaleString("name").getLocaleValue();
						}
						Object createtime = fbasedataid.get("createtime");// 上传时间

						String url = fbasedataid.getString("url");

						String type = fbasedataid.getString("type");

						String size = fbasedataid.getString("size");

						Map<String, Object> attData = new HashMap<String, Object>(4);
						attData.put("id", uid);
						attData.put("userName", localeValue);// 上传人
						attData.put("uploadTime", createtime);// 上传时间
						attData.put("url", url);

						attData.put("fileName", attachname);
						attData.put("fileType", type);
						attData.put("fileSize", size);

						attDatas.add(attData);
					}

				}
			}
		}

		// 拿到附件数据后，进行缓存
		if (!attDatas.isEmpty()) {

			Map<String, Object> attachmentVO = new HashMap<String, Object>(4);

			attachmentVO.put("key", "attachment");// 附件key
			attachmentVO.put("name", entryTypeDisplayName);// 附件key name
			attachmentVO.put("data", attDatas);// 文件数据列表

			// Written only when at least one file was found, so an empty result leaves the cache
			// as it was.
			pageCache.putBigObject(bigObjkey, JSON.toJSONString(attachmentVO));

		}

	}

}
