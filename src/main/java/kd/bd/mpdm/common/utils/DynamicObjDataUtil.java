package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 读取数据模型字段值
 */
public class DynamicObjDataUtil {
    /** A field's value as text ("true"/"false" for a check box, a record's pk); empty for no value. */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        if (value == null) {
            return "";
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    /** A reference property's record, or null when the object is null or the property is empty. */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }
}
