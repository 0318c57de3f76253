package kd.bd.mpdm.common.stockchange.utils;

/**
 * 组件清单变更：实体对照（找不到时取默认实体）
 */
public class StockChangeUtils {
    /** As {@link EntityNameUtils#getEntityName}, or the given default when the family has no such bill. */
    public static String getEntityName(int from, int to, String entityName, String defaultName) {
        String name = EntityNameUtils.getEntityName(from, to, entityName);
        return name == null ? defaultName : name;
    }
}
