// Stand-in for the supply base-data app's (sbd) service LotCodeRuleService: lot numbers by the materials' lot code rules.
package kd.bd.sbd;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotCodeRuleService {
    /**
     * A lot number for each row (params: entryfield, material, lotmap) whose material is lot-managed
     * (bd_material enablelot), by row seq: its rule's prefix and next number (bd_lotcoderule lastno,
     * padded to seqlength), the rule keeping the number it gave. A lot-managed material without a rule
     * gives "ERROR" and the reason. Rows with a lot number already keep it.
     */
    public Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> params) {
        Map<Integer, String> lots = new LinkedHashMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(params.get("entryfield"))) {
            DynamicObject material = row.getDynamicObject(params.get("material"));
            if (material != null && material.containsProperty("masterid")) {
                material = material.getDynamicObject("masterid");
            }
            String lot = row.getString(params.get("lotmap"));
            if (material == null || !material.getBoolean("enablelot") || lot != null && !lot.isEmpty()) {
                continue;
            }
            DynamicObject rule = material.getDynamicObject("lotcoderule");
            if (rule == null) {
                lots.put(row.getInt("seq"), "ERROR第" + row.getInt("seq") + "行物料" + material.getString("number") + "没有批号规则。");
                continue;
            }
            rule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bd_lotcoderule");
            int next = rule.getInt("lastno") + 1;
            rule.set("lastno", next);
            SaveServiceHelper.save(new DynamicObject[] {rule});
            String number = String.valueOf(next);
            while (number.length() < rule.getInt("seqlength")) {
                number = "0" + number;
            }
            lots.put(row.getInt("seq"), rule.getString("prefix") + number);
        }
        return lots;
    }
}
