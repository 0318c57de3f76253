// Stand-in for the host platform: a control of a form, found by key. It keeps the state the
// console prints (visible, enabled, must-input) and the click listeners plug-ins register.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private boolean visible = true;
    private boolean enable = true;
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();
    private final Map<String, Object> metadata = new HashMap<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Shows or hides the control (the key names a part of it; "" the whole control). */
    public void setVisible(String key, boolean visible) {
        setVisible(visible);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnable(boolean enable, int row) {
        if (row < 0) {
            this.enable = enable;
        } else {
            rowEnable.put(row, enable);
        }
    }

    public boolean isEnable(int row) {
        return rowEnable.getOrDefault(row, enable);
    }

    /** Shows the data of the context (the console prints the model instead). */
    public void bindData(BindingContext context) {
    }

    /** Takes a change of its client metadata (keys merged into what it had). */
    public void updateMetadata(Map<String, Object> changes) {
        metadata.putAll(changes);
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /** The state the console prints. */
    public String describe() {
        return key + ": " + (visible ? "visible" : "hidden") + (enable ? " enabled" : " disabled")
                + (rowEnable.isEmpty() ? "" : " rows " + rowEnable);
    }
}
