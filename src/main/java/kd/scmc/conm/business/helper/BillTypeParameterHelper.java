/*
 * Looks up the bill-type parameter object of a bill form, or one property of it, by passing the
 * form id, its parameter form id and a bill type id to SystemParamServiceHelper.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.conm.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class BillTypeParameterHelper {

    /**
     * Only a BillEntityType carries a parameter form id, so any other MainEntityType returns null
     * without a lookup.
     */
    public static DynamicObject getBillTypeParameter(MainEntityType entity, long billTypeId) {
        if (entity instanceof BillEntityType) {
            String paramFormId = ((BillEntityType) entity).getBillTypePara();
            return SystemParamServiceHelper.getBillTypeParameter(entity.getName(), paramFormId, billTypeId);
        }
        return null;
    }

    public static DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
    }

    /**
     * Returns null in three cases: the entity is not a bill entity, no parameter object is found,
     * or the property is empty as judged by CommonUtils.isNull.
     */
    public static Object getBillTypeParameterValue(MainEntityType entity, long billTypeId, String propertyName) {
        if (entity instanceof BillEntityType) {
            String paramFormId = ((BillEntityType) entity).getBillTypePara();
            DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter(entity.getName(), paramFormId, billTypeId);

            if (!CommonUtils.isNull(billTypeParam) && !CommonUtils.isNull(billTypeParam.get(propertyName))) {
                return billTypeParam.get(propertyName);
            }
        }
        return null;
    }



}
