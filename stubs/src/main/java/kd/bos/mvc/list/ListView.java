// Stand-in for the host platform: the list view a list plug-in sees; a base data's list starts with the
// session's org as its filter panel's create org (page cache "createOrg").
package kd.bos.mvc.list;

import kd.bos.context.RequestContext;
import kd.bos.host.FormMeta;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends AbstractListView {
    public ListView(ListShowParameter param, FormMeta meta, FormView parent) {
        super(param, meta, parent);
        if ("base".equals(meta.kind) && meta.getType().getProperty("createorg") != null) {
            getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
        }
    }
}
