/*
 * Copies or clears attachments on bill attachment panels. Removal fetches the target panel's
 * current attachments and removes each one by its uid. Copying reads the source panel's attachment
 * maps and streams each file from the attachment file service into the temp file cache. It
 * encrypts the temp url, then saves the file to the file service under the target form's app. It
 * rewrites each map's uid, url and last-modified time, and finally uploads all the maps to the
 * target panel in a separate transaction.
 */
package kd.scmc.conm.business.helper;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

/**
 * 附件相关的工具方法
 */
public class AttachmentsHelper {
	private static final Log log = LogFactory.getLog(AttachmentsHelper.class);

	/**
	 * 删除目标单据上指定附件面板的全部附件
	 * 
	 * @param targetFormId
	 * @param targetPkId
	 * @param tarAttachKey
	 */
	public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey) {
		// Any missing argument makes this a no-op.
		if (StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
			return;
		}

		// 重新获取目标单据的 最新 附件数据
		List<Map<String, Object>> tgtAttachments = AttachmentServiceHelper.getAttachments(targetFormId, targetPkId,
				tarAttachKey);
		if (tgtAttachments == null || tgtAttachments.isEmpty()) {
			return;
		}
		for (Map<String, Object> attachItem : tgtAttachments) {
			// Each attachment is removed with its own call, so a failure partway leaves the
			// earlier removals done.
			AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));// 根据附件id 删除 附件数据
		}
	}

	/**
	 * 拷贝多附件，从一个源单到另一个目标单据上
	 * 
	 * @param srcFormId     附件源单据 的 标识id
	 * @param srcPkId       附件源单据 的 id
	 * @param srcAttachKey  源单据 附件 标识key
	 * @param targetFormId  目标单据 的 标识id
	 * @param targetPkId    目标单据 的 id
	 * @param tarAttachKey  目标单据 附件key
	 */
	public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey, String targetFormId,
			Object targetPkId, String tarAttachKey) {
		// Any missing source or target argument makes the copy a no-op.
		if (StringUtils.isEmpty(srcFormId) || srcPkId == null || StringUtils.isEmpty(srcAttachKey)
				|| StringUtils.isEmpty(targetFormId) || targetPkId == null || StringUtils.isEmpty(tarAttachKey)) {
			return;
		}

		log.info("AttachmentsHelper:开始拷贝附件");
		try {

			// 1 . 获取 源单据的附件信息数据
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId,
					srcAttachKey);
			if (attachments == null || attachments.isEmpty()) {
				return;
			}
			// One new id per attachment is allocated up front and used in list order through
			// count.
			long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
			int count = 0;

			// 2 . 先把每个附件文件保存到文件服务器，再用返回的路径更新附件信息
			for (Map<String, Object> attachItem : attachments) {
				// 根据 附件id 拿到对应的 附件对象
				DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
				AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
				String resourcePath = attachmentDto.getResourcePath();
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				FileService fs = FileServiceFactory.getAttachmentFileService();
				try (InputStream inputStream = fs.getInputStream(resourcePath)) {
					// The temp copy is kept for 2 * 3600 = 7200 units of the cache's expiry time;
					// an empty url aborts the copy.
					String tempUrl = cache.saveAsUrl((String) attachItem.get("name"), inputStream, 2 * 3600);
					if (StringUtils.isEmpty(tempUrl)) {
						throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "AttachmentsHelper_0",
								"scmc-conm-business", new Object[0]));
					}
					tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
					// 获取应用id
					MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
					String appId = dataEntityType.getAppId();
					// 上传文件，并获取文件的存储路径
					String name = (String) attachItem.get("name");
					// The file is stored under the target form's app id and bill id, so the copy
					// does not share a path with the source.
					String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId,
							targetPkId, name);

					if (StringUtils.isEmpty(path)) {
						throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1",
								"scmc-conm-business", new Object[0]));
					}

					// 上传后为附件信息重新分配 uid，并更新文件路径
					attachItem.put("uid", "rc-upload-" + uidList[count++]);

					attachItem.put("url", path);
					attachItem.put("lastModified", getTime());
				}
			}

			// 3 . 对附件数据进行上传保存
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
				} catch (Exception e) {
					txHandle.markRollback();
					throw e;
				}
			}

			log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");

		} catch (Exception e) {
			// Only the message is logged, and every failure, including the two specific ones
			// above, is rethrown with the same generic upload-failed text.
			log.error("AttachmentsHelper:拷贝文件错误：" + e.getMessage());
			throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1", "scmc-conm-business",
					new Object[0]));
		}

		return;
	}

	/**
	 * Current time in epoch milliseconds, used as the copied attachment's lastModified.
	 */
	private static long getTime() {
		Date date = new Date();
		return date.getTime();
	}
}
