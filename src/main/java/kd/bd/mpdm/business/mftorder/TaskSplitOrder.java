/*
 * Splits the chosen rows one at a time and talks to the progress form only through a page cache.
 * For each row it finds the source order through the OmSplitTaskImpl, reloads it and hands it to
 * OrderSpliteService.splitOrder, which saves both orders. It then records the new order on a split
 * log kept per source entry, and the logs are saved whether the run finished, stopped or failed.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单拆分任务（在拆分进度界面的线程池中执行）。
 * 逐行拆分所选的拆分行，把进度与结果写入进度界面的页面缓存：
 * opProgressPro（0-100）、SOR:&lt;源分录&gt;@seq:&lt;拆分行号&gt;（新工单号）、opexception（失败原因）、
 * splitOrderLog（本次写下的拆分日志）。进度界面的 opProgressStop 为 1 时，停在当前行之后。
 */
public class TaskSplitOrder implements Runnable {
    protected final RequestContext requestContext;
    protected final String pageId;
    protected final List<DynamicObject> splitRows;
    private final OmSplitTaskImpl splitTask;

    public TaskSplitOrder(RequestContext requestContext, String pageId, List<DynamicObject> splitRows, OmSplitTaskImpl splitTask) {
        this.requestContext = requestContext;
        this.pageId = pageId;
        this.splitRows = splitRows;
        this.splitTask = splitTask;
    }

    /** 拆分模型 */
    protected SplitModel getSplitModel() {
        return splitTask.getSplitModel();
    }

    /** 拆分行的源工单 */
    protected Object getOrderId(DynamicObject splitRow) {
        return splitTask.getOrderId(splitRow);
    }

    @Override
    public void run() {
        IPageCache cache = new PageCache(pageId);
        SplitModel model = getSplitModel();
        // One log per source entry, in the order entries are first split; two split rows from the
        // same entry add two lines to one log.
        Map<Object, DynamicObject> logs = new LinkedHashMap<>();
        int count = splitRows.size();
        try {
            // The stop flag is read before each row, so a row already started is finished.
            for (int i = 0; i < count && !"1".equals(cache.get("opProgressStop")); i++) {
                DynamicObject splitRow = splitRows.get(i);
                Object entryId = splitRow.getDynamicObject("splitmftorderentryid").getPkValue();
                // Reloaded per row, so a second split of the same entry sees what the first saved:
                // 100 split by 30 leaves 70 for the next.
                DynamicObject order = BusinessDataServiceHelper.loadSingle(getOrderId(splitRow), model.getOrderEntity());
                DynamicObject newOrder = OrderSpliteService.splitOrder(model, order, entryId,
                        splitRow.getBigDecimal("splitqty"), splitRow.getDate("splitbegintime"), splitRow.getDate("splitendtime"));
                DynamicObject log = logs.computeIfAbsent(entryId, k -> newLog(model, order, k));
                DynamicObject logEntry = log.getDynamicObjectCollection("billentry").addNew();
                logEntry.set("torderid", newOrder.getPkValue());
                logEntry.set("torderno", newOrder.getString("billno"));
                // The new order holds exactly one entry, the copy splitOrder added, so index 0 is
                // the split-off entry.
                logEntry.set(model.getLogTargetField(), newOrder.getDynamicObjectCollection("treeentryentity").get(0).getPkValue());
                logEntry.set("splitqty", splitRow.getBigDecimal("splitqty"));
                // This is the key form the split form reads back on close to fill in the row's new
                // number.
                cache.put("SOR:" + entryId + "@seq:" + splitRow.getInt("seq"), newOrder.getString("billno"));
                if (i + 1 < count) {
                    // Integer percentage of rows done, e.g. 1*100/3 = 33 and 2*100/3 = 66; the
                    // last row's 100 waits for the check after the loop.
                    cache.put("opProgressPro", String.valueOf((i + 1) * 100 / count));
                }
            }
        } catch (RuntimeException e) {
            // A failure ends the loop; an exception without a message is reported by its class
            // name.
            cache.put("opexception", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        } finally {
            // Runs after a stop or failure too, so the orders split before it still get their
            // logs.
            SaveServiceHelper.save(logs.values().toArray(new DynamicObject[0]));
            List<String> logIds = new ArrayList<>();
            logs.values().forEach(log -> logIds.add(String.valueOf(log.getPkValue())));
            cache.put("splitOrderLog", String.join(",", logIds));
        }
        // Progress reaches 100 only when no stop was asked for and the cached failure text is
        // empty.
        if (!"1".equals(cache.get("opProgressStop")) && "".equals(cache.get("opexception"))) {
            cache.put("opProgressPro", "100");
        }
    }

    private DynamicObject newLog(SplitModel model, DynamicObject order, Object entryId) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(model.getSplitLogName()));
        log.set("org", order.get("org"));
        log.set("orderid", order.getPkValue());
        log.set("orderno", order.getString("billno"));
        log.set("orderentryid", entryId);
        log.set("splitdate", new Date());
        log.set("creator", requestContext.getCurrUserId());
        return log;
    }
}
