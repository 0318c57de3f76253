// Stand-in for the host platform: hears a record picked in a base-data field's picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
