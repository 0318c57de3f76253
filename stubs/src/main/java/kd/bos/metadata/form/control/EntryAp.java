// Stand-in for the host platform: the designer item of an entry grid, with its columns; it builds
// the grid control (a tree grid for a tree entry) with an edit per column, by the column's field kind.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean tree;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    /** The grid's client metadata: its columns, each with id and caption. */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> column = new HashMap<>();
            column.put("id", item.getKey());
            column.put("caption", item.getName() == null ? item.getKey() : item.getName().toString());
            columns.add(column);
        }
        Map<String, Object> control = new HashMap<>();
        control.put("columns", columns);
        return control;
    }

    public Control buildRuntimeControl() {
        EntryGrid grid = tree ? new TreeEntryGrid() : new EntryGrid();
        grid.setKey(getKey());
        for (ControlAp<?> item : items) {
            String kind = item instanceof FieldAp && ((FieldAp) item).getField() != null ? ((FieldAp) item).getField().getType() : "";
            FieldEdit edit;
            switch (kind) {
                case "basedata":
                case "org":
                case "unit": edit = new BasedataEdit(); break;
                case "date":
                case "datetime": edit = new DateTimeEdit(); break;
                case "text":
                case "mltext": edit = new TextEdit(); break;
                default: edit = new FieldEdit(); break;
            }
            edit.setKey(item.getKey());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
