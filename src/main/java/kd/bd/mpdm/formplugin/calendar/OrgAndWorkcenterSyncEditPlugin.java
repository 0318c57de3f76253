/*
 * Validates and saves one row of the "mpdm_org_workcenter_tree" entity from an edit form. Before
 * save or submit, it requires an org and cancels if another org-level row already holds that org.
 * After a successful save or submit, it returns the org id to the parent view under "neworgid" and
 * closes the form. On new data, it fills the parent and parent org either from the model's parent
 * value or from the "parentOrgId"/"parentId" custom params, then sets type to "A". The org picker
 * is narrowed to the orgs the user has permission for in the form's app.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.calendar.SyncOrgDataToTreeBusiness;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 组织同步编辑
 */
public class OrgAndWorkcenterSyncEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The source is cast to AbstractOperate, so this handler expects only operation-triggered
        // events.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未录入组织。", "OrgAndWorkcenterSyncEditPlugin_01", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // The current row's own id is excluded so that saving an existing row again is not
            // counted as a duplicate of itself.
            Long id = (Long) getModel().getDataEntity().getPkValue();
            QFilter qf = new QFilter("org", "=", org.getPkValue());
            qf.and(new QFilter("id", "<>", id));
            // Only rows with both workshop and workcenter equal to 0 count, so the same org may
            // still appear in rows that carry a workshop or workcenter.
            qf.and(new QFilter("workshop", "=", 0L));
            qf.and(new QFilter("workcenter", "=", 0L));
            if (QueryServiceHelper.exists("mpdm_org_workcenter_tree", qf.toArray())){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织：%1$s已存在于结构树中，不允许重复录入。","OrgAndWorkcenterSyncEditPlugin_02", "bd-mpdm-formplugin", new Object[0]), org.getString("name")));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // A failed operation returns here, leaving the form open with nothing passed back; a null
        // result is treated as success.
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }
        if ("save".equals(key) || "submit".equals(key)) {
            Map<String, Object> params = new HashMap<>(16);
            // The org is non-null here because beforeDoOperation cancels save and submit when it
            // is empty.
            params.put("neworgid", ((DynamicObject) getModel().getValue("org")).getPkValue());
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent value may be a Long or a DynamicObject; getParentId reduces either to an id.
        Object parent = getModel().getValue("parent");
        if (parent != null) {
            Long parentId = getParentId(parent);
            getModel().setValue("parentorg", getParentOrg(parentId));
            this.getView().updateView("parentorg");
        }
        // When the opener passes custom params, they override the parent org set above. "parentId"
        // must be passed whenever "parentOrgId" is, because it is read with toString and parsed as
        // a long.
        if (this.getView().getFormShowParameter() != null && this.getView().getFormShowParameter().getCustomParam("parentOrgId") != null) {
            String parentOrgIds = this.getView().getFormShowParameter().getCustomParam("parentOrgId").toString();
            String parentIds = this.getView().getFormShowParameter().getCustomParam("parentId").toString();
            // For example, a "parentOrgId" of "0" or "" skips this block, leaving parent and
            // parentorg as set from the model.
            if (parentOrgIds != null && !"".equals(parentOrgIds) && !"0".equals(parentOrgIds)) {
                Long parentId = Long.parseLong(parentIds);
                getModel().setValue("parent", parentId);
                getModel().setValue("parentorg", getParentOrg(parentId));
                this.getView().updateView("parent");
                this.getView().updateView("parentorg");
            }
        }
        this.getModel().setValue("type", "A");
        this.getView().updateView("type");
    }

    /**
     * Loads the tree row whose id is parentId and returns its org reference; for a null or 0 id it
     * returns null, which clears parentorg.
     */
    private DynamicObject getParentOrg(Long parentId) {
        if (parentId != null && !parentId.equals(0L)) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle("mpdm_org_workcenter_tree", "org,org.number,org.name", new QFilter[]{new QFilter("id", "=", parentId)});
            return data.getDynamicObject("org");
        } else {
            return null;
        }
    }

    /**
     * A Long is returned as is and a DynamicObject yields its primary key; any other value gives
     * 0L, which getParentOrg turns into null.
     */
    private Long getParentId(Object parent) {
        if (parent instanceof Long) {
            return (Long) parent;
        } else if (parent instanceof DynamicObject) {
            return (Long) ((DynamicObject) parent).getPkValue();
        }
        return 0L;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        // This form is registered as the org field's listener, so beforeF7Select runs each time
        // the org picker opens.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String source = con.getKey();
        if ("org".equals(source)) {
            SyncOrgDataToTreeBusiness imp = new SyncOrgDataToTreeBusiness();

            HasPermOrgResult hasPermOrgResult = imp.getPermissionOrgs(this.getView().getFormShowParameter().getAppId());
            // Users with all-org permission get the unfiltered list; others get an "id in" filter
            // over their permitted org ids, added to the list's existing filters.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
    }
}
