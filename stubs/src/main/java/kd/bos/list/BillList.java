// Stand-in for the host platform: the grid of a list, holding its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** The row last clicked (a hyperlink cell); a new selection replaces it. */
    private ListSelectedRow currentRow;
    private FilterParameter queryFilter = new FilterParameter(new java.util.ArrayList<>(), "");

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
        currentRow = null;
    }

    public void setCurrentRow(ListSelectedRow row) {
        currentRow = row;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow != null ? currentRow : selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** The entity whose records the list shows. */
    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    /** Selects the rows with these keys (indexes in the list). */
    public void selectRows(int[] rowKeys) {
        ((kd.bos.mvc.list.AbstractListView) getView()).select(rowKeys);
    }

    /** Filters the list's query takes besides its own. */
    public void setQueryFilterParameter(FilterParameter filter) {
        queryFilter = filter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilter;
    }

    /** Selects these rows again (after a refresh). */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    /** Makes the list the active part of its page. */
    public void activeView(String pageId) {
    }

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
