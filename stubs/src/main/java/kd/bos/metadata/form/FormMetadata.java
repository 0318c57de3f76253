// Stand-in for the host platform: a form's designer metadata: its control items.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Gives each field item (an entry's too) its field of the entity. */
    public void bindEntityMetadata(EntityMetadata entity) {
        List<ControlAp<?>> all = new ArrayList<>(items);
        items.stream().filter(i -> i instanceof EntryAp).forEach(e -> all.addAll(((EntryAp) e).getItems()));
        for (ControlAp<?> item : all) {
            if (item instanceof FieldAp) {
                ((FieldAp) item).setField(entity.getFields().get(item.getKey()));
            }
        }
    }
}
