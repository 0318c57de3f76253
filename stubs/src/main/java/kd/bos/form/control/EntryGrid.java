// Stand-in for the host platform: the grid of an entry, with its selected rows, row-click listeners
// and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<String, String> cellStyles = new TreeMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Styles cells; a later style of the same cell replaces the earlier one. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            cellStyles.put(s.getRow() + "." + s.getFieldKey(), s.getStyles());
        }
    }

    @Override
    public String describe() {
        return super.describe() + (cellStyles.isEmpty() ? "" : " styles " + cellStyles);
    }
}
