// Stand-in for the host platform: the list view a list plug-in sees.
package kd.bos.mvc.list;

import kd.bos.host.FormMeta;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter param, FormMeta meta, FormView parent) {
        super(param, meta, parent);
    }
}
