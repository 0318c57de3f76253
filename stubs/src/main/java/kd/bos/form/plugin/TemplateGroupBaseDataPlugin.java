// Stand-in for the host platform: the base of the list plug-ins of base data in groups: the list with the
// group tree beside it, its search box (searchap) and its group filter.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin implements SearchEnterListener {
    /** The plug-in hears the tree's node clicks (the tree list view makes it hear Enter in the tree's search box). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getTreeListView().getTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent e) {
    }
}
