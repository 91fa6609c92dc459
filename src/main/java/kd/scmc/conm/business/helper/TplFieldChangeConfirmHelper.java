/*
 * Intercepts a template field change on a saved bill. preCheck acts only when the bill has a
 * primary key other than null or 0L; otherwise it returns false. A matching signCheck predicate
 * shows an error and puts the old value back at once. Failing that, a non-empty temp attachment
 * panel makes it cache the old template pk in the page cache and show an OK/Cancel confirm whose
 * answer reaches the plugin under callBackId. rollbackFieldByCache restores the field from that
 * cached pk, and deleteTempAttachment removes the drafts. isSignAttachmentBinded is a ready-made
 * signCheck.
 */
package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.service.attachment.FilePathService;
import kd.sdk.scmc.conm.extpoint.ICustomPanelPlugin;

/**
 * 模板字段改变弹窗判断
 */
public final class TplFieldChangeConfirmHelper {

    public static final String TEMP_ATTACHMENT = "tempattachment";
    public static final String SIGN_ATTACHMENT = "signattachment";
    public static final String SIGN_BINDING_PATH = "/binding/";


    private TplFieldChangeConfirmHelper() {
    }

    /**
     * Passes a predicate that always returns false, so only the draft-attachment check can
     * intercept the change.
     */
    public static boolean preCheck(IFormView view, IDataModel model, IFormPlugin plugin, String fieldKey,
                                   Object oldValue, String callBackId, String oldValueCacheKey) {
        return preCheck(view, model, plugin, fieldKey, oldValue, callBackId, oldValueCacheKey, dataEntity -> false);
    }

    public static boolean preCheck(IFormView view, IDataModel model, IFormPlugin plugin, String fieldKey,
                                   Object oldValue, String callBackId, String oldValueCacheKey,
                                   Predicate<DynamicObject> signCheck) {
        DynamicObject dataEntity = model.getDataEntity(true);
        //已保存的单据才需判断
        if (dataEntity.getPkValue() != null && !dataEntity.getPkValue().equals(0L)) {
            // A null predicate skips this check. When it matches, the field is reset with no
            // confirmation, and true tells the caller the change was already handled.
            if (signCheck != null && signCheck.test(dataEntity)) {
                view.showErrorNotification(ResManager.loadKDString(
                        "已根据模板生成签章附件，请先手工删除签章附件后切换模板。", "CONM-E-250512", "scmc-conm-business", new Object[]{}));
                rollbackField(view, model, fieldKey, oldValue);
                return true;
            }

            //检查tempattachment中是否有附件，如果有，弹窗确认是否更换模板
            DynamicObjectCollection drafts = FileHelper.getAttachmentFile(dataEntity, "tempattachment");
            // A non-null oldValue is cast to DynamicObject. A null old value is cached as an empty
            // string, which rollbackFieldByCache turns back into null.
            if (drafts != null && !drafts.isEmpty()) {
                //记录原来的正确模板pk
                String oldPk = oldValue == null ? "" : ((DynamicObject) oldValue).getPkValue().toString();
                //记录原模板字段
                view.getPageCache().put(oldValueCacheKey, oldPk);

                //弹窗提示是否确定更换模板
                view.showConfirm(ResManager.loadKDString("原模板有草稿存在，请确认是否后续按新模板版本打开？",
                                "CONM-C-125567", "scmc-conm-business", new Object[]{}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, plugin));
                // True is returned before the user answers. The decision arrives later through the
                // confirm callback registered with callBackId on the plugin.
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the value between beginInit and endInit, then refreshes only this field on the client.
     */
    public static void rollbackField(IFormView view, IDataModel model, String fieldKey, Object oldValue) {
        model.beginInit();
        model.setValue(fieldKey, oldValue);
        model.endInit();
        view.updateView(fieldKey);
    }

    public static void rollbackFieldByCache(IFormView view, IDataModel model, String fieldKey, String cacheKey) {
        String oldPk = view.getPageCache().get(cacheKey);
        // The cached pk is parsed as a Long, so "1024" becomes 1024L. An empty or absent entry
        // gives null and clears the field. A non-numeric entry would throw here, before the cache
        // entry is removed.
        Object oldVal = StringUtils.isEmpty(oldPk) ? null : Long.valueOf(oldPk);
        rollbackField(view, model, fieldKey, oldVal);
        // Removing the entry only after the rollback makes each cached pk good for a single
        // restore.
        view.getPageCache().remove(cacheKey);
    }

    public static void deleteTempAttachment(IDataModel model) {
        FileHelper.deleteAttachmentFile(model.getDataEntity(), "tempattachment");
    }

    /**
     * Returns true as soon as any file in the sign attachment panel resolves to a real path
     * containing "/binding/". A missing or empty panel gives false.
     */
    public static boolean isSignAttachmentBinded(DynamicObject dataEntity) {
        DynamicObjectCollection signAtts = FileHelper.getAttachmentFile(dataEntity, getAttachmentPanel(dataEntity));
        if (signAtts == null || signAtts.isEmpty()) {
            return false;
        }

        FilePathService pathService = new FilePathService();
        for (DynamicObject att : signAtts) {
            String ffileid = att.getString("ffileid");
            // A null path counts as not bound, and the loop goes on to the next file.
            String url = pathService.getRealPath(ffileid);
            if (url != null && url.contains(SIGN_BINDING_PATH)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取附件面板标识
     */
    private static String getAttachmentPanel(DynamicObject contract) {
        // Asks registered ICustomPanelPlugin extensions for a panel key. The first returned value
        // wins; with no results, the default "signattachment" panel is used.
        PluginProxy<ICustomPanelPlugin> pluginProxy = PluginProxy.create(null, ICustomPanelPlugin.class,
                "SCMC_CONM_ATTCHTMENT_PANEL", null);
        List<String> values = pluginProxy.callReplace(plugin -> plugin.getAttachmentPanel(contract));
        if (values != null && values.size() > 0) {
            return values.get(0);
        }
        return SIGN_ATTACHMENT;
    }
}
