/*
 * Maintains a bill that splits a start–end date range into merge cycles and fills the entry table
 * "entryentity" with one row per cycle. Field changes reach propertyChanged, which validates the
 * dates and rebuilds the table through updateEntry, or only recomputes the merge dates when the
 * merge type or offset days change. updateEntry picks dayUnit, monthUnit or yearUnit by cycle
 * unit, or timeUnit for unit "D", which splits the 1440 minutes of a day into time slots. Every
 * row builder computes each row's merge date through getMergeDate. afterBindData restores the
 * visibility and mandatory-input settings that depend on the unit and merge type.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;

import kd.bd.mpdm.common.enums.CycleUnitEnum;
import kd.bd.mpdm.common.enums.DateTypeEnum;
import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.LocalDateUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * 合并周期
 *
 */
public class MergeCycleEdit extends AbstractBillPlugIn {
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String CYCLE_UNIT = "cycleunit";
    private static final String CYCLE_NUM = "cyclenum";
    private static final String MERGE_DATE_TYPE = "mergedatetype";
    private static final String OFFSET_DAYS = "offsetdays";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_START_DATE = "entrystartdate";
    private static final String ENTRY_END_DATE = "entryenddate";
    private static final String ENTRY_MERGE_DATE = "entrymergedate";
    private static final String ENTRY_KEY = "entrykey";
    private static final String BDMPDM = "bd-mpdm-formplugin";


    /**
     * After a copy, each entry row's entrykey is set back to "00", the same value every row
     * builder writes into new rows.
     */
    @Override
    public void afterCopyData(EventObject e) {
        //复制后将entrykey置为初值“00”
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entrys != null && !entrys.isEmpty()) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                entry.set(ENTRY_KEY, "00");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // The property name is read once, because every ChangeData in one event belongs to that
        // same property.
        String propertyName = event.getProperty().getName();
        ChangeData[] changeDatas = event.getChangeSet();

        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            DynamicObject dataEntity = changeData.getDataEntity();

