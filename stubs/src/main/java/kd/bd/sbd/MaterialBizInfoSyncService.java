// Stand-in for the master-data app's (sbd) material business-info sync service, written from its caller.
package kd.bd.sbd;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MaterialBizInfoSyncService {
    /**
     * Carries the material attribute of the given records (of the entity: createorg, masterid,
     * materialattr) to the material's manufacturing info of the same org (bd_materialmftinfo), and
     * logs each record synced in bd_materialattrsynclog.
     */
    public void materialAttrSync(Set<Object> ids, String entityNumber) {
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNumber))) {
            long material = source.getLong("masterid_id");
            long org = source.getLong("createorg_id");
            String attr = source.getString("materialattr");
            DynamicObject[] infos = BusinessDataServiceHelper.load("bd_materialmftinfo", "id,materialattr",
                    new QFilter[] {new QFilter("masterid", "=", material), new QFilter("createorg", "=", org)});
            for (DynamicObject info : infos) {
                info.set("materialattr", attr);
            }
            SaveServiceHelper.save(infos);
            DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_materialattrsynclog"));
            log.set("sourceentity", entityNumber);
            log.set("sourceid", source.getPkValue());
            log.set("material", material);
            log.set("createorg", org);
            log.set("materialattr", attr);
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
