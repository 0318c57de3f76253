package kd.bd.mpdm.common.consts;

/**
 * 批量维护常量
 */
public class BatchMaintainConsts {
    /** Target entry fields the batch entry does not take: it has its own row id, seq and parent row. */
    public static final String[] removedField = {"id", "seq", "pid"};

    /** The most rows one batch holds. */
    public static final int LIMIT = Integer.getInteger("mmc.batchmaintain.stock.limit", 2000).intValue();
}
