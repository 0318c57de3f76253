// Stand-in for the planning app's (msplan) resource-check task: a small working replacement written from
// its caller, the bill lists' resource check, which runs it as a real-time job.
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ExecResourceCheckTask extends AbstractTask {
    /**
     * Fills the result records of the run's tag: a bill passes a check item (the scheme itself, or an item
     * of its group) when it meets the item's condition (checkfield checkcp checkvalue); the remark names
     * the items it fails. The task's data says how many bills were checked, or that the schemes have no
     * item with a condition.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String formNum = (String) params.get("formNum");
        Map<Long, Set<Long>> srcMap = new TreeMap<>((Map<Long, Set<Long>>) params.get("srcmap"));
        DynamicObject[] results = BusinessDataServiceHelper.load("msplan_bizbillcheckresult", "*",
                new QFilter[] {new QFilter("tagid", "=", params.get("tagid"))});
        int checked = 0;
        for (DynamicObject result : results) {
            Object schemeId = result.getDynamicObject("srcresourcecheck").getPkValue();
            QFilter bill = new QFilter(result.getString("bizidtag"), "=", result.getLong("bizbillid"));
            List<String> failed = new ArrayList<>();
            boolean hasCondition = false;
            for (Map.Entry<Long, Set<Long>> item : srcMap.entrySet()) {
                DynamicObject check = BusinessDataServiceHelper.loadSingle(item.getKey(), "msplan_resourcecheck");
                if (!item.getValue().contains(schemeId) || StringUtils.isEmpty(check.getString("checkfield"))) {
                    continue;
                }
                hasCondition = true;
                QFilter condition = new QFilter(check.getString("checkfield"), check.getString("checkcp"), check.getString("checkvalue"));
                if (!QueryServiceHelper.exists(formNum, new QFilter[] {bill, condition})) {
                    failed.add(check.getString("name"));
                }
            }
            if (hasCondition) {
                result.set("checkremark", failed.isEmpty() ? "检查通过" : "不满足：" + String.join("、", failed));
                SaveServiceHelper.save(new DynamicObject[] {result});
                checked++;
            }
        }
        Map<String, Object> data = new HashMap<>();
        if (checked == 0) {
            data.put("msg", "资源检查方案没有带条件的检查项目。");
            data.put("msgType", "errorNotice");
        } else {
            data.put("msg", String.format("资源检查完成，共检查%d条数据。", checked));
            data.put("msgType", "successNotice");
            data.put("showTime", 3000);
        }
        setTaskData(data);
    }
}
