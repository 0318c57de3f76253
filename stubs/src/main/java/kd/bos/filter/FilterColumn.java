// Stand-in for the host platform: a column of a list's filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(Object value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    @Override
    public String toString() {
        return defaultValues.isEmpty() ? fieldName : fieldName + "=" + defaultValues;
    }
}
