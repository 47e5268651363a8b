/* Stand-in for the host platform: JobInfo, a job to dispatch: the task class and its parameters. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Only the task class and params are kept; the other setters store nothing, unlike the platform's
 * JobInfo, which keeps what they are given.
 */
public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public void setName(String name) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setJobType(JobType type) {
    }

    public void setAppId(String appId) {
    }

    public void setTaskDefineId(String taskDefineId) {
    }

    public void setRunByUserId(long userId) {
    }

    public void setRunByLang(Lang lang) {
    }
}
