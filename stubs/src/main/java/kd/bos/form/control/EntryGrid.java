// Stand-in for the host platform: the grid of an entry, with its selected rows and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<String, Boolean> mustInputColumns = new TreeMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /** Selects (or unselects) one row, keeping the other selected rows. */
    public void selectRows(int row, boolean select) {
        Set<Integer> rows = new TreeSet<>();
        for (int r : selectRows) {
            rows.add(r);
        }
        if (select) {
            rows.add(row);
        } else {
            rows.remove(row);
        }
        selectRows = rows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Makes a column of the grid must-input or not. */
    public void setMustInput(String fieldKey, boolean mustInput) {
        mustInputColumns.put(fieldKey, mustInput);
    }

    @Override
    public String describe() {
        return super.describe() + (mustInputColumns.isEmpty() ? "" : " must-input " + mustInputColumns);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
