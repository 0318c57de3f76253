// Stand-in for the host platform: the picker of a filter field about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {
    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}
