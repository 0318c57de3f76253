// Stand-in for the supply-chain common app's (mscommon) service LotMainFileService: lot main files (bd_lot).
package kd.mpscmm.mscommon;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LotMainFileService {
    /**
     * The lot main file of each row's lot number (batchno) and lot-managed material, made when there
     * is none yet: its id by row seq. A lot number on a material that is not lot-managed gives
     * "ERRORLOTNUMBERCLEAR" and the reason (the caller clears the number).
     */
    public Map<Integer, String> saveLotMainFileByBillOperate(String operation, DynamicObject bill, DynamicObjectCollection rows, String lotIdField) {
        Map<Integer, String> lots = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String number = row.getString("batchno");
            DynamicObject material = row.getDynamicObject("material");
            if (material != null && material.containsProperty("masterid")) {
                material = material.getDynamicObject("masterid");
            }
            if (number == null || number.isEmpty() || material == null) {
                continue;
            }
            if (!material.getBoolean("enablelot")) {
                lots.put(row.getInt("seq"), "ERRORLOTNUMBERCLEAR第" + row.getInt("seq") + "行物料" + material.getString("number") + "未启用批号管理。");
                continue;
            }
            QFilter filter = new QFilter("number", "=", number).and("material", "=", material.getPkValue());
            DynamicObject lot = BusinessDataServiceHelper.loadSingle("bd_lot", "id", new QFilter[] {filter});
            if (lot == null) {
                lot = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_lot"));
                lot.set("number", number);
                lot.set("material", material.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] {lot});
            }
            lots.put(row.getInt("seq"), String.valueOf(lot.getPkValue()));
        }
        return lots;
    }
}
