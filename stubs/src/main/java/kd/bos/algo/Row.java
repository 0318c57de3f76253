// Stand-in for the host platform: one row of a DataSet, its columns read by name (any case) or index.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Values;

public class Row {
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Row(List<String> names, List<Object> values) {
        names.forEach(n -> this.names.add(n.toLowerCase()));
        this.values.addAll(values);
    }

    public Row(Map<String, Object> columns) {
        this(new ArrayList<>(columns.keySet()), new ArrayList<>(columns.values()));
    }

    public Object get(String name) {
        int i = names.indexOf(name.toLowerCase());
        return i < 0 ? null : values.get(i);
    }

    public Object get(int index) {
        return values.get(index);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toLong(v);
    }
}
