/* Stand-in for the host platform: JobClient, dispatches jobs to the stand-in's scheduler. */
package kd.bos.schedule.executor;

import kd.bos.host.Jobs;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    /** Saves the sch_task row and starts the job; returns the schedule task id. */
    public static String dispatch(JobInfo job) {
        return Jobs.dispatch(job);
    }
}
