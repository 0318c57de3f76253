package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 分类标准（物料分类）查询：分类标准、分类及其下级、可用组织
 */
public class MaterialStandardUtils {
    private static final String GROUP = "group";
    private static final String GROUPSTANDARD = "groupstandard";
    private static final String VIEW = "view";

    /** The group (of the entity's group entity, e.g. bd_materialgroup) with its descendants under the standard. */
    public static List<Long> queryGroupsByGroupId(String entity, Object standard, String nodeId) {
        return queryGroupsByGroupId(entity, standard, nodeId, null);
    }

    /** The same, of the groups created by the given orgs only. */
    public static List<Long> queryGroupsByGroupId(String entity, Object standard, String nodeId, Set<Long> orgs) {
        List<Long> groups = new ArrayList<>();
        groups.add(Long.valueOf(nodeId));
        for (int i = 0; i < groups.size(); i++) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("standard", "=", Long.valueOf(standard.toString())));
            filters.add(new QFilter("parent", "=", groups.get(i)));
            if (orgs != null) {
                filters.add(new QFilter("createorg", "in", orgs));
            }
            for (DynamicObject child : QueryServiceHelper.query(entity + GROUP, "id", filters.toArray(new QFilter[0]))) {
                groups.add(child.getLong("id"));
            }
        }
        return groups;
    }

    /** The orgs with every org above them (bos_org parent), whose groups they see. */
    public static Set<Long> getGroupOrgId(String entity, Set<Long> orgs) {
        Set<Long> all = new LinkedHashSet<>();
        for (Long org : orgs) {
            for (Long o = org; o != null && o != 0L && all.add(o);) {
                DynamicObject record = BusinessDataServiceHelper.loadSingle(o, "bos_org", "id,parent");
                o = record == null ? null : record.getLong("parent");
            }
        }
        return all;
    }

    /** The enabled standards of the entity's groups created by the orgs, and by the orgs above them when asked. */
    public static Set<Long> getGroupStandard(String entity, Set<Long> orgs, boolean withParentOrgs) {
        Set<Long> createOrgs = withParentOrgs ? getGroupOrgId(entity, orgs) : orgs;
        Set<Long> standards = new HashSet<>();
        QFilter[] filters = {new QFilter("createorg", "in", createOrgs), new QFilter("enable", "=", "1")};
        for (DynamicObject standard : QueryServiceHelper.query(entity + GROUPSTANDARD, "id", filters)) {
            standards.add(standard.getLong("id"));
        }
        return standards;
    }

    /** The orgs (rows with id) where the current user may see the entity's records in the app. */
    public static DynamicObjectCollection getMaterialOrg(String entity, String appId) {
        List<Long> orgs = PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(), appId, entity, VIEW);
        return QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("id", "in", orgs)}, "number");
    }
}
