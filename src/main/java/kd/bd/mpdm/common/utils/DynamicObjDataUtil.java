package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.Date;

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

    /** A check box's value; false for no value. */
    public static Boolean getDataModelBooleanData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
    }

    /** A reference property's record, or null when the object is null or the property is empty. */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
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

    /** A field's value as a whole number; 0 for no value. */
    public static int getDataModelIntegerData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public static Date getDataModelDateData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof Date ? (Date) value : null;
    }

    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    /** A decimal field's value in a row; the default for no value. */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row, BigDecimal defaultValue) {
        Object value = model.getValue(key, row);
        return value == null ? defaultValue : (BigDecimal) value;
    }

    /** A property's value as text; empty for a null object or no value. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        String value = obj == null ? null : obj.getString(key);
        return value == null ? "" : value;
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }
}
