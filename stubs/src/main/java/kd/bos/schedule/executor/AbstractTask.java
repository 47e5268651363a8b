/* Stand-in for the host platform: AbstractTask, the class a schedule job runs. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    /** Set by the scheduler before execute: the id of the job's sch_task row. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
