/*
 * Edit-form logic for a workshop setup record. It restricts three pickers (principal, warehouse,
 * workshop org) based on the record's createorg and chosen workshop, and refuses save or submit
 * until a workshop is chosen. On save or submit it copies the workshop's name and number onto the
 * record. After a successful unsubmit or unaudit it clears the submitter and auditor fields and
 * saves again. The private helpers resolve which orgs relate to createorg through org relation
 * types and org views, for the warehouse filter.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
  * @desc：车间设置编辑界面插件
  */
public class MPDMWorkshopsetupEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * All three fields share beforeF7Select, which branches on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit warehouse = (BasedataEdit)this.getView().getControl("warehouse");
        warehouse.addBeforeF7SelectListener(this);
        BasedataEdit workprincipal = (BasedataEdit)this.getView().getControl("workprincipal");
        workprincipal.addBeforeF7SelectListener(this);
        BasedataEdit workshoporg = (BasedataEdit)this.getView().getControl("workshoporg");
        workshoporg.addBeforeF7SelectListener(this);
    }
    /**
     * Runs only after the operation reports success. The cleared fields are written straight to
     * storage with SaveServiceHelper because the operation has already finished. Unaudit clears
     * the audit fields as well as the submit fields.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("unsubmit".equals(operateKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getModel().setValue("submiter", null);
            this.getModel().setValue("submitdate", "");
            DynamicObject[] dys = {this.getModel().getDataEntity()};
            SaveServiceHelper.save(dys);
        }
        if ("unaudit".equals(operateKey) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            this.getModel().setValue("submiter", null);
            this.getModel().setValue("submitdate", "");
            this.getModel().setValue("auditer", null);
            this.getModel().setValue("aduitdate", "");
            DynamicObject[] dys = {this.getModel().getDataEntity()};
            SaveServiceHelper.save(dys);
        }
    }

    /**
     * On every save and submit, the name and number are overwritten from the chosen workshop org.
     * Without a workshop the operation is cancelled with a tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if("save".equals(formOperate.getOperateKey()) || "submit".equals(formOperate.getOperateKey())){
            DynamicObject workshoporgInfo = (DynamicObject)this.getModel().getValue("workshoporg");
            if (workshoporgInfo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入车间。", "MPDMWorkshopsetupEdit_0", "bd-mpdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            this.getModel().setValue("name",workshoporgInfo.get("name"));
            this.getModel().setValue("number",workshoporgInfo.get("number"));
        }
    }
    /**
     * When the workshop changes, the principal is kept only if one of its entryentity rows has a
     * dpt equal to the new workshop. For example, with dpt rows 10 and 20 and a new workshop 30,
     * the principal is cleared. Clearing the workshop also clears the principal.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyname=e.getProperty().getName();
        if("workshoporg".equals(propertyname)){
            DynamicObject workprincipal=(DynamicObject) this.getModel().getValue("workprincipal");
            DynamicObject workshoporg = (DynamicObject) this.getModel().getValue("workshoporg");
            if(workprincipal!=null){
                DynamicObjectCollection entryentity = workprincipal.getDynamicObjectCollection("entryentity");
                List<String> workprincipalorgs = new ArrayList<>();
                for (DynamicObject entity : entryentity) {
                    if(entity.getDynamicObject("dpt")!=null) {
                        workprincipalorgs.add(entity.getDynamicObject("dpt").getPkValue().toString());
                    }
                }
                if(workshoporg==null || !workprincipalorgs.contains(workshoporg.getPkValue().toString())) {
                    this.getModel().setValue("workprincipal", null);
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name=e.getProperty().getName();
        if ("workprincipal".equals(name)) {
            DynamicObject workshoporg = (DynamicObject)this.getModel().getValue("workshoporg");
            if(workshoporg==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先录入车间。", "MPDMWorkshopsetupEdit_0", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Limits the principal picker to the ids of the users UserServiceHelper returns for
            // the chosen workshop org, and passes isIncludeAllSub to the picker.
            List<Long> ids = Collections.singletonList(workshoporg.getLong("id"));
            Set<Long> allUsersOfOrg = UserServiceHelper.getAllUsersOfOrg(0, ids, true, false);
            QFilter filter = new QFilter("id", "in", allUsersOfOrg);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setCustomParam("isIncludeAllSub", true);
        }
        if ("warehouse".equals(name)) {
            DynamicObject orgInfo = (DynamicObject)this.getModel().getValue("createorg");
            if (orgInfo == null) {
                return;
            }

            // Lists the orgs linked to createorg by the relation type from "04" to "05", plus
            // createorg itself when it qualifies. An empty list leaves the warehouse picker
            // unfiltered.
            List<Long> list = getFromOrgs("05", (Long) orgInfo.getPkValue(), "04", true);
            if (list == null || list.isEmpty()) {
                return;
            }

            QFilter filter = new QFilter("createorg", "in", list);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);

        }
        //车间
        if ("workshoporg".equals(name)) {
            DynamicObject orgInfo = (DynamicObject)this.getModel().getValue("createorg");
            if (orgInfo == null) {
                return;
            }
            QFilter filter1;
            // Looks up departments linked to createorg under one fixed relation type. When there
            // are none, the picker falls back to every org flagged fisadministrative.
            QFilter qf = new QFilter("fromorg", "=", orgInfo.getPkValue());
            qf.and(new QFilter("typerelation", "=", 585511977942548480L));
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_orgrelation_dept", "toorg", new QFilter[]{qf});
            Set<Long> toOrgSet = (Set) coll.stream().map(p -> p.getLong("toorg")).collect(Collectors.toSet());
            if (toOrgSet==null || toOrgSet.isEmpty()) {
                filter1 = new QFilter("fisadministrative", "=", true);
            }else {
                filter1 = new QFilter("id", "in", toOrgSet);
            }

            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter1);
        }
    }

    /**
     * Throws when the type is empty or the id is 0. Returns an empty list when no relation type
     * matches. toOrgId itself is appended when requested, when it is not already present, and when
     * fromOrgType is blank or toOrgId holds that org function.
     */
    private List<Long> getFromOrgs(String toOrgType, Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        if (!StringUtils.isEmpty(toOrgType) && toOrgId != 0L) {
            long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
            if (relationOrgId == 0L) {
                return new ArrayList(0);
            } else {
                List<Long> fromOrgs = getFromOrgs(relationOrgId, toOrgId);
                if (isIncludeToOrgSelf && !fromOrgs.contains(toOrgId) && (StringUtils.isBlank(fromOrgType) || this.checkOrgFunction(toOrgId, fromOrgType))) {
                    fromOrgs.add(toOrgId);
                }

                return fromOrgs;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("未指定协作组织类型或受托组织，参数异常。", "MPDMWorkshopsetupEdit_1", "bd-mpdm-formplugin", new Object[0]));
        }
    }
    /**
     * Returns the id of the first bos_org_typerelation row matching both types, or 0 when none
     * matches. An empty fromOrgType is matched against a single-space fromtype.
     */
    private static long getOrgRelationId(String fromOrgType, String toOrgType) {
        List<QFilter> filterList = new ArrayList();
        QFilter toTypeFilter = new QFilter("totype", "=", toOrgType);
        filterList.add(toTypeFilter);
        QFilter fromTypeFilter;
        if (StringUtils.isEmpty(fromOrgType)) {
            fromTypeFilter = new QFilter("fromtype", "=", " ");
            filterList.add(fromTypeFilter);
        } else {
            fromTypeFilter = new QFilter("fromtype", "=", fromOrgType);
            filterList.add(fromTypeFilter);
        }

        QFilter[] filters = new QFilter[filterList.size()];

        for(int i = 0; i < filterList.size(); ++i) {
            filters[i] = filterList.get(i);
        }

        String selectProperties = "id";
        DynamicObject[] relationTypeList = BusinessDataServiceHelper.load("bos_org_typerelation", selectProperties, filters);
        return relationTypeList != null && relationTypeList.length != 0 ? relationTypeList[0].getLong("id") : 0L;
    }
    /**
     * Collects the "fromorg" of each relation whose toorg equals toOrgId, with isdefaultfromorg
     * rows first. Relations without a fromorg are skipped, and the list is never null.
     */
    private static List<Long> getFromOrgs(long relationOrgId, Long toOrgId) {
        List<Long> fromOrgs = new ArrayList();
        String selectProperties = "id,fromorg";
        QFilter relationTypeFilter = new QFilter("typerelation", "=", relationOrgId);
        QFilter toOrgIdFilter = new QFilter("toorg", "=", toOrgId);
        QFilter[] filters = new QFilter[]{relationTypeFilter, toOrgIdFilter};
        DynamicObject[] orgRelationList = BusinessDataServiceHelper.load("bos_org_orgrelation", selectProperties, filters, "isdefaultfromorg desc");
        if (orgRelationList != null && orgRelationList.length != 0) {
            DynamicObject[] relations = orgRelationList;
            int relationCount = orgRelationList.length;

            for(int i = 0; i < relationCount; ++i) {
                DynamicObject relationObj = relations[i];
                DynamicObject fromOrgObj = relationObj.getDynamicObject("fromorg");
                if (fromOrgObj != null) {
                    fromOrgs.add((Long)fromOrgObj.getPkValue());
                }
            }

            return fromOrgs;
        } else {
            return fromOrgs;
        }
    }
    /**
     * True only when bos_org_structure has a row linking orgID to a view numbered orgFunction.
     */
    public boolean checkOrgFunction(Long orgID, String orgFunction) {
        List<Long> orgIds = new ArrayList(1);
        orgIds.add(orgID);
        return this.filterOrgDuty(orgIds, orgFunction).contains(orgID);
    }
    /**
     * A null or empty input gives an empty list, and a blank view number returns a copy of the
     * input unfiltered. Otherwise it returns the orgs found in bos_org_structure under that view
     * number, in query order.
     */
    public List<Long> filterOrgDuty(List<Long> orgIds, String orgViewNumber) {
        if (orgIds != null && !orgIds.isEmpty()) {
            if (StringUtils.isBlank(orgViewNumber)) {
                return new ArrayList(orgIds);
            } else {
                List<Long> filterOrgIds = new ArrayList(orgIds.size());
                QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
                QFilter orgFilter = new QFilter("org", "in", orgIds);
                QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
                DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.service.OrgService.filterOrgDuty", "bos_org_structure", "org", filters, "");
                Throwable primaryException = null;

                try {
                    Iterator rowIterator = ds.iterator();

                    while(rowIterator.hasNext()) {
                        Row row = (Row)rowIterator.next();
                        filterOrgIds.add(row.getLong("org"));
                    }
                } catch (Throwable ex) {
                    primaryException = ex;
                    throw ex;
                } finally {
                    // Always closes the dataset. If reading already failed, a close failure is
                    // attached as suppressed so the first exception is the one rethrown.
                    if (ds != null) {
                        if (primaryException != null) {
                            try {
                                ds.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            ds.close();
                        }
                    }

                }

                return filterOrgIds;
            }
        } else {
            return new ArrayList(0);
        }
    }
}
