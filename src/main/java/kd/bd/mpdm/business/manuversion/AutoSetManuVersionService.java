package kd.bd.mpdm.business.manuversion;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The service IAutoSetManuVersionService of this app: the manufacturing versions (pdm_manuversion)
 * that fit order rows.
 */
public class AutoSetManuVersionService {
    /**
     * For each request (bizorg, materialInfo, material, bomdate, qty, and optionally workcenter): the
     * audited, enabled versions of the manufacturing material that the org may use, whose date and
     * quantity ranges hold the BOM date and the quantity, and whose work centre is the requested one
     * or empty. By org, then by material.
     */
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> requests) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            Date date = (Date) request.get("bomdate");
            BigDecimal qty = (BigDecimal) request.get("qty");
            QFilter filter = new QFilter("material", "=", request.get("materialInfo"));
            filter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
            filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", (Long) request.get("bizorg")));
            filter.and(new QFilter("begindate", "<=", date)).and(new QFilter("enddate", ">=", date));
            filter.and(new QFilter("beginqty", "<=", qty)).and(new QFilter("endqty", ">=", qty));
            Object workcenter = request.get("workcenter");
            filter.and(new QFilter("workcenter", "=", workcenter == null ? 0L : workcenter).or("workcenter", "=", 0L));
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject version : BusinessDataServiceHelper.load("pdm_manuversion", "id,number", new QFilter[] {filter}, "number")) {
                versions.add(version);
            }
            result.computeIfAbsent(request.get("bizorg"), k -> new HashMap<>()).put(request.get("material"), versions);
        }
        return result;
    }
}
