// Stand-in for the host platform: a toolbar item in designer metadata, at its index in the toolbar.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Object> {
    private String id;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The item as a toolbar takes it at run time. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", getKey());
        control.put("name", getName() == null ? null : getName().toString());
        return control;
    }
}
