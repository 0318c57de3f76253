// Stand-in for the host platform: a drop-down field holding the chosen item's value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<String> itemValues = new ArrayList<>();

    public List<String> getItemValues() {
        return itemValues;
    }

    /** The metadata's items (the caption is the value). */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        itemValues.forEach(v -> items.add(new ValueMapItem(v, new LocaleString(v))));
        return items;
    }

    /** Replaces the items (their values) at run time. */
    public void setComboItems(List<ValueMapItem> items) {
        itemValues = new ArrayList<>();
        items.forEach(i -> itemValues.add(i.getValue()));
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    /** The item value; a check value (true/false) stands for the items "1" and "0". */
    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? "" : value.toString();
    }
}
