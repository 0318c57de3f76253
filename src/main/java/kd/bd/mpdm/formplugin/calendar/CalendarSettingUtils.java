/*
 * Static helpers for the calendar-setting pages. They load orgs, workshops, work centres,
 * calendars, calendar-set records and org/work-centre tree nodes through the platform's query and
 * cache services. They also build node keys of a type letter plus an id, give the first and last
 * instant of a year, and gather error text from an operation result. Type "B" selects workshop
 * fields and "C" work-centre fields. In buildKeys, getOrgAndWcTreeId and checkHasSetData any other
 * type falls to org, while getCalendarSetId maps "A" to org and every type other than "A" or "B"
 * to work centre.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.mpdm.business.calendar.SyncOrgDataToTreeBusiness;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarSettingUtils {
    private final static Log log = LogFactory.getLog(CalendarSettingUtils.class);

    public static DynamicObjectCollection getOrgDatas(String appid) {
        SyncOrgDataToTreeBusiness imp = new SyncOrgDataToTreeBusiness();
        // Delegates to SyncOrgDataToTreeBusiness, creating a new instance on each call.
        return imp.getOrgDatas(appid);
    }
    public static boolean isBlank(String str) {
        // Only null and "" count as blank; whitespace-only strings do not.
        if (str == null || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getIdKeysByOrgData(DynamicObject orgData) {
        if(orgData==null) {
            return "";
        }
        // Builds the same key form as getNodeIdBySetId, so a tree row and a calendar set can be
        // matched. For example, type "B" with workshop 88 gives "B88".
        return buildKeys(getOrgType(orgData),
                orgData.getLong("org"),
                orgData.getLong("workshop"),
                orgData.getLong("workcenter"));
    }

    public static String getOrgType(DynamicObject orgData){
        if(orgData==null) {
            return "";
        }
        return orgData.getString("type");
    }

    public static Map<Long, DynamicObject> buildKeyMap(DynamicObjectCollection orgDatas) {
        // orgDatas must not be null; rows are keyed by "id", and when ids repeat the last row
        // wins.
        Map<Long, DynamicObject> maps = new HashMap<Long, DynamicObject>(orgDatas.size());
        for (DynamicObject orgData : orgDatas) {
            maps.put(orgData.getLong("id"), orgData);
        }
        return maps;
    }

    public static boolean isNullLong(Long data) {
        // Null and 0 both mean no id.
        return data == null || data.equals(0L);
    }

    public static DynamicObject getOrg(Long id){
        return OrgQueryHelper.getDataCacheByID(id);
    }

    public static DynamicObject getWorkCenter(Long id){
        return WorkcenterQueryHelper.getDataCacheByID(id);
    }
    public static DynamicObject getWorkShop(Long id){
        // Loads the workshop from cache, limited to the fields listed by
        // getWorkShopSelectProperties.
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_workshopsetup",getWorkShopSelectProperties(),
                new QFilter[] {new QFilter("id","=",id)});
    }

    private static String getWorkShopSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",createorg");
        sb.append(",workshoporg");
        // Aliased columns expose the workshop org's number and name under flat names.
        sb.append(",workshoporg.number workshoporgnumber");
        sb.append(",workshoporg.name workshoporgname");
        sb.append(",number");
        sb.append(",name");
        sb.append(",classsystem");
        sb.append(",classsystem.number");
        return sb.toString();
    }

    public static Long getDynamicObjectId(DynamicObject dy){
        Long id = 0L;
        if(dy!=null){
            // The pk must be a Long; a null object gives 0.
            id = (Long)dy.getPkValue();
        }
        return id;
    }

    public static Long getCalendarSetId(Long nodeId,String type){
        // -1 and 0 mean no node and return 0 without querying; nodeId must not be null.
        if(nodeId.equals(-1L)||nodeId.equals(0L)){
           return 0L;
        }
        String queryField = "A".equals(type) ? "org" : ( "B".equals(type)? "workshop" : "workcenter"  );
        QFilter qfilter = new QFilter("objecttype","=",type);
        qfilter.and(new QFilter(queryField,"=",nodeId));
        DynamicObject set = QueryServiceHelper.queryOne("mpdm_calendarset","id",new QFilter[] {qfilter});
        // Returns 0 when no calendar set matches the type and node.
        return set == null ? 0L : set.getLong("id");
    }

    /**
     * @description 获取当前年
     * @return int
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * @description 获取日历对象
     * @param id
     * @return DynamicObject
     */
    public static DynamicObject getCalendarData(Long id ,String selectProperties){
        // A null or 0 id returns null without touching the cache.
        if(isNullLong(id)){
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id,"mpdm_calendar",selectProperties);
    }

    /**
     * @description 获取日历对象
     * @param qf
     * @return DynamicObject
     */
    public static DynamicObject getCalendarData(QFilter qf,String selectProperties){
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_calendar",selectProperties,
                new QFilter[] {qf});
    }

    /**
     * @description 是否全部为数字
     * @param data
     * @return boolean
     */
    public static boolean isDiagitObject(Object data){
        String yearValueStr = "";
        String pattern = "^[0-9]*$";
        boolean patternFlag = true;
        // Non-string input always passes; a string passes only if made wholly of the digits 0-9,
        // so "123" is true while "12a" and "-1" are false.
        if(data instanceof String){
            yearValueStr = data.toString();
            patternFlag = Pattern.matches(pattern, yearValueStr);
        }
        return patternFlag;
    }

    /**
     * @description 设置年是否在日历在用范围
     * @param calendarId
     * @param year
     * @return boolean
     */
    public static boolean isSetCalendarAtYear(Long calendarId,int year){
        DynamicObject calendarInfo = getCalendarData(calendarId,"id,name,expiringyearfrom,expiringyearto");
        if(calendarInfo==null){
            // A missing calendar places no limit on the year.
            return true;
        }
        String start = (String) calendarInfo.get("expiringyearfrom");
        String end = (String) calendarInfo.get("expiringyearto");
        // The range is inclusive at both ends, and both year fields must hold numeric strings, or
        // parseInt throws.
        int startYear = Integer.parseInt(start);
        int endYear = Integer.parseInt(end);
        return year >= startYear && year <= endYear;
    }

    /**
     * @description 获取年的第一天的时间
     * @param year
     * @return Date
     */
    public static Date getFirstDateByYear(int year){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = DateUtils.getYearFirstDate(year);
        try {
            // Formatting to a date string and parsing it back with " 00:00:00" sets the time to
            // midnight in the default time zone; if parsing fails, the unchanged date from
            // DateUtils is returned.
            startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateFormat.format(startDate) + " 00:00:00");
        } catch (ParseException e) {
            log.error(e);
        }
        return startDate;
    }
    /**
     * @description 得到年的最后一天的时间
     * @param year
     * @return Date
     */
    public static Date getLastDateByYear(int year){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date endDate = DateUtils.getYearLastDate(year);
        try {
            // Same round trip, setting 23:59:59 with zero milliseconds.
            endDate =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateFormat.format(endDate)+" 23:59:59");
        } catch (ParseException e) {
            log.error(e);
        }
        return endDate;
    }

    /**
     * Tries each source in turn and uses a later one only while the text is still empty. The order
     * is validation messages, then the toString of all error infos, then the message of a failed
     * result, then the interaction's simple message, then the whole result's toString if it
     * failed. A successful result with none of these gives "".
     */
    public static String getErrorMsg(OperationResult operationResult) {
        StringBuilder errMsg = new StringBuilder();
        // 读出错误信息
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
            allErrorInfo.forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                errMsg.append(message);
            });
        }
        if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
            errMsg.append(operationResult.getAllErrorInfo());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess() && operationResult.getMessage() != null) {
            errMsg.append(operationResult.getMessage());
        }
        if (errMsg.length() < 1
                && operationResult.getInteractionContext() != null && operationResult.getInteractionContext().getSimpleMessage() != null) {
            errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
        }
        if (errMsg.length() < 1 && !operationResult.isSuccess()) {
            errMsg.append(operationResult.toString());
        }
        return errMsg.toString();
    }

    public static boolean checkIsExistsData(Long calendarSetId) {
        // Checks by primary key only.
        return QueryServiceHelper.exists("mpdm_calendarset",new QFilter[] {new QFilter("id","=",calendarSetId)});
    }

    public static String getNodeIdBySetId(Long calendarSetId) {
        String selectFields = "id,org,workshop,workcenter,objecttype";
        // The set must exist; a missing record makes setObj null and the next line throws.
        DynamicObject setObj = QueryServiceHelper.queryOne("mpdm_calendarset",selectFields,
                new QFilter[] {new QFilter("id","=",calendarSetId)});
        String type = setObj.getString("objecttype");
        Long orgId = setObj.getLong("org");
        Long workCenterId = setObj.getLong("workcenter");
        Long workShopId = setObj.getLong("workshop");
        return buildKeys(type,orgId,workShopId,workCenterId);
    }

    private static String buildKeys(String type,Long orgId,Long workShopId,Long workCenterId) {
        // For example, type "C" with org 5, workshop 6 and work centre 7 gives "C7".
        return "C".equals(type) ?
            type+workCenterId :
            ("B".equals(type) ? type+workShopId : type+orgId )
        ;
    }

    public static DynamicObject getOrgAndWcTreeId(Long nodeDataId,String type) {
        String fieldNumber = "C".equals(type) ? "workcenter" : ( "B".equals(type)? "workshop" : "org"  );
        String selectFields = "id,parent,type,issyncdata,org,org.name orgname,workcenter,workcenter.name workcentername,workshop,workshop.name workshopname";
        QFilter qf = new QFilter("type","=",type);
        qf.and(new QFilter(fieldNumber,"=",nodeDataId));
        // Looks up the tree node by type and linked id, returning a single row.
        DynamicObject setObj = QueryServiceHelper.queryOne("mpdm_org_workcenter_tree",selectFields
                ,new QFilter[] {qf});
        return setObj;
    }

    public static boolean checkHasNextNode(Long parentId) {
        QFilter qf = new QFilter("parent","=",parentId);
        // True if any tree node has this parent.
        return QueryServiceHelper.exists("mpdm_org_workcenter_tree",new QFilter[] {qf});
    }


    public static boolean checkHasSetData(Long nodeDataId,String type) {
        String fieldNumber = "C".equals(type) ? "workcenter" : ( "B".equals(type)? "workshop" : "org"  );
        QFilter qf = new QFilter("objecttype","=",type);
        qf.and(new QFilter(fieldNumber,"=",nodeDataId));
        // Counts only sets with at least one "entryentity" row.
        qf.and(new QFilter("entryentity.id",">",0L));
        return QueryServiceHelper.exists("mpdm_calendarset",new QFilter[] {qf});
    }
}
