package kd.bd.mpdm.business.bom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 按替代方案批量新增/更新BOM的替代关系
 *
 * A BOM's main rows (entryreppriority 0) that use the plan's main materials form one group. Adding
 * the plan (addbomdata) needs a group that holds every main material; it sets the plan on the group's
 * rows and appends a replacement row (entryreppriority = the replacement's priority) for each
 * replacement material of the plan. Updating (updatebomdata) takes the rows that have the plan, and
 * puts the plan's current replacement rows in place of the BOM's old ones. Each run is logged in
 * mpdm_replaceplan_log: a row per BOM, with its times, status and detail, and the progress and
 * outcome (runstatus B running, C done, D failed) in the header.
 */
public class ReplacePlanBusiness {
    private static final String BOM = "pdm_mftbom";
    private static final String LOG = "mpdm_replaceplan_log";
    private static final String ADD = "addbomdata";

    /** The BOM rows of the org the plan applies to, by BOM (the group number is the BOM id). */
    public Map<String, Set<Long>> getEffectBomEntryIdSet(Long orgId, Long planId, boolean isAdd) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "mpdm_replaceplan");
        Set<Object> masters = new HashSet<>();
        for (DynamicObject main : plan.getDynamicObjectCollection("mainmaterentry")) {
            masters.add(masterOf(main.getDynamicObject("material")));
        }
        Map<String, Set<Long>> groups = new LinkedHashMap<>();
        for (DynamicObject bom : BusinessDataServiceHelper.load(BOM, "id,entry", new QFilter[] {new QFilter("createorg", "=", orgId)})) {
            Set<Long> entryIds = new LinkedHashSet<>();
            Set<Object> found = new HashSet<>();
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                Object master = masterOf(row.getDynamicObject("entrymaterial"));
                boolean match = isAdd ? masters.contains(master) : planId.equals(row.getLong("entryreplaceplan"));
                if (row.getInt("entryreppriority") == 0 && match) {
                    entryIds.add((Long) row.getPkValue());
                    found.add(master);
                }
            }
            if (!entryIds.isEmpty() && (!isAdd || found.containsAll(masters))) {
                groups.put(String.valueOf(bom.getPkValue()), entryIds);
            }
        }
        return groups;
    }

    private static Object masterOf(DynamicObject materialMft) {
        return materialMft == null ? null : materialMft.getDynamicObject("masterid").getPkValue();
    }

    /** Creates the run's log (running, at 0%): a row per group; returns its id. */
    public Long insertExecLogByOne(Long planId, Map<String, Set<Long>> groups, Long orgId, String opKey) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("org", orgId);
        log.set("optype", opKey);
        log.set("runstatus", "B");
        log.set("calculatepro", BigDecimal.ZERO);
        log.set("createtime", new Date());
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, Set<Long>> group : groups.entrySet()) {
            DynamicObject bom = BusinessDataServiceHelper.loadSingle(Long.valueOf(group.getKey()), BOM, "id,number");
            StringJoiner entryIds = new StringJoiner(",");
            for (Object entryId : group.getValue()) {
                entryIds.add(String.valueOf(entryId));
            }
            DynamicObject row = rows.addNew();
            row.set("replaceplan", planId);
            row.set("bomid", bom.getPkValue());
            row.set("bomnumber", bom.getString("number"));
            row.set("bomentryids", entryIds.toString());
            row.set("entryexecstatus", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }

    /** Applies the plan to the BOMs of the log, recording each row's outcome and the progress; returns {result, msg}. */
    public Map<String, Object> updateBomEntryByLog(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG);
        Map<String, Object> result = new HashMap<>(2);
        boolean success = true;
        StringJoiner msg = new StringJoiner("\n");
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Date begin = new Date();
            row.set("begindate", begin);
            String error;
            try {
                error = apply(row, ADD.equals(log.getString("optype")));
            } catch (Exception e) {
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            Date end = new Date();
            row.set("enddate", end);
            row.set("exectimelong", end.getTime() - begin.getTime());
            row.set("entryexecstatus", error == null ? "C" : "D");
            row.set("detiallog", error == null ? ResManager.loadKDString("执行成功。", "ReplacePlanBusiness_1", "bd-mpdm-business") : error);
            if (error != null) {
                success = false;
                msg.add(error);
            }
            log.set("calculatepro", BigDecimal.valueOf(100L * (i + 1)).divide(BigDecimal.valueOf(rows.size()), 2, RoundingMode.DOWN));
            SaveServiceHelper.save(new DynamicObject[] {log});
        }
        log.set("runstatus", success ? "C" : "D");
        SaveServiceHelper.save(new DynamicObject[] {log});
        result.put("result", success);
        result.put("msg", msg.toString());
        return result;
    }

    /** Applies the row's plan to its BOM rows; returns the error, or null. */
    private String apply(DynamicObject logRow, boolean isAdd) {
        DynamicObject plan = logRow.getDynamicObject("replaceplan");
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(logRow.getLong("bomid"), BOM);
        if (bom == null) {
            return String.format(ResManager.loadKDString("BOM“%1$s”已不存在。", "ReplacePlanBusiness_2", "bd-mpdm-business"),
                    logRow.getString("bomnumber"));
        }
        DynamicObjectCollection entries = bom.getDynamicObjectCollection("entry");
        List<String> entryIds = Arrays.asList(logRow.getString("bomentryids").split(","));
        List<DynamicObject> mains = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (entryIds.contains(String.valueOf(entry.getPkValue()))) {
                mains.add(entry);
            }
        }
        if (mains.size() != entryIds.size()) {
            return String.format(ResManager.loadKDString("BOM“%1$s”的分录已变更，请重新操作。", "ReplacePlanBusiness_3", "bd-mpdm-business"),
                    bom.getString("number"));
        }
        if (!isAdd) {
            entries.removeIf(e -> e.getInt("entryreppriority") != 0 && plan.getPkValue().equals(e.getLong("entryreplaceplan")));
        }
        mains.forEach(main -> main.set("entryreplaceplan", plan.getPkValue()));
        List<DynamicObject> reps = new ArrayList<>(plan.getDynamicObjectCollection("repmaterentry"));
        reps.sort(Comparator.comparingInt(r -> r.getInt("reppriority")));
        for (DynamicObject rep : reps) {
            DynamicObject row = entries.addNew();
            row.set("entrymaterial", rep.get("repmaterial"));
            row.set("entryunit", rep.get("repunit"));
            row.set("entryqtynumerator", rep.get("repmole"));
            row.set("entryqtydenominator", rep.get("repdeno"));
            row.set("entryvaliddate", rep.get("repeffectdate"));
            row.set("entryinvaliddate", rep.get("repinvaliddate"));
            row.set("entryreplaceplan", plan.getPkValue());
            row.set("entryreppriority", rep.get("reppriority"));
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return null;
    }
}
