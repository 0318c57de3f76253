// Stand-in for the host platform: the grid of a tree entry; it keeps which rows show their children.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;
    private final Set<Integer> expanded = new TreeSet<>();

    /** Whether the rows start collapsed. */
    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void expand(int row) {
        expanded.add(row);
    }

    @Override
    public String describe() {
        return super.describe() + (collapse ? " collapsed" : " expanded") + (expanded.isEmpty() ? "" : " expanded rows " + expanded);
    }
}
