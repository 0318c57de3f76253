// Stand-in for the host platform: the edit control of a combo field, with the drop-down items set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        return super.describe() + (comboItems.isEmpty() ? "" : " items " + comboItems.size());
    }
}
