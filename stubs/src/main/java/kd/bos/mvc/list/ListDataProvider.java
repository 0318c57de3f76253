// Stand-in for the host platform: reads a list's rows; list plug-ins may wrap it.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {
    private AbstractListView view;

    void setListView(AbstractListView view) {
        this.view = view;
    }

    /** Whether selecting all rows reads only their pks (the console selects rows by index only). */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    /** The list's rows from offset, at most limit of them. */
    public DynamicObjectCollection getData(int offset, int limit) {
        DynamicObjectCollection all = view.queryRows();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
        return page;
    }
}
