// Stand-in for the host platform: a list of a bill or base-data form's records.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
