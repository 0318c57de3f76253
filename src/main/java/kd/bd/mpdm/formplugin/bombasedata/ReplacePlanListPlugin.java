/*
 * A list and bill plugin for replacement plans that runs three toolbar operations: it opens the
 * replacement parameter form, opens the log list, and runs batch add or update of replacements on
 * manufacturing BOM entries. For a batch run, beforeDoOperation checks that exactly one usable
 * plan is selected. It collects the matching BOM entry ids grouped by key, stores that grouping as
 * JSON in the page cache, and opens a BOM entry picker filtered to those ids. closedCallBack reads
 * back the picked entries, validates them, and locks the plan with a mutex. It then maps the picks
 * onto the cached groups, writes a log record, and starts an asynchronous runner. A second pooled
 * task polls the log status and releases the lock held in LOCKID.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * One plugin instance serves one view, so the LOCKID field and the page-cache entry link the
 * operation that opens the picker to the callback that receives its result.
 */
public class ReplacePlanListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ReplacePlanListPlugin.class);

    //参数设置
    public static final String OPERATION_REPCONFIG = "repconfig";
    //按方案生成替代关系
    public static final String OPERATION_ADDBOMDATE = "addbomdata";
    //按方案调整PPBOM
    public static final String OPERATION_UPDATEBOMDATA = "updatebomdata";
    //批量替代日志
    public static final String OPERATION_REPLACEUPDATELOG = "replaceupdatelog";
    //只读列表控件
    private static final String BILLLISTAP = "billlistap";

    //互斥锁的实体标识
    private static final String LOCKENTITYNAME = "mpdm_replaceplan";

    /**
     * Holds the locked plan id as a string; addDataMutex sets it, and release reads it, including
     * from the pooled thread started in showLogForm.
     */
    private String LOCKID = null;


    /**
     * Installs a list data provider whose isOnlyPK4SelectedAllRows hook returns true; this plugin
     * reads only primary keys from the selection anyway, through
     * getSelectedRows().getPrimaryKeyValues().
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

    /**
     * Dispatches on the operate key. Only the batch add and update branch can cancel the
     * operation; the other two branches just open another form and let the operation proceed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        if (OPERATION_REPCONFIG.equals(operateKey)) {
            // Opens the parameter form on one fixed record id in edit status.
            showConfigSetForm(1742916443785135104L);
        } else
            if (OPERATION_ADDBOMDATE.equals(operateKey) || OPERATION_UPDATEBOMDATA.equals(operateKey)) {
                //选择替代方案
                //弹框出 pdm_mftbomlist_f7
                boolean isListPage = isListPage();
                // On a list page the org id comes from the page-cache key "createOrg"; on the bill
                // page it comes from useorg, or from createorg when useorg is empty.
                Long bizOrgId = getBizOrgId(isListPage);      //考虑单据页面和列表页面的情况。
                Object[] pkIds = getSelectIdList(isListPage); //考虑选择的数量。
                // Cancels unless the selection holds exactly one non-zero id; the {0L} value from
                // getSelectIdList counts as nothing selected.
                if (!checkSelectDataSize(pkIds)) { e.setCancel(true); return; }
                Long pkId = (Long)pkIds[0];
                // Checks the plan before any BOM search: it must be enabled ("1") and audited
                // ("C"), both entry tables must be filled and flagged, and every involved material
                // must be usable.
                if (!checkReplacePlanData(pkId)) { e.setCancel(true); return; }
                // Besides returning the flattened ids, this call writes the grouped map to the
                // page cache under "bomEntryIdMaps". getMapBySelectIdSet reads that map when the
                // picker closes, so this call must happen before showForm.
                Set<Long> bomEntryIdSet = getPPBomDataEntryIdSet(pkId,
                    OPERATION_ADDBOMDATE.equals(operateKey),
                    bizOrgId);
                // No matching BOM entry in this org: the tip names the plan number and the org
                // name, and the operation is cancelled.
                if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
                    DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(
                        pkId, "mpdm_replaceplan",
                        "id,number");
                    String orgName = getOrgName(bizOrgId);
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("替代方案“%1$s”未在业务组织“%2$s”下找到匹配的BOM数据。",
                            "ReplacePlanListPlugin_11",
                            "bd-mpdm-formplugin",
                            new Object[0]),
                        replacePlan.getString("number"), orgName));
                    e.setCancel(true);
                    return;
                }

                ListShowParameter listShowParameter = ShowFormHelper
                    .createShowListForm("pdm_mftbomlist_f7", true);
                // The operate key becomes the callback action id, which is how closedCallBack
                // tells a batch add from a batch update.
                listShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
                //设置过滤条件 BOMentry.id in(bomEntryIdSet)
                filters.add(new QFilter("entry.id", "in", bomEntryIdSet));
                //设置返回选择的数据的单据体标识
                listShowParameter.setSelectedEntity("entry");
                //设置不合并行
                listShowParameter.setCustomParam("ismergerows", false);
                // The caption follows the operation; any other key gets an empty caption.
                listShowParameter.setCaption(getBomF7Caption(operateKey));
                //显示BOM选择列表
                this.getView().showForm(listShowParameter);
            } else {
                // The log list opens in a new main tab, filtered either by the selected plans or
                // by the current org.
                if (OPERATION_REPLACEUPDATELOG.equals(operateKey)) {
                    Object[] pkIds = getSelectIdList(this.isListPage());
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setBillFormId("mpdm_replaceplan_log");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //设置过滤条件
                    ListFilterParameter listFilter = new ListFilterParameter();
                    QFilter qFilter = null;
                    // If no row is selected, getSelectIdList returns {0L}, so the filter falls
                    // back to the org. Example: nothing selected on a list page gives {0L}, and
                    // the filter becomes org = the createOrg value.
                    if (pkIds != null && pkIds.length > 0 && pkIds[0] != null
                        && !pkIds[0].equals(0L)) {
                        qFilter = new QFilter("entryentity.replaceplan", "in", pkIds);
                    } else {
                        Long bizOrgId = getBizOrgId(this.isListPage());      //考虑单据页面和列表页面的情况。
                        qFilter = new QFilter("org", "=", bizOrgId);
                    }
                    listFilter.setFilter(qFilter);
                    // Newest log records come first; within one record, lines are ordered by plan
                    // and then by entry seq.
                    listFilter.setOrderBy("createtime desc , entryentity.replaceplan,entryentity.seq");

                    listShowParameter.setListFilterParameter(listFilter);
                    this.getView().showForm(listShowParameter);
                }
            }

    }


    /**
     * 获取当前组织
     */
    private Long getBizOrgId(boolean isListPage) {
        // The page-cache value must hold a number; a missing key makes Long.parseLong throw
        // NumberFormatException.
        if (isListPage) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            String createOrg = pageCache.get("createOrg");
            return Long.parseLong(createOrg);
        }
        //获取对应的 组织
        DynamicObject useOrg = (DynamicObject)this.getModel().getValue("useorg");
        // The bill page prefers the usage org and falls back to the creating org.
        if (useOrg != null) {
            return useOrg.getLong("id");
        }
        useOrg = (DynamicObject)this.getModel().getValue("createorg");
        return useOrg.getLong("id");
    }


    /**
     * Maps the two batch operate keys to their localized captions.
     */
    private String getBomF7Caption(String operateKey) {
        if (OPERATION_ADDBOMDATE.equals(operateKey)) {
            return ResManager.loadKDString("批量新增替代", "ReplacePlanListPlugin_18", "bd-mpdm-formplugin", new Object[0]);
        }
        if (OPERATION_UPDATEBOMDATA.equals(operateKey)) {
            return ResManager.loadKDString("批量更新替代", "ReplacePlanListPlugin_19", "bd-mpdm-formplugin", new Object[0]);
        }
        return "";
    }


    /**
     * 接收 弹框数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles the picker result. It proceeds only for a batch action id that returns at least
        // one selected row.
        super.closedCallBack(event);
        if (event == null) {
            return;
        }
        String actID = event.getActionId();
        Object returnDataObj = event.getReturnData();
        ListSelectedRowCollection returnLSRC = returnDataObj instanceof ListSelectedRowCollection
            ? (ListSelectedRowCollection)returnDataObj : null;
        // Anything other than a non-empty ListSelectedRowCollection counts as size 0, and the
        // batch branch below is then skipped.
        int returnLSRCSize =
            (returnLSRC == null || returnLSRC.isEmpty()) ? 0 : returnLSRC.size();
        if (StringUtils.isEmpty(actID) || returnDataObj == null) {
            return;
        }
        // Action ids are compared without regard to case, matching the keys passed to the
        // CloseCallBack.
        if (("addbomdata".equalsIgnoreCase(actID) || "updatebomdata".equalsIgnoreCase(actID))
            && returnLSRCSize > 0) {
            Set<Long> bomEntryIdSelectSet = new HashSet<>(16);
            //获取所有的 bom分录ID
            for (int index = 0; index < returnLSRCSize; ++index) {
                ListSelectedRow returnLSR = returnLSRC.get(index);
                if (returnLSR != null) {
                    Object returnPKObj = returnLSR.getEntryPrimaryKeyValue();
                    // A row without an entry primary key aborts the whole callback with a hint to
                    // switch the picker to show all rows and retry; rows picked before it are
                    // discarded.
                    if (returnPKObj == null) {
                        String msg = ResManager.loadKDString("请在弹出的BOM选择F7界面，点击表格右上角的工具栏中的“显示全部”，再重试。",
                            "ReplacePlanListPlugin_27",
                            "bd-mpdm-formplugin",
                            new Object[0]);
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    Long returnPK = (returnPKObj == null) ? -1L :
                        Long.parseLong(returnPKObj.toString());
                    // Only positive entry ids are collected; the set also removes duplicates.
                    if (returnPK > 0) {
                        bomEntryIdSelectSet.add(returnPK);
                    }
                }
            }

            // All entry problems are reported together; on any error nothing is locked or run.
            if (!this.validBomData(bomEntryIdSelectSet, actID)) {
                return;
            }

            // Reads the plan id from the current selection again, so the same single row must
            // still be selected when the picker closes.
            Object[] pkIds = getSelectIdList(this.isListPage());
            Long pkId = (Long)pkIds[0];
            Long orgId = getBizOrgId(this.isListPage());
            // If another run already holds the lock on this plan, the user gets an error and
            // nothing is executed.
            if (!addDataMutex(pkId)) {
                return;
            }
            try {
                // On success the lock stays held and is released later by doRelease once the log
                // stops running. On a false result it is released here at once. On an exception it
                // is released, logged and rethrown.
                boolean execResult = this.execUpdataOp(bomEntryIdSelectSet, pkId, orgId, actID);
                if (!execResult) {
                    release();
                }
            } catch (Exception exception) {
                logger.error(exception);
                release();
                throw exception;
            }
        }

    }

    /**
     * 对替代方案加互斥锁，已被占用时提示并返回 false
     */
    private boolean addDataMutex(Long pkId) {
        // LOCKID is assigned before the request, so it holds this plan id even when the lock is
        // refused.
        StringBuilder errMsg = new StringBuilder();
        LOCKID = String.valueOf(pkId);
        // Takes the mutex on entity mpdm_replaceplan, keyed by the plan id, under the operation
        // key "releasemutex", which release uses again.
        if (!MutexHelper.require(LOCKENTITYNAME, LOCKID, "releasemutex", true, errMsg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该替代方案存在正在执行的数据，请稍候再执行。",
                "ReplacePlanListPlugin_28",
                "bd-mpdm-formplugin",
                new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 循环执行更新 PPbom
     */
    private boolean execUpdataOp(Set<Long> bomEntryIdSelectSet, Long replacePlanId, Long orgId, String opKey) {
        // Returns true only after a log record exists and the runner is queued; each false path
        // shows its own tip, except an empty group map, whose tip getMapBySelectIdSet already
        // showed.
        if (bomEntryIdSelectSet == null || bomEntryIdSelectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择任何BOM分录数据。",
                "ReplacePlanListPlugin_12",
                "bd-mpdm-formplugin",
                new Object[0]));
            return false;
        }
        //bomEntryIdSet -按 匹配的 replaceplan
        Map<String, Set<Long>> bomentryIdMap = getMapBySelectIdSet(bomEntryIdSelectSet, opKey);
        if (bomentryIdMap == null || bomentryIdMap.isEmpty()) {
            return false;
        }
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        // Writes one log record for this plan, its groups, org and operation; a null or 0 id means
        // no log was created.
        Long logId = impl.insertExecLogByOne(replacePlanId, bomentryIdMap, orgId, opKey);
        if (logId == null || logId.equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("未生成运算日志信息。",
                "ReplacePlanListPlugin_13",
                "bd-mpdm-formplugin",
                new Object[0]));
            return false;
        }

        //发异步进程去处理。
        ThreadPools.executeOnceIncludeRequestContext("MMC-ReplacePlanUpdateBom-logId-".concat(String.valueOf((long)logId)),
            new ReplacePlanUpdateBomRunner(RequestContext.get(), logId));
        //通知页面 前台界面。
        showLogForm((long)logId);
        // True here means the work is queued, not finished; the lock is released by the polling
        // task started in showLogForm.
        return true;
    }

    /**
     * 查询表单日志
     */
    private void showLogForm(Long id) {
        // Opens the new log record read-only in a main tab, with its id also passed as custom
        // param "id".
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("mpdm_replaceplan_log");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("id", id);
        this.getView().showForm(formShowParameter);

        // Starts a second pooled task that waits for the log to finish and then frees the plan
        // lock.
        ThreadPools.executeOnce("MMC-ReplacePlanUpdateBom",
            () -> doRelease(id)
        );

    }

    /**
     * Polls the log status every 3000 ms while it is "B". It stops when the status changes,
     * including "" for a missing log, or once the counter passes 10000. That is 10001 sleeps,
     * about 30003 seconds or roughly 8.3 hours. An interrupt throws a RuntimeException before
     * release is reached.
     */
    private void doRelease(Long id) {
        String status = getCalcStatus(id);
        int i = 0;
        while ("B".equals(status)) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
            status = getCalcStatus(id);
            if(i > 10000){
                break;
            }
        }
        release();
    }

    /**
     * Releases the mutex for LOCKENTITYNAME and the current LOCKID, using the same operation key
     * "releasemutex" as addDataMutex.
     */
    private void release() {
        MutexHelper.release(ReplacePlanListPlugin.LOCKENTITYNAME, "releasemutex",
            String.valueOf(LOCKID));
    }


    /**
     * Returns the runstatus of the given log record, or "" when no record is found.
     */
    private String getCalcStatus(Long id) {
        String status = "";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_replaceplan_log",
            "runstatus",
            new QFilter[] {new QFilter("id", "=", id)});
        if (dynamicObject != null) {
            status = dynamicObject.getString("runstatus");
        }
        return status;
    }

    /**
     * 根据 选择的ID 获取其对应每组 replaceplanknumber的 id;
     */
    private Map<String, Set<Long>> getMapBySelectIdSet(Set<Long> bomEntryIdSelectSet,
                                                       String opKey) {
        // An empty cache means the picker was not opened by this view's operation, or the cache
        // entry was lost; the user is asked to repeat the operation.
        Map<String, Set<Long>> cacheBomEntryIdMap = getCacheBomEntryData();
        if (cacheBomEntryIdMap.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("获取匹配的BOM分录缓存信息失败，请重新操作。",
                    "ReplacePlanListPlugin_14",
                    "bd-mpdm-formplugin",
                    new Object[0]));
            return Collections.emptyMap();
        }
        Map<String, Set<Long>> selectMap = new HashMap(16);
        // Each picked id is matched to the first cached group that contains it; one unmatched id
        // rejects the whole selection.
        for (Long bomentryId : bomEntryIdSelectSet) {
            boolean isFind = false;
            for (Map.Entry<String, Set<Long>> groups : cacheBomEntryIdMap.entrySet()) {
                String replaceGroupNo = groups.getKey();
                Object bomEntryIdsObject = groups.getValue();
                if (bomEntryIdsObject == null) {
                    continue;
                }
                Set<Long> bomEntryIdSet = new HashSet<>(16);
                // After the JSON round trip a group's ids can arrive as an ArrayList, so they are
                // copied into a HashSet before the contains check.
                if (bomEntryIdsObject instanceof ArrayList) {
                    bomEntryIdSet = new HashSet<>((List<Long>) bomEntryIdsObject);
                } else {
                    bomEntryIdSet = groups.getValue();
                }

                if (bomEntryIdSet.contains(bomentryId)) {
                    isFind = true;
                    // A group is added once, with all of its cached entry ids, not only the picked
                    // ones.
                    if (!selectMap.containsKey(replaceGroupNo)) {
                        //对于新增 替代的，需要对比 list 是否都存在。
                        if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey)) {
                            //判断 交集数量
                            Set<Long> unionBomEntryIdSet = this.getUnionSet(bomEntryIdSet,
                                bomEntryIdSelectSet);
                            // In add mode a group must be picked completely. Example: group G =
                            // {11, 12} with picks {11} gives the intersection {11}, size 1 ≠ 2, so
                            // it is rejected. Picks {11, 12} pass, and G maps to {11, 12}.
                            if (unionBomEntryIdSet.size() != bomEntryIdSet.size()) {
                                this.getView().showTipNotification(ResManager.loadKDString(
                                    "您所选择的数据无法与替代方案的主物料进行匹配（新增替代模式下，BOM分录所选择的组件与替代方案的主物料必须完全一致）。",
                                    "ReplacePlanListPlugin_20", "bd-mpdm-formplugin",
                                    new Object[0]));
                                return Collections.emptyMap();
                            }
                        }
                        selectMap.put(replaceGroupNo, bomEntryIdSet);
                    }
                    // Stops at the first group containing this id, so an id in several groups
                    // counts only toward the first one iterated.
                    break;
                }
            }
            // Names the unmatched entry id and returns an empty map, which makes execUpdataOp
            // return false.
            if (!isFind) {
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString(
                        "BOM分录ID“%1$s”未找到匹配的数据，请重新操作。",
                        "ReplacePlanListPlugin_15",
                        "bd-mpdm-formplugin",
                        new Object[0]),
                        bomentryId));
                return Collections.emptyMap();
            }
        }
        return selectMap;
    }


    /**
     * 获取两个Set的 交集。
     */
    private Set<Long> getUnionSet(Set<Long> setA, Set<Long> setB) {
        HashSet<Long> resSet = new HashSet<>(16);
        resSet.addAll(setA);
        resSet.retainAll(setB);
        return resSet;
    }


    /**
     * 查询PPBOM数据 相关联的 分录数据。
     */
    private Set<Long> getPPBomDataEntryIdSet(Long replacePlanId, boolean isAdd, Long bizOrgId) {
        // Gets the affected BOM entry ids for the org and plan, grouped by key; isAdd chooses the
        // add or the update rules.
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        Map<String, Set<Long>> maps = impl.getEffectBomEntryIdSet(bizOrgId, replacePlanId, isAdd);
        if (maps == null || maps.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Long> allBomEntryIdSet = new HashSet<>(64);
        // The grouped form is cached for closedCallBack; only the flattened union goes into the
        // picker filter. Example: {"A":[1,2],"B":[3]} yields {1,2,3}.
        setCacheBomEntryData(maps);
        for (Map.Entry<String, Set<Long>> groups : maps.entrySet()) {
            Set<Long> bomEntryIdSet = groups.getValue();
            if (bomEntryIdSet != null && !bomEntryIdSet.isEmpty()) {
                allBomEntryIdSet.addAll(bomEntryIdSet);
            }
        }
        return allBomEntryIdSet;
    }


    private void setCacheBomEntryData(Map<String, Set<Long>> maps) {
        // Written with fastjson and read back with SerializationUtils, so numeric ids and
        // collection types can change on the way back; getMapBySelectIdSet handles the list case.
        String cacheJsonString = JSON.toJSONString(maps);
        this.getPageCache().put("bomEntryIdMaps", cacheJsonString);
    }


    private Map<String, Set<Long>> getCacheBomEntryData() {
        String cacheJsonString = this.getPageCache().get("bomEntryIdMaps");
        // A missing or empty cache value gives an empty map, which callers treat as a lost cache.
        if (StringUtils.isEmpty(cacheJsonString)) {
            return Collections.emptyMap();
        }
        Map<String, Set<Long>> res = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        return res;
    }

    /**
     * Builds the plan field list, including entry fields in entry.field form, such as
     * "mainmaterentry.material" and "repmaterentry.isrep".
     */
    private String getReplacePlanSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("number");
        sb.append(",").append("enable");
        sb.append(",").append("status");
        sb.append(",").append("createorg");
        sb.append(",").append("mainmaterentry").append(".").append("material");
        sb.append(",").append("mainmaterentry").append(".").append("isreplace");
        sb.append(",").append("repmaterentry").append(".").append("repmaterial");
        sb.append(",").append("repmaterentry").append(".").append("repauxpty");
        sb.append(",").append("repmaterentry").append(".").append("isrep");
        return sb.toString();
    }

    /**
     * 校验替代方案的数据
     */
    private boolean checkReplacePlanData(Long id) {
        // Checks run in order and stop at the first failure, each showing a tip with the plan
        // number.
        DynamicObject replacePlan = BusinessDataServiceHelper.loadSingleFromCache(
            id, "mpdm_replaceplan",
            getReplacePlanSelectProperties());
        if (!"1".equals(replacePlan.getString("enable"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”不可用。",
                "ReplacePlanListPlugin_03",
                "bd-mpdm-formplugin",
                new Object[0]), replacePlan.getString("number")));
            return false;
        }
        if (!"C".equals(replacePlan.getString("status"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”未通过审核，无法使用。",
                "ReplacePlanListPlugin_04",
                "bd-mpdm-formplugin",
                new Object[0]), replacePlan.getString("number")));
            return false;
        }
        DynamicObjectCollection coll1 = replacePlan.getDynamicObjectCollection("mainmaterentry");
        if (coll1 == null || coll1.isEmpty()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”未设置主物料分录数据。",
                "ReplacePlanListPlugin_05",
                "bd-mpdm-formplugin",
                new Object[0]), replacePlan.getString("number")));
            return false;
        } else {
            DynamicObjectCollection coll2 = replacePlan.getDynamicObjectCollection("repmaterentry");
            if (coll2 == null || coll2.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”未设置替代物料分录数据。",
                    "ReplacePlanListPlugin_06",
                    "bd-mpdm-formplugin",
                    new Object[0]), replacePlan.getString("number")));
                return false;
            } else {
                boolean hasReplace = false;
                Set<Object> materialMftIdSet = new HashSet<>(16);
                for (int i = 0; i < coll1.size(); ++i) {
                    // At least one main-material row must have isreplace set; every row's material
                    // id is collected for the material check.
                    if (coll1.get(i).getBoolean("isreplace")) {
                        hasReplace = true;
                    }
                    materialMftIdSet.add(
                        coll1.get(i).getDynamicObject("material")
                            .getPkValue());
                }
                if (!hasReplace) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("替代方案“%1$s”的主物料分录中未勾选“替代主料”。", "ReplacePlanListPlugin_07",
                            "bd-mpdm-formplugin", new Object[0]), replacePlan.getString("number")));
                    return false;
                }

                hasReplace = false;
                for (int i = 0; i < coll2.size(); ++i) {
                    // The same rule applies to the replacement rows with isrep; their material ids
                    // join the same set.
                    if (coll2.get(i).getBoolean("isrep")) {
                        hasReplace = true;
                    }
                    materialMftIdSet
                        .add(coll2.get(i).getDynamicObject("repmaterial")
                            .getPkValue());
                }
                if (!hasReplace) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("替代方案“%1$s”的替代物料分录中未勾选“替代主料”。", "ReplacePlanListPlugin_08",
                            "bd-mpdm-formplugin", new Object[0]), replacePlan.getString("number")));
                    return false;
                }
                // Main and replacement materials are checked together in a single query.
                if (!materialMftIdSet.isEmpty()) {
                    //校验物料相关
                    if (!this.checkMaterialValidData(materialMftIdSet, replacePlan)) {
                        return false;
                    }
                }

            }
            return true;
        }
    }


    /**
     * Each manufacturing material record returned must be audited ("C") and enabled ("1"), and so
     * must its master material. The first failing one produces a tip with the master number. Ids
     * the helper does not return are not checked.
     */
    private boolean checkMaterialValidData(Set<Object> materialMftIdSet, DynamicObject replacePlan) {
        String sp = "id,status,enable,masterid.number,masterid.status,masterid.enable";
        Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataBySelectProperties(
            materialMftIdSet, sp);
        for (Map.Entry<Object, DynamicObject> mfts : mftMap.entrySet()) {
            DynamicObject mft = mfts.getValue();
            DynamicObject material = mft.getDynamicObject("masterid");
            if (!"C".equals(mft.getString("status")) || !"1".equals(mft.getString("enable"))) {
                this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("替代方案“%1$s”的物料“%2$s”对应的物料生产信息不可用或未审核。", "ReplacePlanListPlugin_09",
                        "bd-mpdm-formplugin", new Object[0]), replacePlan.getString("number"),
                    material.get("number")));
                return false;
            }
            if (!"C".equals(material.getString("status")) ||
                !"1".equals(material.getString("enable"))) {
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("替代方案“%1$s”中的物料“%2$s”不可用或未审核。",
                        "ReplacePlanListPlugin_10",
                        "bd-mpdm-formplugin",
                        new Object[0]), replacePlan.getString("number"),
                        material.get("number")));
                return false;
            }
        }
        return true;

    }

    /**
     * 校验 列表选择的分录个数
     */
    private boolean checkSelectDataSize(Object[] pkIds) {
        // Example: {0L} or null gives the "select one row" tip; {5L, 6L} gives the "only one row"
        // tip; {5L} returns true.
        if (pkIds != null && pkIds.length >= 1 && pkIds[0] != null &&
            !pkIds[0].equals(0L)) {
            if (pkIds != null && pkIds.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅可选择一行组件替代关系数据。",
                    "ReplacePlanListPlugin_02",
                    "bd-mpdm-formplugin",
                    new Object[0]));
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行组件替代关系数据。",
                "ReplacePlanListPlugin_01",
                "bd-mpdm-formplugin",
                new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 获取选择的PKID 的List
     */
    private Object[] getSelectIdList(boolean isListPage) {
        // A list page returns the selected primary keys, or {0L} when nothing is selected; a bill
        // page returns the current record's id.
        if (isListPage) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (selects == null || selects.isEmpty()) {
                return new Object[] {0L};
            }
            return selects.getPrimaryKeyValues();
        }
        Long id = (Long)this.getModel().getDataEntity().getPkValue();
        return new Object[]{id};
    }

    /**
     * 显示物料替代关系参数设置列表
     */
    private void showConfigSetForm(Object pkId) {
        // Opens the parameter record as a modal of 1080 by 400 px in edit status, with custom
        // param "view" set to TRUE.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("mpdm_bomrepconfig");
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setCustomParam("view", Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("替代参数设置", "ReplacePlanListPlugin_29",
            "bd-mpdm-formplugin",
            new Object[0]));
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1080px");
        css.setHeight("400px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 是否为 列表界面
     */
    private boolean isListPage() {
        // The bill form's model is built on mpdm_replaceplan; any other entity type is taken to be
        // the list page.
        return !LOCKENTITYNAME.equals(this.getModel().getDataEntityType().getName());
    }

    /**
     * Loads only the org name, for the no-match tip.
     */
    private String getOrgName(Long bizOrgId) {
        DynamicObject org = BusinessDataServiceHelper
            .loadSingleFromCache(bizOrgId, "bos_org", "name");
        return org.getString("name");
    }

    /**
     * Maps material id to material number for the validation messages; ids not found are absent
     * from the map, and the message shows null.
     */
    private Map<Long, String> getMaterialNumberMap(Set<Long> materialIdSet) {
        DynamicObjectCollection coll = QueryServiceHelper
            .query("bd_material", "id,number", new QFilter[] {new QFilter("id", "in", materialIdSet)});
        Map<Long, String> materialMap = new HashMap<>(16);
        for (DynamicObject bom : coll) {
            materialMap.put(bom.getLong("id"), bom.getString("number"));
        }
        return materialMap;
    }


    /**
     * 校验bom分录数据
     */
    private boolean validBomData(Set<Long> bomentryIdSet, String opKey) {

        // Checks every picked entry and collects all messages, so the user sees every problem at
        // once instead of only the first.
        Set<Long> bomIdSet = new HashSet<>(16);
        Set<Long> materialIdSet = new HashSet<>(16);

        Map<Long, DynamicObject> bomentryMap = new HashMap<>(16);
        //查询 BOM分录的相关信息
        DynamicObjectCollection coll =
            ReplaceUpdateBomUtils.queryBomEntryById(bomentryIdSet);
        for (DynamicObject bomentry : coll) {
            Long bomentryId = bomentry.getLong("entryid");
            Long bomId = bomentry.getLong("bomid");
            bomIdSet.add(bomId);
            bomentryMap.put(bomentryId, bomentry);
            //获取 收集的物料分录
            Long materialId = bomentry.getLong("entrymaterialid");
            materialIdSet.add(materialId);
        }

        Map<Long, String> bomNumberMap = new HashMap<>(16);
        StringBuilder errorSb = new StringBuilder();
        //查询BOM单
        Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache(
            "pdm_mftbom",
            "number,enable,id",
            new QFilter[] {new QFilter("id", "in", bomIdSet)});
        // Each disabled BOM adds one line; its entries are still checked below.
        for (Map.Entry<Object, DynamicObject> boms : bomMap
            .entrySet()) {
            DynamicObject bom = boms.getValue();
            bomNumberMap.put(bom.getLong("id"), bom.getString("number"));
            if (!"1".equals(bom.getString("enable"))) {
                errorSb.append(String.format(
                    ResManager.loadKDString("BOM“%1$s”不可用，无法进行替代操作。%2$s",
                        "ReplacePlanListPlugin_21", "bd-mpdm-formplugin",
                        new Object[0]),
                    bom.getString("number"), "\r\n"));
            }
        }

        // One current date is used for all expiry comparisons in this pass.
        Date currentDate = new Date();
        Map<Long, String> materialMap = getMaterialNumberMap(materialIdSet);

        // Per entry, only the first matching case reports: a missing entry, then a jump-level
        // component, then an add on an expired entry, then the plan rules.
        for (Long bomentryId : bomentryIdSet) {
            DynamicObject bomentry = bomentryMap.get(bomentryId);
            if (bomentry == null) {
                errorSb.append(
                    String.format(ResManager.loadKDString("BOM分录ID“%1$s”已不存在于系统，可能已被删除。请退出重试。%2$s",
                            "ReplacePlanListPlugin_22",
                            "bd-mpdm-formplugin",
                            new Object[0]),
                        bomentryId, "\r\n"));
            } else {
                String bomNumber = bomNumberMap.get(bomentry.getLong("bomid"));
                int seq = bomentry.getInt("entryseq");
                Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
                boolean isJumpLevel = bomentry.getBoolean("entryisjumplevel");
                Long replacePlanId = bomentry.getLong("entryreplaceplan");
                Long materialId = bomentry.getLong("entrymaterialid");
                String materialNumber = materialMap.get(materialId);
                if (isJumpLevel) {
                    errorSb.append(String.format(
                        ResManager.loadKDString("BOM“%1$s”的第“%2$s”行分录组件“%3$s”为跳层件，不允许替代操作。%4$s",
                            "ReplacePlanListPlugin_23", "bd-mpdm-formplugin",
                            new Object[0]),
                        bomNumber, seq, materialNumber, "\r\n"));
                } else {
                    if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey) &&
                        entryinvaliddate.compareTo(currentDate) < 0) {
                        errorSb.append(String.format(
                            ResManager.loadKDString(
                                "BOM“%1$s”的第“%2$s”行分录组件“%3$s”失效日期小于当前时间，无法批量新增替代。%4$s",
                                "ReplacePlanListPlugin_24", "bd-mpdm-formplugin",
                                new Object[0]),
                            bomNumber, seq, materialNumber, "\r\n"));
                    } else {
                        // Plan rule example: update with plan id 0 is an error; add with a
                        // non-zero plan id is an error; add with 0 and update with non-zero both
                        // pass.
                        if (replacePlanId == null || replacePlanId.equals(0L)) {
                            if (OPERATION_UPDATEBOMDATA.equalsIgnoreCase(opKey)) {
                                errorSb.append(String.format(
                                    ResManager.loadKDString("BOM“%1$s”的第“%2$s”行分录组件“%3$s”没有可替代方案，无法进行批量更新替代操作。%4$s",
                                        "ReplacePlanListPlugin_25", "bd-mpdm-formplugin",
                                        new Object[0]),
                                    bomNumber, seq, materialNumber, "\r\n"));
                            }
                        } else if (OPERATION_ADDBOMDATE.equalsIgnoreCase(opKey)) {
                            errorSb.append(String.format(
                                ResManager.loadKDString("BOM“%1$s”的第“%2$s”行分录组件“%3$s”已存在替代方案，不允许批量新增替代。%4$s",
                                    "ReplacePlanListPlugin_26", "bd-mpdm-formplugin",
                                    new Object[0]),
                                bomNumber, seq, materialNumber, "\r\n"));
                        }
                    }
                }
            }
        }
        // Every appended message ends with "\r\n", so any error makes the length exceed 1 and
        // shows all lines in one tip.
        if (errorSb.length() > 1) {
            this.getView().showTipNotification(errorSb.toString());
            return false;
        }
        return true;
    }
}