            // Start and end dates are validated before the table is rebuilt; cycle unit and cycle
            // number rebuild it at once; merge type and offset days only refresh the merge dates,
            // except under unit "D".
            if (StringUtils.equalsIgnoreCase(propertyName, START_DATE) || StringUtils.equalsIgnoreCase(propertyName, END_DATE)) {
                //开始日期或结束日期
                startOrEndDateChange(propertyName, oldObject, newObject, dataEntity);
            } else if (StringUtils.equalsIgnoreCase(propertyName, CYCLE_UNIT)) {
                //换算周期单位时，根据时间单位显示不同的时间项
                this.showTimeOrDate(String.valueOf(newObject));

                //更新周期子表
                updateEntry();
            } else if (StringUtils.equalsIgnoreCase(propertyName, CYCLE_NUM)) {

                //更新周期子表
                updateEntry();
            } else if (StringUtils.equalsIgnoreCase(propertyName, MERGE_DATE_TYPE) ||
                    StringUtils.equalsIgnoreCase(propertyName, OFFSET_DAYS)) {
                //合并日期类型或区间合并偏移天数
                dateTypeOrOffsetDaysChange(propertyName, oldObject, newObject);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Field visibility and the mandatory flag are view state rather than data, so they are
        // reapplied from the loaded values each time data is bound.
        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_DATE_TYPE);
        this.setOffsetDaysIsMustInput(mergeDateType);
        String cycleUnit = DynamicObjDataUtil.getDataModelStringData(getModel(), CYCLE_UNIT);
        this.showTimeOrDate(cycleUnit);
    }

    //换算周期单位时，根据时间单位显示不同的时间项 cycleunit
    private void showTimeOrDate(String cycleUnit) {
        // Unit "D" shows only the time-of-day columns and hides the header dates and offset days;
        // any other unit shows the date columns and hides the time columns.
        if ("D".equals(cycleUnit)) {
            getView().setVisible(false, ENTRY_START_DATE, ENTRY_END_DATE, ENTRY_MERGE_DATE, START_DATE, END_DATE, OFFSET_DAYS);
            getView().setVisible(true, "entrystarttime", "entryendtime", "entrymergetime", "entryoffsetday");
        } else {
            getView().setVisible(true, ENTRY_START_DATE, ENTRY_END_DATE, ENTRY_MERGE_DATE, START_DATE, END_DATE, OFFSET_DAYS);
            // 屏蔽时间字段
            getView().setVisible(false, "entrystarttime", "entryendtime", "entrymergetime", "entryoffsetday");
        }
    }

    //合并日期类型或区间合并偏移天数
    private void dateTypeOrOffsetDaysChange(String propertyName, Object oldObject, Object newObject) {
        String cycleUnit = DynamicObjDataUtil.getDataModelStringData(getModel(),CYCLE_UNIT);
        int cycleNum = DynamicObjDataUtil.getDataModelIntegerData(getModel(), CYCLE_NUM);
        //如果是时间单位更新时间合并日期
        if (StringUtils.equalsIgnoreCase("D",cycleUnit)) {
            this.timeUnit(cycleNum);
            return;
        }

        if (StringUtils.equalsIgnoreCase(propertyName, MERGE_DATE_TYPE)) {
            // The new merge type is taken from the event; a non-String value counts as null and
            // clears the mandatory flag.
            String dateType = (newObject instanceof String)? (String) newObject : null;
            setOffsetDaysIsMustInput(dateType);
        }

        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(),MERGE_DATE_TYPE);
        int offsetDays = DynamicObjDataUtil.getDataModelIntegerData(getModel(), OFFSET_DAYS);
        // This reads merge type and offset days back from the model, so whichever of the two just
        // changed, both current values are used.
        updateEntryMergeDate(mergeDateType, offsetDays);
    }

    //控制区间合并偏移天数是否必录
    private void setOffsetDaysIsMustInput(String dateType) {
        // Offset days are mandatory only for the fixed-date merge type, the one case where
        // getMergeDate uses them.
        if (StringUtils.equalsIgnoreCase(DateTypeEnum.FIXED_DATE.getValue(), dateType)) {
            ControlUtil.setControlMustInput(
                    this.getView(),
                    OFFSET_DAYS,
                    ResManager.loadKDString("请填写区间合并偏移天数", "MergeCycleEdit_1", BDMPDM, new Object[0]),
                    true);
        } else {
            ControlUtil.setControlMustInput(this.getView(), OFFSET_DAYS, "", false);
        }
    }

    //开始日期或结束日期changed
    private void startOrEndDateChange(String propertyName, Object oldObject, Object newObject, DynamicObject dataEntity) {
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        // The changed date comes from the event and the other one from the model; a non-Date new
        // value counts as null and is rejected below.
        Date propertyValueDate = (newObject instanceof Date)? (Date) newObject : null;
        Date startDate = propertyName.equalsIgnoreCase(START_DATE) ?
                propertyValueDate : DynamicObjDataUtil.getDataModelDateData(dataModel, START_DATE);
        Date endDate = propertyName.equalsIgnoreCase(END_DATE) ?
                propertyValueDate : DynamicObjDataUtil.getDataModelDateData(dataModel, END_DATE);

        // A missing date or a start later than the end shows a tip, puts the old value back and
        // returns without touching the table. Equal start and end dates pass.
        if (startDate == null) {
            formView.showTipNotification(ResManager.loadKDString("“开始日期”不能为空。", "MergeCycleEdit_6", BDMPDM, new Object[0]));
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, propertyName, oldObject);
            return;
        } else if (endDate == null) {
            formView.showTipNotification(ResManager.loadKDString("“结束日期”不能为空。", "MergeCycleEdit_7", BDMPDM, new Object[0]));
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, propertyName, oldObject);
            return;
        } else if (startDate.after(endDate)) {
            formView.showTipNotification(ResManager.loadKDString("“开始日期”必须大于“结束日期”。", "MergeCycleEdit_10", BDMPDM, new Object[0]));
            ControlUtil.setOldValue(getView(), getModel(), dataEntity, propertyName, oldObject);
            return;
        }

        //更新周期子表
        updateEntry();
    }

    //更新周期子表
    private void updateEntry() {
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        Date startDate = DynamicObjDataUtil.getDataModelDateData(dataModel, START_DATE);
        Date endDate = DynamicObjDataUtil.getDataModelDateData(dataModel, END_DATE);
        String cycleUnit = DynamicObjDataUtil.getDataModelStringData(dataModel, CYCLE_UNIT);
        int cycleNum = DynamicObjDataUtil.getDataModelIntegerData(dataModel, CYCLE_NUM);

        // The table is cleared before the input is checked, so missing dates, a missing unit or a
        // cycle number of zero or less leave it empty.
        dataModel.deleteEntryData(ENTRY_ENTITY);
        if (startDate != null && endDate != null && cycleUnit != null && cycleNum > 0) {

            // These are separate ifs, not else-ifs; the unit holds one value, so at most one
            // builder runs.
            if (StringUtils.equalsIgnoreCase(CycleUnitEnum.DAY.getValue(), cycleUnit)) {
                this.dayUnit(startDate, endDate, cycleNum);
            }
            if (StringUtils.equalsIgnoreCase(CycleUnitEnum.MONTH.getValue(), cycleUnit)) {
                this.monthUnit(startDate, endDate, cycleNum);
            }
            if (StringUtils.equalsIgnoreCase(CycleUnitEnum.YEAR.getValue(), cycleUnit)) {
                this.yearUnit(startDate, endDate, cycleNum);
            }
            if (StringUtils.equalsIgnoreCase("D", cycleUnit)) {
                this.timeUnit(cycleNum);
            }
        }
        // The view is refreshed here as well, so a table that was only cleared is shown empty.
        formView.updateView(ENTRY_ENTITY);
    }

    /**
     * Builds one row per group of cycleNum calendar years: each later row starts on January 1, and
     * the first and last rows are cut to the entered dates.
     */
    private void yearUnit(Date startDate, Date endDate, int cycleNum) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        LocalDate startLocalDate = LocalDateUtil.date2LocalDate(startDate);
        LocalDate endLocalDate = LocalDateUtil.date2LocalDate(endDate);

        //两个日期差距的年数
        int year1 = startLocalDate.getYear();
        int year2 = endLocalDate.getYear();
        // Counts calendar years touched, not full years elapsed. A range from mid March of year 1
        // to end of June of year 4 touches 4 years, so cycleNum 2 gives ceil(4/2) = 2 rows.
        int year = year2 - year1 + 1;
        //计算周期子表增加的行数
        int rowCount = (int) Math.ceil(year/(cycleNum*1.0));

        //开始初始化
        model.beginInit();
        // Field order here must match the order of values in each addRow array: seq, start, end,
        // merge date, entrykey.
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("seq");
        valueSetter.addField(ENTRY_START_DATE);
        valueSetter.addField(ENTRY_END_DATE);
        valueSetter.addField(ENTRY_MERGE_DATE);
        valueSetter.addField(ENTRY_KEY);

        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_DATE_TYPE);
        int offsetDays = DynamicObjDataUtil.getDataModelIntegerData(getModel(), OFFSET_DAYS);
        // Cycles are aligned to January 1 of the start year. In the example, row 1 runs from
        // January 1 of year 1 to December 31 of year 2 and then has its start moved to the entered
        // start date.
        LocalDate localDate = LocalDate.of(startLocalDate.getYear(), 1, 1);
        for (int i = 1; i <= rowCount; i++) {
            //年的开始日期
            LocalDate start = localDate;
            LocalDate end = start.plusYears(cycleNum).minusDays(1);
            //如果是第一年，开始日期为传入的值
            if (i == 1) {
                start = startLocalDate;
            }
            //如果此年结束时间在结束日期之后，结束日期取自定义的结束日期
            if (endLocalDate.isBefore(end) || i == rowCount) {
                end = endLocalDate;
            }
            Date mergeDate = this.getMergeDate(start, end, mergeDateType, offsetDays);
            valueSetter.addRow(new Object[]{i, LocalDateUtil.localDate2Date(start), LocalDateUtil.localDate2Date(end), mergeDate, "00"});
            // The next cycle starts the day after this one ends, so rows never overlap or leave
            // gaps.
            localDate = end.plusDays(1);
        }
        //结束初始化
        model.batchCreateNewEntryRow(ENTRY_ENTITY, valueSetter);
        model.endInit();
        //更新界面
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Builds one row per group of cycleNum calendar months, aligned to the first of the start
     * month, with the first and last rows cut to the entered dates.
     */
    private void monthUnit(Date startDate, Date endDate, int cycleNum) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        LocalDate startLocalDate = LocalDateUtil.date2LocalDate(startDate);
        LocalDate endLocalDate = LocalDateUtil.date2LocalDate(endDate);

        //两个日期差距的月数
        int year1 = startLocalDate.getYear();
        int year2 = endLocalDate.getYear();
        int month1 = startLocalDate.getMonthValue();
        int month2 = endLocalDate.getMonthValue();
        // Counts months touched, inclusive. A range from January 20 to April 10 of one year gives
        // 0*12 + (4-1) + 1 = 4, so cycleNum 2 gives 2 rows: January 20 to the end of February,
        // then March 1 to April 10.
        int month = (year2 - year1) * 12 + (month2 - month1) + 1;
        //计算周期子表增加的行数
        int rowCount = (int) Math.ceil(month / (cycleNum * 1.0));

        //开始初始化
        model.beginInit();
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("seq");
        valueSetter.addField(ENTRY_START_DATE);
        valueSetter.addField(ENTRY_END_DATE);
        valueSetter.addField(ENTRY_MERGE_DATE);
        valueSetter.addField(ENTRY_KEY);

        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_DATE_TYPE);
        int offsetDays = DynamicObjDataUtil.getDataModelIntegerData(getModel(), OFFSET_DAYS);
        LocalDate localDate = LocalDate.of(startLocalDate.getYear(), startLocalDate.getMonth(), 1);
        //循环设置行数据
        for (int i = 1; i <= rowCount; i++) {
            LocalDate start = localDate;
            // plusMonths keeps month ends valid, and subtracting one day from the next aligned
            // start gives the last day of the cycle.
            LocalDate end = start.plusMonths(cycleNum).minusDays(1);
            if (i == 1) {
                start = startLocalDate;
            }
            if (endLocalDate.isBefore(end) || i == rowCount) {
                end = endLocalDate;
            }
            Date mergeDate = this.getMergeDate(start, end, mergeDateType, offsetDays);
            valueSetter.addRow(new Object[]{i, LocalDateUtil.localDate2Date(start), LocalDateUtil.localDate2Date(end), mergeDate, "00"});
            localDate = end.plusDays(1);
        }
        //结束初始化
        model.batchCreateNewEntryRow(ENTRY_ENTITY, valueSetter);
        model.endInit();
        //更新界面
        getView().updateView(ENTRY_ENTITY);
    }

    //周期单位=='日'
    private void dayUnit(Date startDate, Date endDate, int cycleNum) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        LocalDate startLocalDate = LocalDateUtil.date2LocalDate(startDate);
        LocalDate endLocalDate = LocalDateUtil.date2LocalDate(endDate);

        // Epoch days give an inclusive day count across month and year borders. Ten days with
        // cycleNum 3 give ceil(10/3) = 4 rows of 3, 3, 3 and 1 days.
        long day1 = startLocalDate.toEpochDay();
        long day2 = endLocalDate.toEpochDay();
        long day = day2 - day1 + 1;
        long rowCount = (long) Math.ceil(day / (cycleNum * 1.0));

        model.beginInit();
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("seq");
        valueSetter.addField(ENTRY_START_DATE);
        valueSetter.addField(ENTRY_END_DATE);
        valueSetter.addField(ENTRY_MERGE_DATE);
        valueSetter.addField(ENTRY_KEY);

        // 合并日期类型
        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(), MERGE_DATE_TYPE);
        // 偏移天数
        int offsetDays = DynamicObjDataUtil.getDataModelIntegerData(getModel(), OFFSET_DAYS);

        // Day cycles are not aligned to any calendar boundary; they run from the entered start
        // date in steps of cycleNum days.
        LocalDate localDate = startLocalDate;
        for (int i = 1; i <= rowCount; i++) {
            LocalDate start = localDate;
            // The end is inclusive, so a cycle of cycleNum days ends cycleNum - 1 days after its
            // start.
            LocalDate end = start.plusDays(cycleNum - 1);
            if (endLocalDate.isBefore(end) || i == rowCount) {
                end = endLocalDate;
            }
            Date mergeDate = this.getMergeDate(start, end, mergeDateType, offsetDays);
            valueSetter.addRow(new Object[]{i, LocalDateUtil.localDate2Date(start), LocalDateUtil.localDate2Date(end), mergeDate, "00"});
            localDate = end.plusDays(1);
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, valueSetter);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Under unit "D", cycleNum is a number of minutes, and rows hold second offsets within a
     * single day.
     */
    private void timeUnit(int cycleNum) {
        // More than 1440 minutes shows a tip, resets the cycle number to 0 and leaves the table as
        // it was.
        if (cycleNum > 24 * 60) {
            this.getModel().setValue(CYCLE_NUM, 0);
            String msg = ResManager.loadKDString("当周期单位等于“时分”时，周期值为分钟，不能大于1440（即24*60）分钟。", "MergeCycleEdit_11", BDMPDM, new Object[0]);
            getView().showTipNotification(msg);
            getView().updateView(CYCLE_NUM);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        //初始化删除原子表数据
        model.deleteEntryData(ENTRY_ENTITY);
        int rowCount = 0;
        // A cycle number of 0 leaves rowCount at 0, so the just-cleared table stays empty.
        if (cycleNum != 0) {
            //计算一天的周期数
            rowCount = 24 * 60 / cycleNum;
            //加上余数
            if ((24 * 60) % cycleNum > 0) {
                rowCount++;
            }
        }

        //开始-初始化
        model.beginInit();
        TableValueSetter valueSetter = new TableValueSetter();
        valueSetter.addField("seq");
        valueSetter.addField("entrystarttime");
        valueSetter.addField("entryendtime");
        valueSetter.addField("entrymergetime");
        valueSetter.addField("entryoffsetday");
        valueSetter.addField(ENTRY_KEY);

        //获取合并日期类型
        String mergeDateType = DynamicObjDataUtil.getDataModelStringData(getModel(),MERGE_DATE_TYPE);
        int start = 0;
        int end = 0;
        for (int i = 1; i <= rowCount; i++) {
            //设定周期结束时间
            end = start + cycleNum * 60;
            end = Math.min(end, 24 * 60 * 60);

            //合并时间
            int merge = "C".equalsIgnoreCase(mergeDateType)? end : start;
            int offset = 0;
            //如果合并时间为24小时，代表是偏移天，合并日期设成0，偏移天+1
            if (merge == 24 * 60 * 60) {
                merge = 0;
                offset++;
            }

            valueSetter.addRow(new Object[]{i, start, end, merge, offset, "00"});
            // Each slot starts where the previous one ended, so the slots cover the whole day
            // without gaps.
            start = end;
        }

        //结束-初始化
        model.batchCreateNewEntryRow(ENTRY_ENTITY, valueSetter);
        model.endInit();
        //更新表单
        getView().updateView(ENTRY_ENTITY);
    }

    private Date getMergeDate(LocalDate startDate, LocalDate endDate, String mergeDateType, int offsetDays) {
        // Returns null for a blank type, a missing date or an unknown type, which leaves the row's
        // merge date empty.
        if (StringUtils.isBlank(mergeDateType) || startDate == null || endDate == null) {
            return null;
        }
        if (StringUtils.equalsIgnoreCase(DateTypeEnum.FIXED_DATE.getValue(), mergeDateType)) {
            // The fixed type moves forward offsetDays from the cycle start and is clamped to the
            // cycle end: a 3-day cycle with offset 5 merges on its last day.
            LocalDate localDate = startDate.plusDays(offsetDays);
            return localDate.isAfter(endDate) ? LocalDateUtil.localDate2Date(endDate) : LocalDateUtil.localDate2Date(localDate);
        } else if (StringUtils.equalsIgnoreCase(DateTypeEnum.EARLY_CYCLE.getValue(), mergeDateType)) {
            return LocalDateUtil.localDate2Date(startDate);
        } else if (StringUtils.equalsIgnoreCase(DateTypeEnum.LATEST_CYCLE.getValue(), mergeDateType)) {
            return LocalDateUtil.localDate2Date(endDate);
        } else {
            return null;
        }
    }

    private void updateEntryMergeDate(String mergeDateType, int offsetDays) {
        // A blank merge type returns at once and leaves the existing merge dates unchanged, rather
        // than clearing them.
        if (StringUtils.isBlank(mergeDateType)) {
            return;
        }

        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entrys != null && !entrys.isEmpty()) {
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                Date startDate = DynamicObjDataUtil.getDynamicObjectDateData(entry, ENTRY_START_DATE);
                Date endDate = DynamicObjDataUtil.getDynamicObjectDateData(entry, ENTRY_END_DATE);
                // Each row keeps its own start and end dates, so only the merge date column
                // changes and the row count stays the same.
                Date mergeDate = this.getMergeDate(LocalDateUtil.date2LocalDate(startDate),
                        LocalDateUtil.date2LocalDate(endDate), mergeDateType, offsetDays);
                // The value is written by row index through the model, so the change reaches the
                // displayed entry row.
                this.getModel().setValue(ENTRY_MERGE_DATE, mergeDate, i);
            }
        }
    }
}
