package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 批量维护：单据与分录的互斥锁（一个页面持有的锁记在其页面缓存中）、本地缓存、设计时元数据
 */
public class BatchMaintainHelper {
    private static final String MUTEX_OPERATION = "batchmaintain";
    /** Page cache key of the locks the page holds: "entity|id" texts. */
    private static final String PAGE_MUTEX = "batchmaintain_mutex";
    /** Local cache of who holds each lock ("entity|id" to "user|page"). */
    private static final String HOLDERS = "mutexholder";

    public static LocalMemoryCache getLocalCache(String entityName) {
        return LocalMemoryCache.getOrCreate("batchmaintain_" + entityName);
    }

    /** Locks the bills and entries for the page; returns those another holds, each with its message. */
    public static List<BillMutexInfo> tryLockBill(IPageCache pageCache, Collection<BillMutexInfo> mutexInfos) {
        List<String> held = getPageMutex(pageCache);
        List<BillMutexInfo> fails = new ArrayList<>();
        for (BillMutexInfo info : mutexInfos) {
            String key = info.getEntityName() + "|" + info.getId();
            if (held.contains(key)) {
                continue;
            }
            if (MutexHelper.require(info.getEntityName(), info.getId(), MUTEX_OPERATION, true, new StringBuilder())) {
                held.add(key);
                getLocalCache(HOLDERS).put(key, RequestContext.get().getCurrUserId() + "|" + pageCache.getPageId());
            } else {
                info.setErrMsg(info.isEntryId()
                        ? String.format(ResManager.loadKDString("单据%1$s的分录%2$s正在批量维护中。", "BatchMaintainHelper_1",
                                "bd-mpdm-business"), info.getBillNo(), info.getEntryNo())
                        : String.format(ResManager.loadKDString("单据%1$s正在批量维护中。", "BatchMaintainHelper_2",
                                "bd-mpdm-business"), info.getBillNo()));
                fails.add(info);
            }
        }
        pageCache.put(PAGE_MUTEX, JSON.toJSONString(held));
        return fails;
    }

    /** Releases the page's locks of these bills and entries. */
    public static void releasePartMutex(IPageCache pageCache, List<BillMutexInfo> mutexInfos) {
        List<String> held = getPageMutex(pageCache);
        for (BillMutexInfo info : mutexInfos) {
            if (held.remove(info.getEntityName() + "|" + info.getId())) {
                MutexHelper.release(info.getEntityName(), MUTEX_OPERATION, info.getId());
                getLocalCache(HOLDERS).remove(info.getEntityName() + "|" + info.getId());
            }
        }
        pageCache.put(PAGE_MUTEX, JSON.toJSONString(held));
    }

    /** Releases every lock the page holds. */
    public static void releasePageMutex(IPageCache pageCache) {
        for (String key : getPageMutex(pageCache)) {
            int bar = key.indexOf('|');
            MutexHelper.release(key.substring(0, bar), MUTEX_OPERATION, key.substring(bar + 1));
            getLocalCache(HOLDERS).remove(key);
        }
        pageCache.remove(PAGE_MUTEX);
    }

    private static List<String> getPageMutex(IPageCache pageCache) {
        String held = pageCache.get(PAGE_MUTEX);
        return held == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(held, String.class));
    }

    /** Whether a batch maintenance (of any user) holds the bill; the message goes into err. */
    public static boolean checkLockedByBatchOp(String entityName, String pk, StringBuilder err) {
        String holder = (String) getLocalCache(HOLDERS).get(entityName + "|" + pk);
        if (holder == null) {
            return false;
        }
        err.append(ResManager.loadKDString("单据正在批量维护中，不允许修改。", "BatchMaintainHelper_3", "bd-mpdm-business"));
        return true;
    }

    /**
     * Whether the current user's batch maintenance on another page holds the bill; the message (to
     * finish there, or view the bill) goes into err.
     */
    public static boolean checkLockedForSameUser(String pageId, String entityName, String pk, StringBuilder err) {
        String holder = (String) getLocalCache(HOLDERS).get(entityName + "|" + pk);
        if (holder == null || !holder.startsWith(RequestContext.get().getCurrUserId() + "|") || holder.endsWith("|" + pageId)) {
            return false;
        }
        err.append(ResManager.loadKDString("单据正在您的批量维护中，请在批量维护界面修改，是否查看单据？", "BatchMaintainHelper_4", "bd-mpdm-business"));
        return true;
    }

    /** Refreshes the entry and focuses (and selects) its row. */
    public static void updateViewAndReFocus(IFormView view, String entryKey, int row) {
        view.updateView(entryKey);
        ((EntryGrid) view.getControl(entryKey)).selectRows(new int[] {row}, row);
    }

    public static Map<String, Object> loadDesignerMetadata(String formId, String localeId, boolean isRuntime) {
        return MetadataDao.loadDesignerMetadata(formId, localeId);
    }
}
