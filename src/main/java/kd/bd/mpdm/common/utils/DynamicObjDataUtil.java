package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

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

    /** A decimal field's value in a row; zero for no value. */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /** A reference field's record, or null. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        return (DynamicObject) model.getValue(key);
    }

    /** A reference field's record in a row, or null. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        return (DynamicObject) model.getValue(key, row);
    }
}
