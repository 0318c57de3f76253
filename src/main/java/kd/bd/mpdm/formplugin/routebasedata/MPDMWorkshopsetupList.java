/*
 * Rewrites the number and name of the selected workshop setup records from their workshop
 * organization after the list's updatenumandname operation. afterDoOperation loads the selected
 * rows by primary key and copies the organization's number and name onto each matching record. It
 * then saves the records through SaveServiceHelper.update and refreshes the list view.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * 车间设置
 * </p>
 *
 */
public class MPDMWorkshopsetupList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("updatenumandname".equals(operateKey)) {
            // 获取选中的车间设置数据
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Only id and the organization's number and name are loaded, so the loop below reads
            // nothing else from each record.
            DynamicObject[] workshopsetups = BusinessDataServiceHelper.load("mpdm_workshopsetup",
                "id,workshoporg.number,workshoporg.name",
                new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject workshopsetup : workshopsetups) {
                // Each loaded record is checked against every selected row, and a record is
                // written only when its id equals a selected key. The cast requires Long primary
                // keys, and Objects.equals compares the boxed values.
                selectedRows.forEach(selectedRow -> {
                    Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                    Long id = workshopsetup.getLong("id");
                    // 将车间组织的编号和名称设置到车间设置里
                    if (Objects.equals(primaryKeyValue, id)) {
                        workshopsetup.set("number",
                            workshopsetup.getDynamicObject("workshoporg").getString("number"));
                        workshopsetup.set("name",
                            workshopsetup.getDynamicObject("workshoporg").getString("name"));
                    }
                });
            }
            SaveServiceHelper.update(workshopsetups);
            this.getView().updateView();
        }
    }

}
