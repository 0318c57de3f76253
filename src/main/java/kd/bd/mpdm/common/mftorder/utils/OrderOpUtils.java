package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the bills made from order rows.
 */
public class OrderOpUtils {
    /** The stock bills (component lists) of the order rows: their orderentryid is one of the rows. */
    public static List<Long> queryStockIdByOrderEntrys(List<Object> orderEntryIds, String stockEntity) {
        return ids(stockEntity, new QFilter("orderentryid", "in", orderEntryIds));
    }

    /** The process plans of the order rows: their mftentryseq is one of the rows. */
    public static List<Long> queryManuTechIdByOrderEntrys(List<Object> orderEntryIds, String techEntity) {
        return ids(techEntity, new QFilter("mftentryseq", "in", orderEntryIds));
    }

    /** The ids as "1,2,3". */
    public static String listToString(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() > 0 ? "," : "").append(id);
        }
        return sb.toString();
    }

    /** The ids of "1,2,3". */
    public static List<Long> stringToList(String ids) {
        List<Long> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(Long.valueOf(id.trim()));
            }
        }
        return list;
    }

    private static List<Long> ids(String entity, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {filter})) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
}
