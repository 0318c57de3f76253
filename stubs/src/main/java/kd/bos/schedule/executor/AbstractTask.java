// Stand-in for the host platform: the base of a scheduled task; the scheduler (the console's `task`)
// creates it and calls execute with the session's context and the schedule's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> taskData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** The data the task hands back to whoever waits for it (a job form's caller gets it as TaskInfo data). */
    public Map<String, Object> getTaskData() {
        return taskData;
    }

    protected void setTaskData(Map<String, Object> taskData) {
        this.taskData = taskData;
    }
}
