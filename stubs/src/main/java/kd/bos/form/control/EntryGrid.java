// Stand-in for the host platform: the grid of an entry, with its selected rows, row-click listeners
// and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final Map<String, String> cellStyles = new TreeMap<>();
    private final Map<String, Boolean> mustInputColumns = new TreeMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** Selects one row; the flag (make it the focused row too) has no separate effect here. */
    public void selectRows(int row, boolean focus) {
        selectRows(row);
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

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    /** The edits of the columns (of a grid built at run time). */
    public List<Control> getItems() {
        return items;
    }

    /** Styles cells; a later style of the same cell replaces the earlier one. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            cellStyles.put(s.getRow() + "." + s.getFieldKey(), s.getStyles());
        }
    }

    /** Makes a column of the grid must-input or not. */
    public void setMustInput(String fieldKey, boolean mustInput) {
        mustInputColumns.put(fieldKey, mustInput);
    }

    @Override
    public String describe() {
        return super.describe() + (cellStyles.isEmpty() ? "" : " styles " + cellStyles)
                + (mustInputColumns.isEmpty() ? "" : " must-input " + mustInputColumns);
    }
}
