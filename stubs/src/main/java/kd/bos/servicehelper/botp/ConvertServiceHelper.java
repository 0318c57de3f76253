// Stand-in for the host platform's document push (BOTP): a conversion rule (botp_crrule: source and target
// entity, field map rows) makes a target bill from each source bill, and each link is recorded (botp_bflink).
package kd.bos.servicehelper.botp;

import java.util.LinkedHashSet;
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
        for (Object sourceId : sourceIds) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, args.getSourceEntityNumber());
            if (source == null) {
                result.getBillReports().add(new SourceBillReport("no source bill " + sourceId));
                continue;
            }
            DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()));
            target.set("id", ID.genLongId());
            for (DynamicObject map : rule.getDynamicObjectCollection("fieldmap")) {
                target.set(map.getString("targetfield"), source.get(map.getString("sourcefield")));
            }
            DynamicObject link = new DynamicObject(EntityMetadataCache.getDataEntityType("botp_bflink"));
            link.set("sbillentity", args.getSourceEntityNumber());
            link.set("sbillid", sourceId);
            link.set("tbillentity", args.getTargetEntityNumber());
            link.set("tbillid", target.getPkValue());
            Store.get().save(link);
            Store.get().keepUnsaved(target);
            result.getTargets().add(target);
            result.getBillReports().add(new SourceBillReport(null));
        }
        return result;
    }
}
