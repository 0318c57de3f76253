// Stand-in for the host platform: the field values of entry rows to be created in one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            this.fields.add(field);
        }
    }

    /** Adds a column; the values, if any, go to rows 0, 1, ... */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    /** Adds a row with a value for each column, in column order. */
    public void addRow(Object... values) {
        int row = rows.size();
        row(row);
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            set(fields.get(i), values[i], row);
        }
    }

    public void set(String field, Object value, int row) {
        row(row).put(field, value);
    }

    private Map<String, Object> row(int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        return rows.get(row);
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
