package kd.bd.mpdm.business.calendar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The org / workshop / work centre tree of the calendar settings (mpdm_org_workcenter_tree): its
 * rows as the user may see them, and their sync from the production orgs, workshops and work centres.
 * Rows are type A (org), B (workshop) or C (work centre); parent is the id of the row above.
 */
public class SyncOrgDataToTreeBusiness {
    private static final String TREE = "mpdm_org_workcenter_tree";
    /** The permission item to view the calendar settings. */
    private static final String PERMITEM_VIEW = "47150e89000000ac";

    /**
     * The tree rows (id, parent, type, name, org, workshop, workcenter) of the orgs the user may view,
     * each row after its parent.
     */
    public DynamicObjectCollection getOrgDatas(String appId) {
        HasPermOrgResult perm = getPermissionOrgs(appId);
        QFilter[] filters = perm.hasAllOrgPerm() ? null : new QFilter[] {new QFilter("org", "in", perm.getHasPermOrgs())};
        DynamicObjectCollection rows = QueryServiceHelper.query(TREE,
                "id,parent,type,org,workshop,workcenter,org.name name,workshop.name workshopname,workcenter.name workcentername",
                filters, "id");
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if ("B".equals(row.getString("type"))) {
                row.set("name", row.getString("workshopname"));
            } else if ("C".equals(row.getString("type"))) {
                row.set("name", row.getString("workcentername"));
            }
            byId.put(row.getLong("id"), row);
        }
        DynamicObjectCollection ordered = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        Set<Long> added = new HashSet<>();
        for (Long id : byId.keySet()) {
            addParentsFirst(id, byId, added, ordered);
        }
        return ordered;
    }

    private static void addParentsFirst(Long id, Map<Long, DynamicObject> byId, Set<Long> added, List<DynamicObject> ordered) {
        DynamicObject row = byId.get(id);
        if (row == null || !added.add(id)) {
            return;
        }
        addParentsFirst(row.getLong("parent"), byId, added, ordered);
        ordered.add(row);
    }

    /** The orgs where the user may view the calendar settings. */
    public HasPermOrgResult getPermissionOrgs(String appId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                BizAppServiceHelp.getAppIdByAppNumber(appId), "mpdm_calendar_setting", PERMITEM_VIEW);
    }

    /**
     * Adds the production orgs (under the row of their nearest org above that has one), the workshops
     * and the work centres (under the row of their org) that have no row yet, marked as synced.
     */
    public void syncOrgData() {
        Map<Long, Long> orgRows = rowsByField("A", "org");
        Map<Long, Long> orgParents = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
            orgParents.put(org.getLong("id"), org.getLong("parent"));
        }
        List<DynamicObject> produceOrgs = new ArrayList<>(QueryServiceHelper.query("bos_org", "id",
                new QFilter[] {new QFilter("fisproduce", "=", true)}));
        produceOrgs.sort(Comparator.comparingInt(o -> depth(o.getLong("id"), orgParents)));
        List<DynamicObject> newRows = new ArrayList<>();
        for (DynamicObject org : produceOrgs) {
            long orgId = org.getLong("id");
            if (!orgRows.containsKey(orgId)) {
                Long parentOrg = orgParents.get(orgId);
                while (parentOrg != null && parentOrg != 0L && !orgRows.containsKey(parentOrg)) {
                    parentOrg = orgParents.get(parentOrg);
                }
                DynamicObject row = newRow("A", orgId, orgRows.getOrDefault(parentOrg, 0L), parentOrg);
                orgRows.put(orgId, (Long) row.getPkValue());
                newRows.add(row);
            }
        }
        addRows("B", "workshop", "mpdm_workshopsetup", orgRows, newRows);
        addRows("C", "workcenter", "mpdm_workcentre", orgRows, newRows);
        SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
    }

    private static int depth(long orgId, Map<Long, Long> orgParents) {
        int depth = 0;
        for (Long p = orgParents.get(orgId); p != null && p != 0L && depth < orgParents.size(); p = orgParents.get(p)) {
            depth++;
        }
        return depth;
    }

    /** Rows of a workshop or work centre entity that have none yet, under their org's row. */
    private static void addRows(String type, String field, String entity, Map<Long, Long> orgRows, List<DynamicObject> newRows) {
        Map<Long, Long> existing = rowsByField(type, field);
        for (DynamicObject data : QueryServiceHelper.query(entity, "id,createorg", null, "id")) {
            if (!existing.containsKey(data.getLong("id"))) {
                long orgId = data.getLong("createorg");
                DynamicObject row = newRow(type, orgId, orgRows.getOrDefault(orgId, 0L), orgId);
                row.set(field, data.getLong("id"));
                newRows.add(row);
            }
        }
    }

    /** The ids of the tree rows of a type, by the id in its field. */
    private static Map<Long, Long> rowsByField(String type, String field) {
        Map<Long, Long> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(TREE, "id," + field, new QFilter[] {new QFilter("type", "=", type)})) {
            rows.put(row.getLong(field), row.getLong("id"));
        }
        return rows;
    }

    private static DynamicObject newRow(String type, long orgId, long parentRowId, Long parentOrgId) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(TREE));
        row.set("id", ID.genLongId());
        row.set("type", type);
        row.set("org", orgId);
        row.set("parent", parentRowId);
        row.set("parentorg", parentRowId == 0L ? null : parentOrgId);
        row.set("issyncdata", true);
        return row;
    }

    /** The id of the row above a tree row; 0 at the top or for no row. */
    public static Long getParentOrgId(Long rowId) {
        DynamicObject row = QueryServiceHelper.queryOne(TREE, "parent", new QFilter[] {new QFilter("id", "=", rowId)});
        return row == null ? 0L : row.getLong("parent");
    }
}
