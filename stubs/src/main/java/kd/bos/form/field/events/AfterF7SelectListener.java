// Stand-in for the host platform: hears that a base-data picker (F7) has set its field.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
