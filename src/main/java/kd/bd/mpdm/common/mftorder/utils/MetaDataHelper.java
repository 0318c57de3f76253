package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 实体元数据工具
 */
public class MetaDataHelper {
    /** The names of an entity's header properties: its entries and their fields left out. */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
