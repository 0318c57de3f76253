// Stand-in for the host platform: a query condition (property, compare operator, value) with
// and/or nests; the host's in-memory store evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter as the array the query services take. */
    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public void clearNests() {
        nests.clear();
    }

    /** The filter's own list of nests. */
    public List<QFilterNest> getNests(boolean includeChildNests) {
        // This stub ignores the flag and always hands back this filter's own live list of nests,
        // so the nests of filters nested inside it are not gathered, whereas the platform adds
        // those child nests when the flag is true.
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(valueText(value));
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof java.util.Date && Host.isNow((java.util.Date) v)) {
            return "now";
        }
        return v instanceof String ? "'" + v + "'" : Values.format(v);
    }

    /** One and/or nest of a filter. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
