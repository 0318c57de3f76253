package kd.bd.mpdm.common.route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工艺路线版本（mpdm_processversion，类型B）：一个组织有默认的工艺路线版本规则（bd_bomversionrule_new）时启用版本，
 * 版本号依次取规则分录的版本号；版本按所属物料（A类路线）、物料分组（B类）或两者皆空（C类）归属。
 */
public class ProcessRouteVersionUtils {
    private static final String VERSION = "mpdm_processversion";
    private static final String VERSION_RULE = "bd_bomversionrule_new";
    private static final String ROUTE_TYPE = "B";

    /** Route versions are kept for the org when an audited, enabled default route version rule of the org exists. */
    public static boolean isRouteVsersion(Long orgId) {
        return orgId != null && getRouteVersionRule(orgId) != null;
    }

    private static DynamicObject getRouteVersionRule(Long orgId) {
        QFilter filter = new QFilter("isdefaultroute", "=", Boolean.TRUE).and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1")).and(new QFilter("multype", "like", "%" + ROUTE_TYPE + "%"))
                .and(new QFilter("createorg", "=", orgId));
        return BusinessDataServiceHelper.loadSingleFromCache(VERSION_RULE, "id,number,entryentity.version", new QFilter[] {filter});
    }

    /**
     * The route version of the bill's material (route type A), material group (B) or of neither (C): the latest one
     * of its create org, or, when there is none or a new one is asked for, a new version saved with the next version
     * number of the org's rule, effective from effectDate (now when null). Null when versions are off for the org,
     * the bill lacks its material or group, or the rule has no further version number.
     */
    public static DynamicObject createAndGetRouteVersion(DynamicObject bill, boolean newVersion, Object effectDate) {
        DynamicObject org = bill.getDynamicObject("createorg");
        DynamicObject rule = org == null ? null : getRouteVersionRule((Long) org.getPkValue());
        if (rule == null) {
            return null;
        }
        String routeType = bill.getString("processtype");
        DynamicObject material = "A".equals(routeType) ? bill.getDynamicObject("material") : null;
        DynamicObject group = "B".equals(routeType) ? bill.getDynamicObject("materialgroup") : null;
        if (("A".equals(routeType) && material == null) || ("B".equals(routeType) && group == null)) {
            return null;
        }
        QFilter filter = new QFilter("type", "=", ROUTE_TYPE).and(new QFilter("createorg", "=", org.getPkValue()))
                .and(new QFilter("material", "=", material == null ? 0L : material.getPkValue()))
                .and(new QFilter("materialgroup", "=", group == null ? 0L : group.getPkValue()));
        DynamicObject[] versions = BusinessDataServiceHelper.load(VERSION, "id,orderseq", new QFilter[] {filter}, "orderseq desc");
        if (!newVersion && versions.length > 0) {
            return BusinessDataServiceHelper.loadSingle(versions[0].getPkValue(), VERSION);
        }
        DynamicObjectCollection numbers = rule.getDynamicObjectCollection("entryentity");
        if (versions.length >= numbers.size()) {
            return null;
        }
        DynamicObject version = new DynamicObject(EntityMetadataCache.getDataEntityType(VERSION));
        String number = numbers.get(versions.length).getString("version");
        version.set("number", number);
        version.set("name", number);
        version.set("createorg", org);
        version.set("type", ROUTE_TYPE);
        version.set("material", material);
        version.set("materialgroup", group);
        version.set("effectdate", effectDate == null ? new Date() : effectDate);
        version.set("orderseq", versions.length + 1);
        version.set("enable", Boolean.TRUE);
        version.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {version});
        return version;
    }

    /** Numbers the versions of each org and material (or group) 1, 2, ... by effective date, then number, and saves them. */
    public static void updateProcessVersionSeq() {
        DynamicObject[] versions = BusinessDataServiceHelper.load(VERSION,
                "id,number,createorg,type,material,materialgroup,effectdate,orderseq", null);
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            String key = Arrays.asList(version.get("createorg_id"), version.get("type"), version.get("material_id"),
                    version.get("materialgroup_id")).toString();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(version);
        }
        for (List<DynamicObject> group : groups.values()) {
            group.sort(Comparator.comparing((DynamicObject v) -> v.getDate("effectdate"), Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(v -> v.getString("number"), Comparator.nullsFirst(Comparator.naturalOrder())));
            for (int i = 0; i < group.size(); i++) {
                group.get(i).set("orderseq", i + 1);
            }
        }
        SaveServiceHelper.save(versions);
    }
}
