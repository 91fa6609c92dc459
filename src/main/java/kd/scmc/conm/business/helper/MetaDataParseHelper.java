/*
 * Reads a main entity's runtime form layout to map its visible header fields from field key to
 * display name.
 */
package kd.scmc.conm.business.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 元数据解析类
 */
public class MetaDataParseHelper {
    /**
     * 获取表头可见字段（字段标识 -> 字段名称）
     */
    @SdkDeprecated
    public static Map<String ,String> getHeadVisField(MainEntityType mainEntity){
        Map<String, String> headFields = new LinkedHashMap<>();
        // A null entity, or one with no fields, gives an empty map, never null.
        if (mainEntity == null) {
            return headFields;
        }

        Map<String, IDataEntityProperty> fields = mainEntity.getFields();
        if (fields==null||fields.size() == 0) {
            return headFields;
        }
        // Finds the form metadata by looking up the metadata id from the entity name and reading
        // the runtime form. The LinkedHashMap keeps the form's item order.
        String id = MetadataDao.getIdByNumber(mainEntity.getName(), MetaCategory.Entity);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        Iterator<ControlAp<?>> iterator = formMeta.getItems().iterator();

        Consumer<FieldAp> consumer = fieldAp -> {
            headFields.put(fieldAp.getKey(), fieldAp.getName().toString());
        };
        while (iterator.hasNext()) {
            ControlAp<?> ctlAp = iterator.next();
            // A control is kept only if it is a FieldAp whose key is also an entity field, it is
            // not hidden, and its visible setting is not blank.
            if (ctlAp instanceof FieldAp&&fields.containsKey(ctlAp.getKey())&& !ctlAp.isHidden() && !StringUtils.isBlank(ctlAp.getVisible())) {
                consumer.accept((FieldAp) ctlAp);
            }
        }
        return headFields;
    }
}
