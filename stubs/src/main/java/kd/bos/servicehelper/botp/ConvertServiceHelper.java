// Stand-in for the host platform's document push (BOTP): a conversion rule (botp_crrule: source and target
// entity, field map rows, the fields that group source bills into one target) makes the target bills, and
// each link is recorded (botp_bflink) when its target bill is saved.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObject rule = args.getRuleId() == null ? null : Store.get().loadCopy("botp_crrule", args.getRuleId());
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("sourceentity"))
                || !args.getTargetEntityNumber().equals(rule.getString("targetentity"))) {
            result.setMessage("no conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        Set<Object> sourceIds = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            sourceIds.add(Values.normalizePk(row.getPrimaryKeyValue()));
        }
        // Source bills with equal values of the rule's groupby fields (source header fields, comma
        // separated) make one target; with none, each source bill makes its own.
        String groupBy = rule.getString("groupby");
        Map<List<Object>, DynamicObject> targets = new HashMap<>();
        for (Object sourceId : sourceIds) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("no source bill " + sourceId));
                continue;
            }
            List<Object> group = new ArrayList<>();
            if (groupBy == null || groupBy.isBlank()) {
                group.add(sourceId);
            } else {
                for (String field : groupBy.split(",")) {
                    Object value = source.get(field.trim());
                    group.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            DynamicObject target = targets.get(group);
            boolean first = target == null;
            if (first) {
                target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
                target.set("id", ID.genLongId());
                targets.put(group, target);
                result.getTargets().add(target);
            }
            // A target field "entry.field" is set in a row of the target's entry made for each source
            // bill; a header field takes the value of the group's first source bill.
            Map<String, DynamicObject> rows = new HashMap<>();
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                String[] targetField = map.getString("targetfield").split("\\.");
                Object value = source.get(map.getString("sourcefield"));
                if (targetField.length > 1) {
                    DynamicObject bill = target;
                    rows.computeIfAbsent(targetField[0], entry -> {
                        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
                        row.set("seq", bill.getDynamicObjectCollection(entry).size());
                        return row;
                    }).set(targetField[1], value);
                } else if (first) {
                    target.set(targetField[0], value);
                }
            }
            DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_bflink"));
            link.set("sbillentity", args.getSourceEntityNumber());
            link.set("sbillid", sourceId);
            link.set("tbillentity", args.getTargetEntityNumber());
            link.set("tbillid", target.getPkValue());
            Store.get().keepUnsaved(target, link);
            result.getBillReports().add(new SourceBillReport(null));
        }
        return result;
    }
}
