/*
 * Drives a form with a creating organization, a work center and a workstation. beforeF7Select
 * filters or blocks the pickers of all three: the organization list is limited to the user's
 * permitted organizations, and the other two cannot open until an organization is chosen. Choosing
 * a workstation fills in its work center from mpdm_workstation, while changing the work center
 * clears the workstation.
 */
package kd.bd.mpdm.formplugin.corstafoodconveyer;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CorStaFoodConveyerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl("createorg");
        edit.addBeforeF7SelectListener(this);
        edit = this.getControl("workcenter");
        edit.addBeforeF7SelectListener(this);
        edit = this.getControl("workstation");
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        if (StringUtils.equals("workstation", fieldKey)) {
            DynamicObject workStation = (DynamicObject) this.getModel().getValue("workstation");
            if (workStation != null) {
                Long workStationId = (Long) workStation.getPkValue();
                QFilter qFilter = new QFilter("id", "=", workStationId);
                // Reads only the workcenter field of the chosen workstation, looked up by id.
                DynamicObject workCenterDyn =
                        QueryServiceHelper.queryOne("mpdm_workstation", "workcenter", new QFilter[]{qFilter});
                long workCenterId = workCenterDyn.getLong("workcenter");
                // Setting the work center between beginInit and endInit keeps its change event
                // from reaching the workcenter branch below, which would clear the workstation
                // just chosen; updateView then refreshes the field on screen.
                model.beginInit();
                this.getModel().setValue("workcenter", workCenterId);
                model.endInit();
                this.getView().updateView("workcenter");
            }
        }

        if (StringUtils.equals("workcenter", fieldKey)) {
            DynamicObject workStation = (DynamicObject) this.getModel().getValue("workstation");
            if (workStation != null) {
                // A newly chosen work center may not match the workstation, so the workstation is
                // cleared.
                this.getModel().setValue("workstation", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("createorg".equals(fieldKey)) {
            long userID = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // Fetches the organizations where the current user holds the given permission item for
            // this app and entity.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId,
                    this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Users with all-organization permission see the full list; others get an id-in filter
            // on their permitted organizations.
            if (!result.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", result.getHasPermOrgs()));
                listShowParameter.setCustomParam("isIncludeAllSub", true);
            }
        } else {
            DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
            // The work center and workstation pickers are cancelled with a tip until the
            // organization is set.
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先录入生产组织。", "CorStaFoodConveyerPlugin_1",
                                "bd-mpdm-formplugin", new Object[0]));
            }
        }

    }
}
