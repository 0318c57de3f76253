/*
 * Runs a batch edit of plan records inside a progress dialog. Once the progress bar starts, the
 * first progress tick reads the record ids, the target field and the new value from the form's
 * parameters, splits the ids into batches of at most 200 and hands each batch to a thread pool.
 * Each batch loads its records, applies field-specific rules that zero or clear dependent fields
 * or reject the change, sets any extra fields and saves. For material attribute changes it may
 * also call a sync service. Pool threads and progress ticks share state only through the page
 * cache: counters, joined bill numbers and error texts, and a task marker. Each tick turns the
 * counters into a percentage, and when processed equals total it shows the errors or a success
 * notice.
 */
package kd.bd.mpdm.formplugin.materialplan;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.constant.StatusEnum;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 批量修改
 */
public class MaterialPlanBatchUpdPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(MaterialPlanBatchUpdPlugin.class);

    /**
     * Key of the progress bar control; registerListener attaches this plugin to it, and
     * afterBindData and onProgress start and stop it by the same literal.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String BATCHUPDFIELD = "batchupdfield";
    /**
     * One formatter per thread, because a SimpleDateFormat keeps mutable parse state; dealNewValue
     * uses it to read the incoming value of a date-time field.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    // 每次批量修改计划信息个数
    private final int count = 200;

    // 当前已处理记录数
    private static final String BATCHUPD_COUNT = "batchupdcount";
    // 批量修改总数量
    private static final String BATCHUPD_SUM = "batchupdnumber";
    //处理成功的记录个数
    private static final String BATCHUPD_SUCCESS_COUNT = "batchupdsuccesscount";
    //处理成功的单据编码
    private static final String BATCHUPD_SUCCESS_BIllNO = "batchupdsuccessbillno";
    // 处理失败的记录个数
    private static final String BATCHUPD_FAILD_COUNT = "batchupdfaildcount";

    /**
     * Custom parameter that carries the id of the batch edit definition, loaded from
     * MPDM_BATCH_EDIT in onProgress.
     */
    private static final String BATCHOPERA= "batchopera";
    private static final String NEWVALUE = "newvalue";

    private static final String ENTITYNUMBER = "entitynumber";
    private static final String MPDM_BATCH_EDIT = "mpdm_batch_edit";
    /**
     * Metadata whose property named by the definition's mapping decides how dealNewValue converts
     * the new value.
     */
    private static final String MPDM_BATCHUPDFIELD = "mpdm_batchupdfield";

    private static final String UPDATEEXTFIELD = "updateextfield";

    /**
     * Put on the save option as a variable whose value is its own name, next to the batchUpdate
     * variable.
     */
    private static final String PLAN_ISLOG = "plan_islog";


    /**
     * Builds the running label text from the processed count and the total, for example 150 and
     * 450.
     */
    private String getTip() {
        String tip = String.format(ResManager.loadKDString("正在批量修改%1$d/%2$d条", "MaterialPlanBatchUpdPlugin_0", "bd-mpdm-formplugin", new Object[0]),getDropCount(), getDropSum());
        return tip;
    }

    /**
     * Percentage of processed records, truncated by integer division: 150 of 450 gives 33. A total
     * of 0 returns 0 instead of dividing, and onProgress treats 0 as the not-yet-started state.
     */
    private int getProgress() {
        // 当前百分进度
        int count = StringUtils.isBlank(Integer.valueOf(getDropCount())) ? 0 : getDropCount();
        int sum = StringUtils.isBlank(Integer.valueOf(getDropSum())) ? 0 : getDropSum();
        if (sum == 0) {
            return 0;
        }
        return (count * 100) / sum;
    }

    /**
     * "error" holds "true" once any message is recorded; "errorMsg" holds every message joined by
     * "###". onProgress and errorMsg read both by literal.
     */
    private static final String CACHEKEY_ERROR = "error";
    private static final String CACHEKEY_ERRORMSG = "errorMsg";


    /**
     * Adds to the stored processed count rather than replacing it. Pool threads share this plugin
     * instance, so the synchronized read-add-write keeps increments from two batches from
     * overwriting each other.
     */
    private synchronized void setDropCount(int batchupdcount) {
        int oldbatchupdcount = this.getDropCount();
        int oldcount = StringUtils.isBlank(Integer.valueOf(oldbatchupdcount)) ? 0 : oldbatchupdcount;
        getPageCache().put(BATCHUPD_COUNT, String.valueOf(oldcount + batchupdcount));
    }

    /**
     * An absent key reads as 0, so the first increment starts from zero.
     */
    private synchronized int getDropCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_COUNT));
    }

    /**
     * Overwrites the total; onProgress sets it once before any batch is submitted.
     */
    private void setDropSum(int batchupdsum) {
        getPageCache().put(BATCHUPD_SUM, String.valueOf(batchupdsum));
    }

    private int getDropSum() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_SUM)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_SUM));
    }

    /**
     * Adds to the success count and appends the bill number with "###" as separator. The first
     * number is stored alone, so "P1" followed by "P2" becomes "P1###P2", which errorMsg splits
     * back apart.
     */
    private synchronized void setDropSuccessCount(int batchupdsuccesscount,String batchupdSuccessBillno) {
        int oldbatchupdsuccesscount = this.getDropSuccessCount();
        int oldsuccesscount = StringUtils.isBlank(Integer.valueOf(oldbatchupdsuccesscount)) ? 0 : oldbatchupdsuccesscount;
        getPageCache().put(BATCHUPD_SUCCESS_COUNT, String.valueOf(batchupdsuccesscount + oldsuccesscount));
        //分隔符特殊符号
        String billno =this.getDropSuccessBillno();
        if(StringUtils.isBlank(billno)){
            getPageCache().put(BATCHUPD_SUCCESS_BIllNO,batchupdSuccessBillno);
        }else{
            getPageCache().put(BATCHUPD_SUCCESS_BIllNO, String.valueOf(billno+"###"+batchupdSuccessBillno));
        }

    }

    /**
     * Null until the first successful record is counted.
     */
    private String getDropSuccessBillno() {
        return getPageCache().get(BATCHUPD_SUCCESS_BIllNO);
    }

    private int getDropSuccessCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_SUCCESS_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_SUCCESS_COUNT));
    }

    /**
     * Same accumulate-under-lock pattern as the processed count, for failures.
     */
    private synchronized void setDropFaildCount(int batchupdfaildcount) {
        int oldbatchupdfaildcount = this.getDropFaildCount();
        int oldfaildcount = StringUtils.isBlank(Integer.valueOf(oldbatchupdfaildcount)) ? 0 : oldbatchupdfaildcount;
        getPageCache().put(BATCHUPD_FAILD_COUNT, String.valueOf(batchupdfaildcount + oldfaildcount));
    }

    private synchronized int getDropFaildCount() {
        return StringUtils.isBlank(getPageCache().get(BATCHUPD_FAILD_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(BATCHUPD_FAILD_COUNT));
    }

    /**
     * Sets the error flag and appends the message to any earlier ones with "###", so errorMsg can
     * list each message as its own entry.
     */
    private synchronized void setError(String errorMsg) {
        getPageCache().put(CACHEKEY_ERROR, String.valueOf(true));
        if(getPageCache().get(CACHEKEY_ERRORMSG)!=null){
            String error = getPageCache().get(CACHEKEY_ERRORMSG);
            StringBuilder sb = new StringBuilder();
            sb.append(error);
            sb.append("###");
            sb.append(errorMsg);
            getPageCache().put(CACHEKEY_ERRORMSG, sb.toString());
        }else{
            getPageCache().put(CACHEKEY_ERRORMSG, errorMsg);
        }
    }

    /**
     * Task marker read by onProgress. "-1" is set at bind, "-2" once the batches are launched, the
     * batch size is written by each execute, and "0" is set once every record is counted, which
     * stops the bar on the following tick.
     */
    private void settaskid(String taskid) {
        getPageCache().put("taskid", taskid);
    }

    private String gettaskid() {
        return getPageCache().get("taskid");
    }

    /**
     * 平均切割任务
     *
     * @param source
     * @param n
     * @param <T>
     * @return
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // Splits the list into n consecutive sublists whose sizes differ by at most one; n must be
        // positive because it is used as a divisor. The sublists are views of the source list.
        List<List<T>> result = new ArrayList<>();
        // The first remainder groups get one extra element, and offset shifts every later start
        // past those extras.
        int remainder = source.size() % n;
        int number = source.size() / n;
        int offset = 0;
        for (int i = 0; i < n; i++) {
            List<T> value = null;
            if (remainder > 0) {
                // Example with 5 items and n 2: number is 2 and remainder is 1. Group 0 covers
                // indexes 0 to 2 and raises offset to 1, then group 1 covers indexes 3 to 4.
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            // Empty groups, which arise when n exceeds the list size, are dropped, so the result
            // can hold fewer than n lists.
            if (value != null && value.size() > 0) {
                result.add(value);
            }
        }
        return result;
    }


    /**
     * Registering here makes the platform call onProgress on each tick of the progress bar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar)this.getControl(PROGRESSBARAP);
        if (progressBar != null)
            progressBar.addProgressListener(this);
    }

    /**
     * Processes one batch on a pool thread. It finds ids that no longer load, delegates the edit
     * and save to batchUpdate, then classifies every id as failed or succeeded and adds it to the
     * shared page-cache counters. Every id moves the processed count by exactly one, including on
     * an exception, so the total is eventually reached.
     */
    private void execute(List<Long> materialPlanIds, DynamicObject batchopera, Object newValue, String entitynumber, Map<String, Object> extFields) {
        String threadname = Thread.currentThread().getName();
        if (materialPlanIds != null && materialPlanIds.size() > 0) {
            // Writes the batch size into the task marker. The value is neither "-1" nor "0", so
            // onProgress neither relaunches nor stops.
            this.settaskid(String.valueOf(materialPlanIds.size()));
            try {
                // Both maps start with every id: errors holds a generic failure text per id, and
                // the bill-number map holds null until batchUpdate records the real number.
                Map<Long, String> planOrderIdBillNo = Maps.newHashMapWithExpectedSize(materialPlanIds.size());
                Map<Long, String> errors = new HashMap<Long, String>(materialPlanIds.size());
                for (Long materialPlanId : materialPlanIds) {
                    errors.put(materialPlanId, String.format(ResManager.loadKDString("计划信息批量修改失败%s", "MaterialPlanBatchUpdPlugin_1", "bd-mpdm-formplugin", new Object[0]), materialPlanId));
                    planOrderIdBillNo.put(materialPlanId, null);
                }
                // Loads only ids; any id found here has its pre-filled error removed, leaving
                // errors only for records that no longer exist.
                DynamicObject[] updates = BusinessDataServiceHelper.load(entitynumber, "id", new QFilter[]{new QFilter("id", "in", materialPlanIds)});

                for (DynamicObject update : updates) {
                    Long planorderId = update.getLong("id");
                    if (errors.containsKey(planorderId)) {
                        errors.remove(planorderId);
                    }
                }
                Map<String, Object> result = batchUpdate(materialPlanIds, entitynumber, batchopera, newValue, extFields, planOrderIdBillNo);
                Map<Long, String> errorMap = (Map<Long, String>) result.get("error");
                List<Long> successIds = (List<Long>) result.get("success");
                // Adds the missing-record errors to those from batchUpdate, so a missing id fails
                // with the generic text carrying its id.
                errorMap.putAll(errors);

                // Every id of the batch is counted here; one that could not be loaded keeps its
                // error and no bill number.
                for (Map.Entry<Long, String> entry : planOrderIdBillNo.entrySet()) {
                    Long planOrderId = entry.getKey();
                    String error = errorMap.get(planOrderId);
                    // Errors are checked before success. A record rejected by a field rule is
                    // still saved with its extra fields, but it is counted as failed.
                    if (StringUtils.isNotBlank(error)) {
                        this.setError(error);
                        this.setDropFaildCount(1);
                        this.setDropCount(1);
                    } else if (successIds.contains(planOrderId)) {
                        this.setDropCount(1);
                        this.setDropSuccessCount(1, entry.getValue());
                    } else {
                        this.setDropFaildCount(1);
                        this.setDropCount(1);
                    }

                }
            } catch (Exception ex) {
                // Any exception fails the whole batch: one message, and the batch size added to
                // both the failed and processed counters.
                int size = materialPlanIds.size();
                this.setError(String.format(ResManager.loadKDString("计划信息批量修改失败%s", "MaterialPlanBatchUpdPlugin_1", "bd-mpdm-formplugin", new Object[0]), ex.getMessage()));
                this.setDropFaildCount(size);
                this.setDropCount(size);
                logger.error(ex.getMessage(), ex);
            }
        }

        logger.info("线程" + threadname + "的结束时间为" + new Date());
    }

    /**
     * Applies the new value to every loadable record and saves them in one operation. It returns a
     * map with "error" (id to message) and "success" (saved ids), and fills planOrderIdBillNo with
     * each loaded record's number. An unknown field fails every id without loading anything.
     */
    public Map<String, Object> batchUpdate(List<Long> dataIds, String entityNumber, DynamicObject property, Object newValue, Map<String, Object> extFields, Map<Long, String> planOrderIdBillNo) {
        Map<String, Object> result = new HashMap<>();
        String dbField = property.getString("field");
        Map<Long, String> errorMap = Maps.newHashMapWithExpectedSize(100);
        result.put("error", errorMap);
        List<Long> successIds = new ArrayList<>(dataIds.size());
        result.put("success", successIds);
        Map<Long, List<DynamicObject>> orgDataMap = new HashMap<>(100);

        // 获取当前实体元数据信息
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty pro = dataEntityType.getProperty(dbField);
        // The edited field is looked up in the entity metadata; if it is absent, every id gets the
        // same error and a null bill number.
        if (pro == null) {
            // 如果是字段不存在，则直接给结果错误提示
            for (Long dataId : dataIds) {
                errorMap.put(dataId, ResManager.loadKDString("计划信息批量修改失败：选择的字段不存在。", "MaterialPlanBatchUpdPlugin_2", "bd-mpdm-formplugin", new Object[0]));
                planOrderIdBillNo.put(dataId, null);
            }
            return result;
        }
        // 物料属性为10060的将供应网络置为空，其余记录下来用于物料属性信息同步
        Set<Object> materialInfoIds = new HashSet<>();
        // Loads full records with the entity type. Each record's number goes into the caller's
        // map, and records are grouped by creating organization, which sets the order in which
        // they are edited.
        DynamicObject[] datas = BusinessDataServiceHelper.load(dataIds.toArray(new Object[0]), dataEntityType);
        for (DynamicObject data : datas) {
            DynamicObject org = data.getDynamicObject("createorg");
            Long orgId = org.getLong("id");
            // 记录id与单据编码
            planOrderIdBillNo.put(data.getLong("id"), data.getString("number"));
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(data);
        }


        // 待修改
        List<DynamicObject> updateOrders = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> orgDatas : orgDataMap.entrySet()) {
            List<DynamicObject> orderDatas = orgDatas.getValue();
            for (DynamicObject data : orderDatas) {
                Long dataId = data.getLong("id");
                String number = data.getString("number");
                String leadtimetype = "";
                String lotpolicy = "";
                String planmode = "";

                // Each case may zero or clear fields tied to the edited one, or record a rule
                // error and leave the field unchanged.
                switch (dbField) {
                    case "materialattr":
                        String materialattr = data.getString("materialattr");
                        // Records whose current attribute equals this code lose their supply
                        // network. All others are kept for the attribute sync that runs after a
                        // successful save.
                        if ("10060".equals(materialattr)) {
                            data.set("supplynetwork", null);
                        } else {
                            materialInfoIds.add(dataId);
                        }

                        data.set(dbField, newValue);
                        break;
                    case "leadtimetype":
                        // The current lead-time type picks what is reset before the new type is
                        // set: A zeros the change lead time and change batch, B zeros the fixed
                        // lead time, and any other value zeros all three.
                        leadtimetype = data.getString("leadtimetype");
                        if ("A".equals(leadtimetype)) {
                            data.set("changeleadtime", BigDecimal.ZERO);
                            data.set("changebatch", BigDecimal.ZERO);

                        } else if ("B".equals(leadtimetype)) {
                            data.set("fixedleadtime", BigDecimal.ZERO);
                        } else {
                            data.set("changeleadtime", BigDecimal.ZERO);
                            data.set("changebatch", BigDecimal.ZERO);
                            data.set("fixedleadtime", BigDecimal.ZERO);
                        }
                        data.set(dbField, newValue);
                        break;
                    case "fixedleadtime":
                        leadtimetype = data.getString("leadtimetype");
                        // Per the message text, type B is the variable lead-time type, so a fixed
                        // lead time is rejected for it.
                        if ("B".equals(leadtimetype)) {
                            errorMap.put(dataId, String.format(ResManager.loadKDString("计划信息批量修改失败：计划信息物料编码“%s”提前期类型为变动提前期，不允许修改。", "MaterialPlanBatchUpdPlugin_14", "bd-mpdm-formplugin", new Object[0]), number));
                        } else {
                            data.set(dbField, newValue);
                        }
                        break;
                    case "changeleadtime":
                    case "changebatch":
                        leadtimetype = data.getString("leadtimetype");
                        // Per the message text, type A is the fixed lead-time type, so a change
                        // lead time or change batch is rejected for it.
                        if ("A".equals(leadtimetype)) {
                            errorMap.put(dataId, String.format(ResManager.loadKDString("计划信息批量修改失败：计划信息物料编码“%s”提前期类型为固定提前期，不允许修改。", "MaterialPlanBatchUpdPlugin_15", "bd-mpdm-formplugin", new Object[0]), number));
                        } else {
                            data.set(dbField, newValue);
                        }
                        break;
                    case "lotpolicy":
                        // The current lot policy picks which lot fields are reset before the new
                        // policy is written. A and B also clear the period fields, and C resets
                        // only the batch quantity and partition base.
                        lotpolicy = data.getString("lotpolicy");
                        if ("A".equals(lotpolicy)) {
                            data.set("batchqty", BigDecimal.ZERO);
                            data.set("partitionbase", BigDecimal.ZERO);
                            data.set("dynamiccycle", BigDecimal.ZERO);
                            data.set("fixedperiod", BigDecimal.ZERO);
                            data.set("specifiedperiod", null);
                        } else if ("B".equals(lotpolicy)) {
                            data.set("batchqty", BigDecimal.ZERO);
                            data.set("partitionbase", BigDecimal.ZERO);
                            data.set("minlotsize", BigDecimal.ZERO);
                            data.set("maxlotsize", BigDecimal.ZERO);
                            data.set("dynamiccycle", BigDecimal.ZERO);
                            data.set("fixedperiod", BigDecimal.ZERO);
                            data.set("specifiedperiod", null);
                        } else if ("C".equals(lotpolicy)) {
                            data.set("batchqty", BigDecimal.ZERO);
                            data.set("partitionbase", BigDecimal.ZERO);
                        }

                        data.set(dbField, newValue);
                        break;
                    case "dynamiccycle":
                        // The dynamic cycle, fixed period and specified period exclude one
                        // another: setting one zeros or clears the other two, after checkLotpolicy
                        // allows the edit.
                        if (!this.checkLotpolicy(data, dataId, errorMap, number)) {
                            break;
                        }
                        data.set(dbField, newValue);
                        data.set("fixedperiod", BigDecimal.ZERO);
                        data.set("specifiedperiod", null);
                        break;
                    case "fixedperiod":
                        if (!this.checkLotpolicy(data, dataId, errorMap, number)) {
                            break;
                        }
                        data.set(dbField, newValue);
                        data.set("dynamiccycle", BigDecimal.ZERO);
                        data.set("specifiedperiod", null);
                        break;
                    case "specifiedperiod":
                        if (!this.checkLotpolicy(data, dataId, errorMap, number)) {
                            break;
                        }
                        data.set(dbField, newValue);
                        data.set("dynamiccycle", BigDecimal.ZERO);
                        data.set("fixedperiod", BigDecimal.ZERO);
                        break;
                    case "partitionbase":
                    case "minlotsize":
                    case "maxlotsize":
                        // Per the message text, policy B is the fixed-lot policy, under which
                        // partition base and lot sizes cannot be edited.
                        lotpolicy = data.getString("lotpolicy");
                        if ("B".equals(lotpolicy)) {
                            errorMap.put(dataId, String.format(ResManager.loadKDString("计划信息批量修改失败：计划信息物料编码“%s”批量政策为固定批量，不允许修改。", "MaterialPlanBatchUpdPlugin_17", "bd-mpdm-formplugin", new Object[0]), number));
                        } else {
                            data.set(dbField, newValue);
                        }
                        break;
                    // Any other field is set without extra rules.
                    default:
                        data.set(dbField, newValue);
                        break;
                }

                // Extra fields are applied after the main field, and also to records that a rule
                // rejected.
                for (Map.Entry<String, Object> entry : extFields.entrySet()) {
                    data.set(entry.getKey(), entry.getValue());
                    DynamicProperty extProperty = dataEntityType.getProperty(entry.getKey());
                    // For a non-null basedata value, the raw id is replaced by the referenced
                    // record loaded from cache with id, number and name, and the companion "_id"
                    // property gets the raw id.
                    if (extProperty instanceof BasedataProp && entry.getValue() != null) {
                        BasedataProp baseData = (BasedataProp) extProperty;
                        DynamicObject base = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), baseData.getBaseEntityId(), "id,number,name");
                        data.set(entry.getKey(), base);
                        data.set(entry.getKey() + "_id", entry.getValue());
                    }
                }

                // Every loaded record joins the save, whether or not a rule error was recorded for
                // it.
                updateOrders.add(data);
            }
        }


        // Lets the result handling below find a saved record by primary key, both for its status
        // and for its number in error texts.
        Map<Object, DynamicObject> updateOrderMap = new HashMap<>(updateOrders.size());
        for (DynamicObject updateOrder : updateOrders) {
            updateOrderMap.put(updateOrder.getPkValue(), updateOrder);
        }

        OperateOption option = OperateOption.create();
        OperationResult operationResult = null;
        // The save runs with the batchUpdate variable and the log variable set on its option.
        option.setVariableValue("batchUpdate", "batchUpdate");
        option.setVariableValue(PLAN_ISLOG, PLAN_ISLOG);

        try {
            // 保存修改后的数据
            operationResult = OperationServiceHelper.executeOperate("save", entityNumber, updateOrders.toArray(new DynamicObject[0]), option);
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            //保存成功的计划信息
            Set<Object> materialPlanInfoIds = new HashSet<Object>();

            for (Object successPkId : successPkIds) {
                // Primary keys are converted to Long so execute can match them against its Long
                // ids.
                successIds.add(Long.valueOf(successPkId.toString()));

                // Only saved records whose attribute was edited away from the special code are
                // candidates for the sync.
                if (materialInfoIds.contains(successPkId)) {
                    materialPlanInfoIds.add(successPkId);
                }
            }

            if (materialPlanInfoIds != null && !materialPlanInfoIds.isEmpty()) {
                Set<Object> successAuditPkIds = new HashSet<Object>(16);
                //筛选状态为C的计划信息，同步物料属性信息
                for (Object materialPlanInfoId : materialPlanInfoIds) {
                    DynamicObject updateOrder = updateOrderMap.get(materialPlanInfoId);
                    // Of those candidates, only records in status C are passed to the material
                    // attribute sync service.
                    if (StatusEnum.C.name().equals(updateOrder.getString("status"))) {
                        successAuditPkIds.add(materialPlanInfoId);
                    }
                }
                DispatchServiceHelper.invokeBizService("bd", "sbd", "IMaterialBizInfoSyncService", "materialAttrSync", new Object[]{successAuditPkIds, "mpdm_materialplan"});
            }

            // On a partial or total failure, a per-record message is built from the save's error
            // or validation infos. If there are none, the same text is given to every record in
            // the batch.
            if (!operationResult.isSuccess()) {
                StringBuilder error = new StringBuilder();
                // 修改失败信息，需要提取错误信息字段,循环赋值
                error.append(ResManager.loadKDString("计划信息批量修改保存失败：计划信息编码:%s", "MaterialPlanBatchUpdPlugin_3", "bd-mpdm-formplugin", new Object[0]));
                if (StringUtils.isNotBlank(operationResult.getMessage())) {
                    error.append(operationResult.getMessage());
                }

                List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
                if (allErrors != null && allErrors.size() != 0) {
                    for (IOperateInfo info : allErrors) {
                        Object pkValue = info.getPkValue();
                        // Infos without a primary key or for already saved records are skipped.
                        if (!successIds.contains(pkValue) && pkValue != null) {
                            Long errorOrderId = Long.valueOf(pkValue.toString());
                            DynamicObject errorOrder = updateOrderMap.get(pkValue);
                            String errorStr = errorMap.get(errorOrderId);
                            // The first info for a record formats the prefix with its number.
                            // Later infos for the same record only append their message, so a
                            // record with two infos ends up with the prefix once and both
                            // messages.
                            if (StringUtils.isBlank(errorStr)) {
                                StringBuilder infoerror = new StringBuilder();
                                errorStr = String.format(infoerror.append(error).append(info.getMessage()).append("\n\r").toString(), errorOrder.getString("number"));
                            } else {
                                StringBuilder infoerror = new StringBuilder();
                                errorStr = infoerror.append(errorStr).append(info.getMessage()).append("\n\r").toString();
                            }

                            errorMap.put(errorOrderId, errorStr);
                        }
                    }
                } else {
                    this.failInfoUpdate(error.toString(), updateOrders, errorMap);
                }
            }

            return result;
        } catch (Exception e) {
            // 保存失败全部错误处理
            String errorStr = ResManager.loadKDString("计划信息批量修改保存失败：计划信息编码【%s】异常信息为", "MaterialPlanBatchUpdPlugin_5", "bd-mpdm-formplugin", new Object[0]);
            StringBuilder error = new StringBuilder();
            error.append(errorStr);
            error.append(String.format(ResManager.loadKDString("%s，请稍后再试。", "MaterialPlanBatchUpdPlugin_13", "bd-mpdm-formplugin", new Object[0]), e.getMessage()));
            this.failInfoUpdate(error.toString(), updateOrders, errorMap);
            return result;
        }
    }

    /**
     * Shared check for the period fields: lot policy A (direct lot per its message) and B (fixed
     * lot) reject the edit and record an error for the record; any other policy allows it.
     */
    private boolean checkLotpolicy(DynamicObject data, Long dataId, Map<Long, String> errorMap, String number) {
        String lotpolicy = data.getString("lotpolicy");
        if ("A".equals(lotpolicy)) {
            errorMap.put(dataId, String.format(ResManager.loadKDString("计划信息批量修改失败：计划信息物料编码“%s”批量政策为直接批量，不允许修改。", "MaterialPlanBatchUpdPlugin_16", "bd-mpdm-formplugin", new Object[0]), number));
            return false;
        } else if ("B".equals(lotpolicy)) {
            errorMap.put(dataId, String.format(ResManager.loadKDString("计划信息批量修改失败：计划信息物料编码“%s”批量政策为固定批量，不允许修改。", "MaterialPlanBatchUpdPlugin_17", "bd-mpdm-formplugin", new Object[0]), number));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gives every record in the batch the same error, inserting its number when the text has a
     * single placeholder in the middle, and caps the text at 450 characters.
     */
    private void failInfoUpdate(String error, List<DynamicObject> updateOrders, Map<Long, String> errorMap) {
        for (DynamicObject planorder : updateOrders) {
            String errorStr = error;
            if (error != null) {
                // "prefix%sdetail" splits into two parts, so the record number is inserted. A text
                // that ends in "%s" with nothing after it splits into one part and is stored
                // unformatted.
                if (error.split("%s").length == 2) {
                    errorStr = String.format(error, planorder.getString("number"));
                }

                Long orderId = planorder.getLong("id");
                if (errorStr.length() > 450) {
                    errorStr = errorStr.substring(0, 450);
                }

                errorMap.put(orderId, errorStr);
            }
        }

    }

    /**
     * Sets the task marker to "-1" before starting the bar, so the first tick launches the batch
     * work exactly once.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");

        this.settaskid("-1");
        progressBar.start();
    }

    /**
     * Runs on each progress-bar tick. It refreshes the label and percentage from the cached
     * counters and launches the batches on the "-1" marker. Once processed equals total, it shows
     * the outcome and sets the marker to "0", which stops the bar on the next tick.
     */
    public void onProgress(ProgressEvent paramProgressEvent) {
        int progress = this.getProgress();
        // A 0 percentage shows the preparing text; integer truncation means it also shows while
        // fewer than one percent of records are done.
        if (progress == 0) {
            Label lblTip = (Label) this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("准备批量修改...", "MaterialPlanBatchUpdPlugin_6", "bd-mpdm-formplugin", new Object[0]));
            paramProgressEvent.setProgress(0);
            logger.info("计划信息批量修改");
        } else {
            Label lblTip = (Label) this.getControl("labelap");
            lblTip.setText(this.getTip());
            paramProgressEvent.setProgress(this.getProgress());
        }

        if ("0".equals(this.gettaskid())) {
            ProgressBar progressBar = (ProgressBar) this.getControl("progressbarap");
            progressBar.stop();
        } else if ("-1".equals(this.gettaskid())) {
            // 将任务标记由-1改为-2，只启动一次
            this.settaskid("-2");
            // The dialog's parameters supply the record ids, the entity to edit, the batch edit
            // definition id and a map of extra fields. The definition supplies the mapping used to
            // convert the value and the datasource entity used to load a basedata value.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            List<Long> ids = (List) formShowParameter.getCustomParam("batchupdfield");
            String entitynumber = (String) formShowParameter.getCustomParam(ENTITYNUMBER);
            Long batchoperaId = (Long) formShowParameter.getCustomParam(BATCHOPERA);
            DynamicObject batchopera = BusinessDataServiceHelper.loadSingleFromCache(batchoperaId, MPDM_BATCH_EDIT);
            // 修改属性及修改属性的节点
            String mapping = batchopera.getString("mapping");
            String entityNumber = batchopera.getString("datasource");
            Map<String, Object> extFields = (Map) formShowParameter.getCustomParam("updateextfield");
            // 修改值
            Object newValue = this.dealNewValue(formShowParameter, mapping, entityNumber);

            // 分批在线程池中异步处理批量修改
            long starttime = System.currentTimeMillis();
            long endtime = System.currentTimeMillis();
            if (ids != null && ids.size() > 0) {
                logger.info("处理计划信息集合转换耗时" + (endtime - starttime) + "ms");
                this.setDropSum(ids.size());
                // Pool size comes from a system property and defaults to 1 thread; the UUID makes
                // each dialog's pool name unique.
                ThreadPool pool = ThreadPools.newFixedThreadPool("PlanOrder-batchupdate-onProgress-" + UUID.randomUUID(), Integer.getInteger("plan.order.batchupdate.poolsize", 1));
                // Number of batches is the id count divided by 200, rounded up: 450 ids give 3,
                // which averageAssign turns into three batches of 150.
                int averageNum = ids.size() % 200 == 0 ? ids.size() / 200 : ids.size() / 200 + 1;
                List<List<Long>> averagelist = averageAssign(ids, averageNum);

                for (List<Long> planorders : averagelist) {
                    // Each task shares the same definition, new value and extra-field map, and
                    // reports only through the page cache.
                    pool.execute(() -> {
                        this.execute(planorders, batchopera, newValue, entitynumber, extFields);
                    });
                }

                // Closing follows submission; results are never awaited here, and later ticks pick
                // up progress from the cache.
                pool.close();
            }
        }

        // Completion is detected by the processed count reaching the total, which every execute
        // moves by one per id.
        int count = this.getDropCount();
        int sum = this.getDropSum();
        if (count != 0 && sum != 0) {
            // 计划信息处理总数
            if (count == sum) {
                Label lblTip = (Label) this.getControl("labelap");
                lblTip.setText(String.format(ResManager.loadKDString("批量修改总数：%1$s,已批量修改：%2$s,批量修改失败：%3$s", "MaterialPlanBatchUpdPlugin_7", "bd-mpdm-formplugin", new Object[0]), this.getDropSum(), this.getDropSuccessCount(), this.getDropFaildCount()));
                String error = this.getPageCache().get("error");
                // Any recorded error shows the result list and keeps the dialog open. Otherwise
                // the parent receives "success" and the dialog closes.
                if (Boolean.parseBoolean(error)) {
                    this.errorMsg();
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("已批量修改。", "MaterialPlanBatchUpdPlugin_8", "bd-mpdm-formplugin", new Object[0]));
                    this.getView().returnDataToParent("success");
                    this.getView().invokeOperation("close");
                }

                // Set after the outcome is shown, so the next tick stops the bar.
                settaskid("0");
            }
        }
    }

    /**
     * Converts the raw parameter value by the type of the matching property in the field metadata.
     * Date-time text is parsed and cut to midnight; a basedata JSON object becomes the loaded
     * record, or null when its id is 0. Other values pass through unchanged.
     */
    private Object dealNewValue(FormShowParameter formShowParameter, String mapping, String entityNumber) {
        Object newValue = formShowParameter.getCustomParam("newvalue");
        // 日期类型控件解析
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(MPDM_BATCHUPDFIELD);
        IDataEntityProperty property = dataEntityType.findProperty(mapping);
        if (property instanceof DateTimeProp) {
            try {
                // Expects "yyyy-MM-dd HH:mm:ss". On a parse failure the error is logged and the
                // raw text is kept as the value.
                newValue = DATETIME.get().parse(newValue.toString());
                newValue = getCompDate((Date) newValue);
            } catch (ParseException e) {
                logger.error("日期转换错误", e);
            }
        } else if (property instanceof BasedataProp && StringUtils.isNotBlank(entityNumber) && newValue instanceof JSONObject) {
            Long newValueId = 0L;
            JSONObject jobj = (JSONObject) newValue;
            newValueId = jobj.getLong("id");
            // An id of 0 clears the field instead of loading a record.
            if (newValueId == 0L) {
                newValue = null;
            } else {
                newValue = BusinessDataServiceHelper.loadSingleFromCache(newValueId, entityNumber);
            }
        }
        return newValue;
    }

    /**
     * Drops the time of day: a value at 14:35:20.500 becomes 00:00:00.000 of the same day in the
     * default time zone. Null is returned as is.
     */
    public static Date getCompDate(Date date) {
        if (date == null) {
            return date;
        } else {
            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(date);
            fromDate.clear(Calendar.MINUTE);
            fromDate.clear(Calendar.SECOND);
            fromDate.clear(Calendar.MILLISECOND);
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            return fromDate.getTime();
        }
    }

    /**
     * Builds an operation result for display. Each success bill number becomes a success line, and
     * each "###"-separated error text becomes its own error entry indexed by position. Nothing is
     * shown when the total is 0 or no error text is stored.
     */
    private void errorMsg() {
        int batchupdSum = this.getDropSum();
        if (batchupdSum == 0) {
            return;
        }
        String errormsgs = this.getPageCache().get("errorMsg");
        String successBillNO = this.getDropSuccessBillno();
        IFormView entryView = this.getView();
        OperationResult operationResult = new OperationResult();
        String operateName = ResManager.loadKDString("已批量修改结果：", "MaterialPlanBatchUpdPlugin_9", "bd-mpdm-formplugin", new Object[0]);
        operationResult.setBillCount(batchupdSum);
        List<Object> successIndexs = new ArrayList<>();
        if (!StringUtils.isBlank(successBillNO)) {
            String[] successBillNOs = successBillNO.split("###");

            for (int i = 0; i < successBillNOs.length; ++i) {
                successIndexs.add(String.format(ResManager.loadKDString("编码“%s”已批量修改", "MaterialPlanBatchUpdPlugin_10", "bd-mpdm-formplugin", new Object[0]), successBillNOs[i]));
            }
        }

        operationResult.setSuccessPkIds(successIndexs);
        // Without stored messages the method returns before anything is shown, even though the
        // success lines were already collected.
        if (errormsgs == null) {
            return;
        }
        String[] errormsg = errormsgs.split("###");

        for (int i = 0; i < errormsg.length; ++i) {
            String error = errormsg[i];
            // The loop index becomes the entry's row index, so entries keep the order in which
            // setError appended them.
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, i);
            operateErrorInfo.setMessage(error);
            operateErrorInfo.setTitle(ResManager.loadKDString("计划信息批量修改", "MaterialPlanBatchUpdPlugin_11", "bd-mpdm-formplugin", new Object[0]));
            operationResult.addErrorInfo(operateErrorInfo);
        }

        operationResult.setMessage(ResManager.loadKDString("数据校验发现错误。", "MaterialPlanBatchUpdPlugin_12", "bd-mpdm-formplugin", new Object[0]));
        entryView.showOperationResult(operationResult, operateName);
    }

}
