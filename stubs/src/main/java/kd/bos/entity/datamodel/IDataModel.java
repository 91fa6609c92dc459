package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's form data model. */
public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();
}
