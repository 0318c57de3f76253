// Stand-in for the host platform: the grid of an entry, with its selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** Selects rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The edits of the columns (of a grid built at run time). */
    public List<Control> getItems() {
        return items;
    }
}
