// Stand-in for the host platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int parentRow;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        this(entryProp, rowDataEntities, -1);
    }

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int parentRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.parentRow = parentRow;
    }

    /** The parent row of rows added to a tree entry, or -1. */
    public int getParentRow() {
        return parentRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    /** The index of the (first) row added. */
    public int getInsertRow() {
        return rowDataEntities[0].getRowIndex();
    }
}
