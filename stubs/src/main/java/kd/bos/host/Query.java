// Stand-in for the host platform: evaluates filters and builds flat query rows over the in-memory
// store. Paths run through references and entries; a filter matches when any value on its path does.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilter conditions against records of the in-memory store and builds flat, sorted
 * query rows from them. A filter array passes only when every non-null filter passes, and each
 * filter's nested filters are folded in one at a time with or/and, strictly left to right. A
 * condition reads every value its dotted path reaches through references and entry rows and passes
 * when any one of them compares true. Null, empty text and zero count as equal. query first
 * collects the entry paths named in the select fields and the filters, and expands each record
 * into every combination of those entries' rows, with an empty entry yielding a single null row.
 * Each combination is filtered on its own and becomes one row, whose columns take the first value
 * on their path.
 */
public class Query {
    /** Whether a record passes all filters, entries bound to the rows given (others: any row). */
    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        boolean result = test(obj, f, bound);
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            result = "or".equals(nest.getOp()) ? result || matches(obj, nest.getFilter(), bound)
                    : result && matches(obj, nest.getFilter(), bound);
        }
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        String cp = f.getCP().trim().toLowerCase();
        List<Object> values = f.getProperty().matches("-?\\d+") ? Collections.singletonList(f.getProperty())
                : values(obj, f.getProperty(), bound, !cp.startsWith("is "));
        if ("is null".equals(cp)) {
            return values.stream().allMatch(Query::isEmpty);
        }
        if ("is not null".equals(cp)) {
            return values.stream().anyMatch(v -> !isEmpty(v));
        }
        for (Object v : values) {
            if (compare(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    /** The values at a dotted path; a reference reads as its pk at the end of the path. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        return values(obj, path, bound, false);
    }

    /** As values; with emptyRefAsZero an empty reference reads as 0, as the ORM keeps it (for "ref = 0"). */
    private static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound, boolean emptyRefAsZero) {
        List<Object> current = new ArrayList<>(Collections.singletonList(obj));
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicProperty p = d.getDataEntityType().getProperty(seg);
                if (p instanceof DynamicCollectionProperty) {
                    if (bound != null && bound.containsKey(seg.toLowerCase())) {
                        DynamicObject row = bound.get(seg.toLowerCase());
                        if (row != null) {
                            next.add(row);
                        }
                    } else {
                        next.addAll(d.getDynamicObjectCollection(seg));
                    }
                } else {
                    Object v = d.get(seg);
                    next.add(v == null && emptyRefAsZero && p instanceof DynamicComplexProperty ? 0L : v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    public static boolean compare(Object a, String cp, Object b) {
        switch (cp) {
            case "=":
            case "==":
                return eq(a, b);
            case "!=":
            case "<>":
                return !eq(a, b);
            case ">":
                return order(a, b) > 0;
            case ">=":
                return order(a, b) >= 0;
            case "<":
                return order(a, b) < 0;
            case "<=":
                return order(a, b) <= 0;
            case "in":
                return items(b).stream().anyMatch(x -> eq(a, x));
            case "not in":
                return items(b).stream().noneMatch(x -> eq(a, x));
            case "like":
                return a != null && like(a.toString(), String.valueOf(b));
            case "not like":
                return a == null || !like(a.toString(), String.valueOf(b));
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private static Collection<?> items(Object b) {
        if (b instanceof Collection) {
            return (Collection<?>) b;
        }
        if (b instanceof Object[]) {
            return Arrays.asList((Object[]) b);
        }
        if (b instanceof long[]) {
            return Arrays.stream((long[]) b).boxed().toList();
        }
        return Collections.singletonList(b);
    }

    private static boolean like(String s, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return s.matches(regex.toString());
    }

    private static Object plain(Object v) {
        v = Values.pkOf(v);
        return v instanceof LocaleString ? v.toString() : v;
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // an empty reference or number is stored as 0
            return isEmpty(a) && isEmpty(b) || isZero(a) || isZero(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && number(v).signum() == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** Flat rows of an entity: one per record, or per row of each entry named in the fields or filters. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, false);
    }

    /** The rows of a query; with emptyRefAsZero, as a data set reads them: an empty reference field as 0. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, boolean emptyRefAsZero) {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+|\\s+");
            columns.put(parts.length > 1 ? parts[1] : parts[0], parts[0]);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.keySet().forEach(alias -> rowType.registerProperty(new DynamicSimpleProperty(alias)));
        List<String> paths = new ArrayList<>(columns.values());
        if (filters != null) {
            for (QFilter f : filters) {
                collectProperties(f, paths);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : Store.get().all(entity)) {
            for (Map<String, DynamicObject> bound : bindings(obj, paths)) {
                if (!matches(obj, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                columns.forEach((alias, path) -> {
                    List<Object> vs = values(obj, path, bound);
                    Object value = plain(vs.isEmpty() ? null : vs.get(0));
                    row.set(alias, value == null && emptyRefAsZero && isReference(obj, path) ? (Object) 0L : value);
                });
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    /** Whether the path names a reference field of the record (or of its entries): an empty one reads as 0. */
    private static boolean isReference(DynamicObject obj, String path) {
        return obj.getDataEntityType() instanceof MainEntityType
                && ((MainEntityType) obj.getDataEntityType()).findProperty(path) instanceof DynamicComplexProperty;
    }

    private static void collectProperties(QFilter f, List<String> paths) {
        paths.add(f.getProperty());
        f.getNests(true).forEach(n -> collectProperties(n.getFilter(), paths));
    }

    /** Each combination of rows of the entries (and sub-entries) that the paths pass through. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        List<String> done = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType type = obj.getDataEntityType();
            String parentEntry = null;
            for (String seg : path.toLowerCase().split("\\.")) {
                DynamicProperty p = type == null ? null : type.getProperty(seg);
                if (!(p instanceof DynamicCollectionProperty)) {
                    break;
                }
                if (!done.contains(seg)) {
                    done.add(seg);
                    List<Map<String, DynamicObject>> next = new ArrayList<>();
                    for (Map<String, DynamicObject> b : result) {
                        DynamicObject owner = parentEntry == null ? obj : b.get(parentEntry);
                        List<DynamicObject> entryRows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(seg);
                        if (entryRows.isEmpty()) {
                            Map<String, DynamicObject> nb = new HashMap<>(b);
                            nb.put(seg, null);
                            next.add(nb);
                        }
                        for (DynamicObject r : entryRows) {
                            Map<String, DynamicObject> nb = new HashMap<>(b);
                            nb.put(seg, r);
                            next.add(nb);
                        }
                    }
                    result = next;
                }
                parentEntry = seg;
                type = ((DynamicCollectionProperty) p).getItemType();
            }
        }
        return result;
    }

    /** Sorts rows by "field [asc|desc], ..." read from the rows themselves. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (x, y) -> order(x.get(words[0]), y.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
