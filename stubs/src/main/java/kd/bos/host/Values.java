// Stand-in for the host platform: the value coercions the host's records and filters apply.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class Values {
    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static long toLong(Object v) {
        v = pkOf(v);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** A pk as the store keys it: whole numbers as Long, anything else as its text. */
    public static Object normalizePk(Object pk) {
        pk = pkOf(pk);
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,19}")
                && new java.math.BigInteger((String) pk).bitLength() < 64) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }

    public static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.getDynamicObjectType().getProperty("number") != null ? o.get("number") : null;
            return isEmptyPk(number) ? String.valueOf(o.getPkValue()) : number.toString();
        }
        if (v instanceof MulBasedataDynamicObjectCollection) {
            List<Object> records = new ArrayList<>();
            ((MulBasedataDynamicObjectCollection) v).forEach(row -> records.add(row.get("fbasedataid")));
            v = records;
        }
        if (v instanceof java.util.Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (java.util.Collection<?>) v) {
                sb.append(sb.length() > 1 ? ", " : "").append(format(item));
            }
            return sb.append("]").toString();
        }
        return v.toString();
    }

    /**
     * A form's custom parameters as they reach it: through JSON, as the client sends them. Dates become
     * "yyyy-MM-dd HH:mm:ss" text, a record its plain fields (a reference as its pk), numbers are read
     * back as Integer, Long or BigDecimal by their size.
     */
    public static java.util.Map<String, Object> throughJson(java.util.Map<String, Object> params) {
        return com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(plain(params)), com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    private static Object plain(Object v) {
        if (v instanceof java.util.Map) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plain(x)));
            return map;
        }
        if (v instanceof java.util.Collection) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.Collection<?>) v).forEach(x -> list.add(plain(x)));
            return list;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                    map.put(p.getName(), plain(pkOf(obj.get(p.getName()))));
                }
            }
            return map;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null || v instanceof Number || v instanceof Boolean ? v : v.toString();
    }
}
