/*
 * Test form for the CalendarHelper calls. On a click of the btnok button, it reads the interface
 * type, business object type, caller module, selected business object, calendar, dates and day
 * count from the model. Then it calls one CalendarHelper method chosen by the interface type and
 * shows the result as text in "resulttest". getBizDataId decides which of the org, workshop or
 * workcenter pickers supplies the business object id.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class calendarServiceTestFormPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";

    /**
     * Only btnok is registered, so click acts only on that button.
     */
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTNOK});
    }


    public void click(EventObject evt) {
            Control btn = (Control)evt.getSource();
            String key = btn.getKey();

             if(BTNOK.equals(key)){
                 String interfacetype =(String) this.getModel().getValue("interfacetype");//接口类型
                 String bizobjecttype =(String) this.getModel().getValue("bizobjecttype");//业务对象类型
                 String frommodel =(String) this.getModel().getValue("frommodel");//调用方模块

                 // The id's source depends on bizobjecttype; see getBizDataId.
                 Long  bizDateId = getBizDataId();//获取业务对象id
                 Long calendarId = CalendarSettingUtils.getDynamicObjectId((DynamicObject) this.getModel().getValue("calendar"));//工作日历
                 Date fromdate =(Date) this.getModel().getValue("fromdate"); //开始时间
                 Date todate = (Date)this.getModel().getValue("endate");//结束时间
                 Date querydate = (Date)this.getModel().getValue("querydate");//检查日期
                 // "todays" must hold a value, since it is unboxed to int before the interface
                 // type is checked, even for types that do not use it.
                 int todays = (int)this.getModel().getValue("todays");//下D个工作日

                 // Any interface type other than A to D keeps this empty default, so the result
                 // field is set to an empty string.
                 Object resultText = "";
                 if("A".equals(interfacetype)){//获取日历id
                    resultText = CalendarHelper.getCalendarIdSet(bizDateId, bizobjecttype, frommodel);
                 }else if("B".equals(interfacetype)){//获取日历日期数据
                    resultText = CalendarHelper.getCalendarData(bizDateId, bizobjecttype, frommodel, calendarId, fromdate, todate);
                 }else if("C".equals(interfacetype)){//获取当前日期类型
                     resultText =CalendarHelper.getWorkDateType(bizDateId, bizobjecttype, frommodel, calendarId, querydate);
                 }else if("D".equals(interfacetype)){//获取当前日期几日后的日期
                     resultText = CalendarHelper.getRecentlyWorkDate(bizDateId, bizobjecttype, frommodel, calendarId, querydate, todays);
                     // Only type D formats a Date result, with the pattern yyyy-MM-dd HH:mm:ss.
                     // Results of the other types are shown through their own toString.
                     if(resultText instanceof Date) {
                         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                         resultText = sdf.format((Date) resultText);
                     }
                 }
                 // A null result is written as an empty string.
                 getModel().setValue("resulttest",resultText == null  ? "" : resultText.toString());
                 getView().updateView("resulttest");
             }
        }

    public Long getBizDataId(){
        String  bizobjecttype = (String)this.getModel().getValue("bizobjecttype");//业务对象类型
        DynamicObject workshop = (DynamicObject) this.getModel().getValue("workshop");
        DynamicObject workcenter = (DynamicObject) this.getModel().getValue("workcenter");
        DynamicObject org =(DynamicObject) this.getModel().getValue("org");

        // "C" takes the workcenter and "B" the workshop, while any other value, null included,
        // takes the org. For example, with type "B", the workshop id is returned even if an org is
        // also chosen.
        Long bizDateId = "C".equals(bizobjecttype) ?  CalendarSettingUtils.getDynamicObjectId(workcenter) :
                "B".equals(bizobjecttype)  ? CalendarSettingUtils.getDynamicObjectId(workshop) :
                        CalendarSettingUtils.getDynamicObjectId(org);
        return bizDateId;

    }
}
