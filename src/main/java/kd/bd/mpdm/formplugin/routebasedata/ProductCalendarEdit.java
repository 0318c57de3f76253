/*
 * Drives the factory calendar edit form: it fills defaults on a new record, offers year
 * drop-downs, and turns the validity period into one entry row per day when saving. Before a save,
 * validate checks that no weekday is both a rest day and a half work day and that the period lies
 * within range. On failure the save is cancelled; otherwise generateDate clears the dateEntry rows
 * and rebuilds them from the header's weekday flags. After a successful save the view closes. The
 * weekday flag arrays from getRestDays and getHalfWorkDays are ordered Sunday to Saturday and
 * serve both validation and generation.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.TimeUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工厂日历
 */
public class ProductCalendarEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log log = LogFactory.getLog(ProductCalendarEdit.class);
    private final static int DEFAULT_YEAR_COUNT = 50;
    /**
     * The three-letter year pattern still prints the full year, so 1 March 2024 formats as
     * 2024-03-01. The same instance formats every generated row.
     */
    public final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

    @Override
    public void initialize() {
        // Year options are built when the plugin initializes, for new and opened records alike.
        initProperty();
    }

    /**
     * 单据新增事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a creating organization, both organization fields take the current request's org
        // id. Otherwise the use organization copies the creating one.
        DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("createorg");
        if (orgInfo == null) {
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
            this.getModel().setValue("useorg", RequestContext.get().getOrgId());
        } else {
            this.getModel().setValue("useorg", orgInfo);// 使用组织
        }

        // 预设日历有效期, 开始年，开始月，结束年：当年
        Calendar cal = Calendar.getInstance();
        this.getModel().setValue("expiringyearfrom", cal.get(Calendar.YEAR));
        // Calendar months are zero-based, so June gives 5 and the field receives 6. The end month
        // is left for the user to fill.
        this.getModel().setValue("expiringmonthfrom", cal.get(Calendar.MONTH) + 1);
        this.getModel().setValue("expiringyearto", cal.get(Calendar.YEAR));

    }

    /**
     * 初始化属性
     */
    private void initProperty() {
        Calendar cal = Calendar.getInstance();
        // For 2024 the start combo lists 2021 to 2070 and the end combo 2024 to 2073, fifty years
        // each.
        int currentYear = cal.get(Calendar.YEAR);
        //当前年三年前
        genYearComboItems("expiringyearfrom", currentYear - 3);
        //当前年
        genYearComboItems("expiringyearto", currentYear);
    }

    /**
     * 为指定字段生成从起始年份开始的年份下拉项
     *
     * @param propertyName 字段标识
     * @param currentYear  起始年份
     */
    private void genYearComboItems(String propertyName, int currentYear) {
        ComboEdit propertyField = this.getControl(propertyName);
        // Each item uses the same year text, for example "2024", as both its caption and its
        // value.
        List<ComboItem> propertyItems = new ArrayList<>(DEFAULT_YEAR_COUNT);
        for (int i = 0; i < DEFAULT_YEAR_COUNT; i++) {
            String year = String.valueOf(currentYear + i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only operations whose source is an AbstractOperate are handled; any other source returns
        // without action.
        if (!(source instanceof AbstractOperate))
            return;
        AbstractOperate op = (AbstractOperate) source;

        // 单据保存时动态生成日历内容
        if ("save".equalsIgnoreCase(op.getOperateKey())) {
            // Entries are rebuilt before the save runs, so the new rows go out with it. A failed
            // check cancels the save and leaves the existing rows as they were.
            if (validate()) {
                log.debug("开始保存数据");
                // 生成日历内容
                generateDate();
            } else {
                // 不保存
                args.cancel = true;
            }
        }
    }

    /**
     * 保存成功后，关闭界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if ("save".equals(event.getOperateKey())) {
            boolean success = event.getOperationResult().isSuccess();
            // The form closes only when the save succeeded and stays open otherwise.
            if (success) {
                this.getView().close();
            }
        }
    }

    /**
     * A record with primary key 0 returns false without loading anything. Otherwise the stored
     * header is loaded and its four validity fields are compared as strings with the form's
     * values, so true means the period is unchanged.
     */
    private boolean isGenerateDate() {
        DynamicObject calendar = this.getModel().getDataEntity();
        long id = (long) calendar.getPkValue();

        if (id != 0) {
            DynamicObject calendarInfo = BusinessDataServiceHelper.loadHead(id, this
                    .getModel().getDataEntity().getDynamicObjectType());

            String expiringyearfrom = calendarInfo.get("expiringyearfrom").toString();
            String expiringmonthfrom = calendarInfo.get("expiringmonthfrom").toString();
            String expiringyearto = calendarInfo.get("expiringyearto").toString();
            String expiringmonthto = calendarInfo.get("expiringmonthto").toString();

            String modeexpiringyearfrom = this.getModel().getValue("expiringyearfrom").toString();
            String modeexpiringmonthfrom = this.getModel().getValue("expiringmonthfrom").toString();
            String modeexpiringyearto = this.getModel().getValue("expiringyearto").toString();
            String modeexpiringmonthto = this.getModel().getValue("expiringmonthto").toString();

            return expiringyearfrom.equals(modeexpiringyearfrom) && expiringmonthfrom.equals(modeexpiringmonthfrom) && expiringyearto.equals(modeexpiringyearto) && expiringmonthto.equals(modeexpiringmonthto);
        }
        return false;
    }


    private void setStartAndEndDate() {
        IDataModel model = this.getModel();
        model.getDataEntity();
        DynamicObject obj = model.getDataEntity();
        // The start date is derived from the first day of the start month with flag true. The end
        // date is derived from the last day of the end month with flag false.
        model.setValue("startdate", DateUtils.getMinMaxDate(DateUtils.getFirstDayOfMonth(obj.getInt("expiringyearfrom"), obj.getInt("expiringmonthfrom")), true));
        model.setValue("enddate", DateUtils.getMinMaxDate(DateUtils.getLastDayOfMonth(obj.getInt("expiringyearto"), obj.getInt("expiringmonthto")), false));
    }

    /**
     * 按照单据上的标识生成日历内容
     */
    private void generateDate() {
        IDataModel model = this.getModel();
        model.getDataEntity();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");
        setStartAndEndDate();

        // 开始日期
        Calendar fromDate = Calendar.getInstance();
        // Calendar months are zero-based, hence monthFrom - 1. Hours, minutes and seconds are
        // zeroed.
        fromDate.set(yearFrom, monthFrom - 1, 1, 0, 0, 0);

        // 结束日期
        Calendar toDate = Calendar.getInstance();
        // Day 1 is set first so that getActualMaximum measures the end month itself. For February
        // 2024 it gives 29, making the end date 29 February.
        toDate.set(yearTo, monthTo - 1, 1, 0, 0, 0);
        toDate.set(yearTo, monthTo - 1,
                toDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);

        boolean[] isRestDay = getRestDays(model);
        boolean[] isHalfWorkDay = getHalfWorkDays(model);
        //先清空所有数据
        removeAllRecord();
        int day;
        int days = TimeUtil.daysBetween(fromDate, toDate);
        // The bound is inclusive, so the offset equal to days, the end date, also gets a row.
        // fromDate advances one day per pass.
        for (int i = 0; i <= days; i++) {
            day = i;
            model.createNewEntryRow("dateEntry");
            model.setValue("workdate", SDF.format(fromDate.getTime()), day);
            //数组下标=星期数-1
            if (isRestDay[(fromDate.get(Calendar.DAY_OF_WEEK) - 1)]) {
                model.setValue("datetype", "4", day);
            } else if (isHalfWorkDay[(fromDate.get(Calendar.DAY_OF_WEEK) - 1)]) {
                model.setValue("datetype", "2", day);
            } else {
                model.setValue("datetype", "1", day);
            }

            fromDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * 根据输入进行，清除重复的记录
     */
    private int removeDuplicateRecord(Calendar fromDate) {
        // Rows dated on or after fromDate are dropped and earlier ones are kept. The loop runs
        // backward so that deleting row i leaves the unvisited lower indexes in place.
        IDataModel model = this.getModel();
        //更新前的快照记录
        int rowCount = model.getEntryRowCount("dateEntry");
        DynamicObject oldObj;
        Calendar oldCal = Calendar.getInstance();
        List<DynamicObject> oldCalendarList = new ArrayList<>();
        for (int i = rowCount - 1; i >= 0; i--) {
            oldObj = model.getEntryRowEntity("dateEntry", i);
            if (oldObj.getDate("workdate") != null) {
                oldCal.setTime(oldObj.getDate("workdate"));
                if (fromDate.before(oldCal)
                        || TimeUtil.isSameDate(fromDate, oldCal)) {
                    model.deleteEntryRow("dateEntry", i);
                } else {
                    oldCalendarList.add(oldObj);
                }
            }
        }
        // Kept rows were gathered from the last index down. After every remaining row is deleted,
        // including any without a workdate, the list is replayed from its end to restore their row
        // order. For example, rows for 1–5 March with fromDate 3 March leave 1 and 2 March and
        // return 2.
        rowCount = model.getEntryRowCount("dateEntry");
        for (int i = rowCount - 1; i >= 0; i--) {
            model.deleteEntryRow("dateEntry", i);
        }
        int oldRecordCount = oldCalendarList.size();
        int entryIndex = 0;
        for (int i = oldRecordCount - 1; i >= 0; i--) {
            oldObj = oldCalendarList.get(i);
            model.createNewEntryRow("dateEntry");
            model.setValue("workdate", oldObj.getDate("workdate"), entryIndex);
            model.setValue("datetype", oldObj.get("datetype"), entryIndex);
            entryIndex++;
        }
        return oldRecordCount;
    }

    /**
     * 直接清空所有数据
     */
    private void removeAllRecord() {
        IDataModel model = this.getModel();

        model.deleteEntryData("dateEntry");
    }

    private boolean validate() {
        // 1、相同日期不能选择
        if (!dateExclusionValidate()) {
            return false;
        }

        // 2、有效期间检查
        if (!expiringDateValidate()) {
            return false;
        }

        return true;
    }

    /**
     * 有效期间检查
     * 1) 开始日期不能小于3年前的当月，（等于）
     * 2）结束日期不能晚于10年后的当月, (等于）
     */
    private boolean expiringDateValidate() {
        DynamicObject obj = getDynamicObject();

        // 有效期间不能为空
        if ((obj.get("expiringyearfrom") == null)
                || (obj.get("expiringmonthfrom") == null)
                || (obj.get("expiringyearto") == null)
                || (obj.get("expiringmonthto") == null)) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("有效期间不能为空。",
                                    "ProductCalendarEdit_2",
                                    "bd-mpdm-formplugin", new Object[0]));
            return false;
        }

        // 开始日期不能小于3年前的当月
        Calendar curDate = Calendar.getInstance();

        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        // For June 2024, curYear is 2021 and the zero-based current month is 5. A start of May
        // 2021 fails because 4 < 5, while June 2021 passes.
        int curYear = curDate.get(Calendar.YEAR) - 3;

        if (yearFrom < curYear
                || (yearFrom == curYear
                && monthFrom - 1 < curDate.get(Calendar.MONTH))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间开始日期不能小于三年前的当月日期！",
                            "ProductCalendarEdit_6", "bd-mpdm-formplugin",
                            new Object[0]));
            return false;
        }

        // 结束日期检查
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");

        // An end before the start fails, for example a start of 2024-06 with an end of 2024-05.
        // Equal months pass.
        if (yearTo < yearFrom
                || (yearTo == yearFrom && monthTo < monthFrom)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间结束日期不能小于开始日期！",
                            "ProductCalendarEdit_4", "bd-mpdm-formplugin",
                            new Object[0]));
            return false;
        }

        // For June 2024, tenyear is 2034, so an end of June 2034 passes and July 2034 fails
        // because 7 - 1 > 5.
        int tenyear = curDate.get(Calendar.YEAR) + 10;

        if (yearTo > tenyear
                || (yearTo == tenyear
                && monthTo - 1 > curDate.get(Calendar.MONTH))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("有效期间结束日期不能大于十年后的当月日期！",
                            "ProductCalendarEdit_7", "bd-mpdm-formplugin",
                            new Object[0]));
            return false;
        }

        return true;
    }

    private DynamicObject getDynamicObject() {
        IDataModel model = this.getModel();
        return model.getDataEntity();
    }

    /**
     * 固定休息日和半天工作日不能勾选同一天
     */
    private boolean dateExclusionValidate() {

        boolean result = true;
        boolean[] isRestDay = getRestDays(this.getModel());
        boolean[] isHalfWorkDay = getHalfWorkDays(this.getModel());
        //同一天不能都为真
        if (isRestDay.length != isHalfWorkDay.length) {
            return result;
        }
        // Scans Sunday to Saturday and stops at the first weekday ticked as both a rest day and a
        // half work day, showing a single notification.
        for (int i = 0; i < isRestDay.length; i++) {
            if (isRestDay[i] && isHalfWorkDay[i]) {
                result = false;

                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString(
                                        "固定休息日和半天工作日不能勾选同一天。",
                                        "ProductCalendarEdit_5",
                                        "bd-mpdm-formplugin", new Object[0]));
                break;
            }
        }
        return result;
    }

    private boolean[] getRestDays(IDataModel model) {
        // Index order starts at Sunday, matching Calendar.DAY_OF_WEEK - 1 as used in generateDate.
        DynamicObject obj = model.getDataEntity();
        //周日至周六
        boolean[] isRestDay = {obj.getBoolean("issunrest"), obj.getBoolean("ismonrest"),
                obj.getBoolean("istuerest"), obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"),
                obj.getBoolean("isfrirest"), obj.getBoolean("issatrest")};

        return isRestDay;
    }

    private boolean[] getHalfWorkDays(IDataModel model) {
        // Uses the same Sunday-first order as getRestDays, so both arrays share one index per
        // weekday.
        DynamicObject obj = model.getDataEntity();
        //周日至周六
        boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrest"),
                obj.getBoolean("ishalfmonrest"), obj.getBoolean("ishalftuerest"),
                obj.getBoolean("ishalfwedrest"), obj.getBoolean("ishalfthurest"),
                obj.getBoolean("ishalffrirest"), obj.getBoolean("ishalfsatrest")};
        return isHalfWorkDay;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        event.getProperty().getName();
    }
}
