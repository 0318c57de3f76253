// Stand-in for the host platform: a bill row that has rows of other bills downstream, with those rows.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final List<BFRowId> targetRows = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The rows pushed from this one. */
    public List<BFRowId> getTargetRows() {
        return targetRows;
    }
}
