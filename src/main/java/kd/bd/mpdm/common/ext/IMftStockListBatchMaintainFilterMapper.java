/*
 * Implementations edit the given map in place; nothing is returned.
 */
package kd.bd.mpdm.common.ext;

import java.util.Map;

/**
 * 扩展点：组件清单批量维护允许的单据状态（编码到名称）
 */
public interface IMftStockListBatchMaintainFilterMapper {
    void changeBatchMaintainBillStatus(Map<String, String> billStatus);
}
