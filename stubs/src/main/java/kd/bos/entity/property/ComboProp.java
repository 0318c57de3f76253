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

    /** The items of the metadata, each named by its value and visible. */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        itemValues.forEach(v -> items.add(new ValueMapItem(v, new LocaleString(v), true)));
        return items;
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
