/*
 * List plugin for replace-plan log entries. It grants the list right on every filter setup and
 * clears the common filter columns when the custom parameter "istmctracebillop" is "yes". It
 * replaces the default bomnumber link with opening the entry's BOM read-only, finding the BOM id
 * through the entry id.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>替代方案执行日志-列表插件</p>
 */
public class ReplacePlanUpdateBomListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Set before the parameter check, so the right is granted whether or not the filters are
        // cleared.
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // A missing parameter or any value other than exactly "yes" keeps the common filters.
        if (null == isshowtoolbarap || !"yes".equals(isshowtoolbarap)) {
            return;
        }
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        commonFilterColumns.clear();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        if (("bomnumber").equals(fieldName)) {
            // The default link handling is cancelled first, so a row without an entry key opens
            // nothing at all.
            e.setCancel(true);
            BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
            ListSelectedRow currentRow = event.getCurrentRow();
            if (currentRow.getEntryPrimaryKeyValue() == null) {
                return;
            }
            Long pkEntryId = (Long) currentRow.getEntryPrimaryKeyValue();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pdm_mftbom");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // The entry id is resolved to a BOM id by query; if no entry is found this passes 0.
            showParameter.setPkId(this.getBomId(pkEntryId));
            // The clicked field name becomes the callback's action id when the BOM form closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, fieldName));
            this.getView().showForm(showParameter);
        }

    }

    public Long getBomId(Long entryId) {
        // Returns the bomid of the first log row whose entry has this id, or 0 when the query
        // returns nothing.
        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_replaceplan_log", "entryentity.bomid bomid", new QFilter[]{new QFilter("entryentity.id", "=", entryId)});
        return coll != null && !coll.isEmpty() ? coll.get(0).getLong("bomid") : 0L;
    }

}
