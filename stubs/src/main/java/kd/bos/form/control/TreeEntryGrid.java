// Stand-in for the host platform: the grid of a tree entry; it shows all rows expanded, or only
// the top rows and those under the rows expanded.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;
    private final Set<Integer> expanded = new TreeSet<>();

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void expand(int row) {
        expanded.add(row);
    }

    @Override
    public String describe() {
        return super.describe() + (collapse ? " collapsed" + (expanded.isEmpty() ? "" : ", expanded " + expanded) : " expanded");
    }
}
