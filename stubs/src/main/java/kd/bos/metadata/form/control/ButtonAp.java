// Stand-in for the host platform: a button (or toolbar item) in a form's designer metadata.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Button;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }
}
