// Stand-in for the host platform: a drop-down field holding the chosen item's value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ComboProp extends FieldProp {
    private List<String> itemValues = new ArrayList<>();

    public List<String> getItemValues() {
        return itemValues;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
