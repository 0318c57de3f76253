// Stand-in for the host platform: runs a real-time job with its progress form. Here the task runs at
// once, in this process; when it ends the form closes, and the close callback gets
// {"taskinfo": the TaskInfo as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        Host.print("job: " + info.getCaption());
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        try {
            AbstractTask runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            runner.execute(RequestContext.get(), job.getParams());
            task.setStatus("COMPLETED");
            task.setData(SerializationUtils.toJsonString(runner.getTaskData()));
        } catch (Exception e) {
            task.setStatus("FAILED");
            Host.print("job failed: " + e.getMessage());
        }
        if (info.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(task));
            ((FormView) view).callBack(info.getCloseCallBack(), returnData);
        }
    }
}
