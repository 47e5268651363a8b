/* Stand-in for the host platform: the scheduler. A dispatched job gets its sch_task row (SCHEDULED) at
 * once; a moment later (after the dispatcher's transaction, if any, ends) it runs on a thread of its own
 * with the dispatcher's request context (RUNNING), and its end is recorded (COMPLETED, or FAILED with an
 * sch_errorjob row). The start's `task CLASS [k=v ..]` runs a task class this way and waits for it;
 * `wait` waits for every dispatched job. Both print each job's end state. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ExceptionUtils;

public final class Jobs {
    /** How long the scheduler takes to pick a dispatched job up. */
    private static final long PICKUP_MILLIS = 300;
    private static final List<Job> JOBS = new ArrayList<>();

    private static final class Job {
        final String id = String.valueOf(Database.nextId());
        final JobInfo info;
        volatile String state = "SCHEDULED";
        volatile Throwable error;
        boolean printed;

        Job(JobInfo info) {
            this.info = info;
        }

        boolean ended() {
            return "COMPLETED".equals(state) || "FAILED".equals(state);
        }

        String line() {
            String cls = info.getTaskClassname();
            return "job " + id + " " + cls.substring(cls.lastIndexOf('.') + 1) + ": " + state + (error == null ? "" : ": " + error);
        }
    }

    private Jobs() {
    }

    /** `task CLASS [k=v ..]` (a value such as 12L is a Long, one in 'single quotes' the text between them, others are text) or `wait`. */
    public static void run(String cmd, List<String> args) throws InterruptedException {
        if ("wait".equals(cmd)) {
            waitAll();
            return;
        }
        JobInfo info = new JobInfo();
        info.setTaskClassname(args.get(0));
        Map<String, Object> params = new HashMap<>();
        for (String kv : args.subList(1, args.size())) {
            String k = kv.substring(0, kv.indexOf('='));
            String v = kv.substring(kv.indexOf('=') + 1);
            params.put(k, v.matches("-?\\d+L") ? (Object) Long.valueOf(v.substring(0, v.length() - 1)) : v.matches("(?s)'.*'") ? v.substring(1, v.length() - 1) : v);
        }
        info.setParams(params);
        Job job = start(info);
        synchronized (JOBS) {
            while (!job.ended()) {
                JOBS.wait();
            }
            print(job);
        }
    }

    /** Waits until every dispatched job (and every job those dispatch) has ended; prints their end states. */
    public static void waitAll() throws InterruptedException {
        synchronized (JOBS) {
            while (JOBS.stream().anyMatch(j -> !j.ended())) {
                JOBS.wait();
            }
            JOBS.forEach(Jobs::print);
        }
    }

    private static void print(Job job) {
        if (!job.printed) {
            job.printed = true;
            System.out.println(job.line());
        }
    }

    public static String dispatch(JobInfo info) {
        return start(info).id;
    }

    private static Job start(JobInfo info) {
        Job job = new Job(info);
        record(job, job.state);
        synchronized (JOBS) {
            JOBS.add(job);
        }
        RequestContext ctx = RequestContext.get();
        Database.onEnd(rolledBack -> {
            Thread t = new Thread(() -> run(job, ctx), "job-" + job.id);
            t.setDaemon(true);
            t.start();
        });
        return job;
    }

    private static void run(Job job, RequestContext ctx) {
        RequestContext.set(ctx);
        String end = "COMPLETED";
        try {
            Thread.sleep(PICKUP_MILLIS);
            job.state = "RUNNING";
            record(job, job.state);
            AbstractTask task = (AbstractTask) Class.forName(job.info.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(job.id);
            task.execute(ctx, job.info.getParams());
        } catch (Throwable e) {
            job.error = e;
            end = "FAILED";
            System.err.println("job " + job.id + " failed:");
            e.printStackTrace();
        }
        try {
            record(job, end);
        } finally {
            synchronized (JOBS) {
                job.state = end;
                JOBS.notifyAll();
            }
        }
    }

    /** Writes the job's sch_task row (and its sch_errorjob row when it failed) in a transaction of its own. */
    private static void record(Job job, String state) {
        Database.Frame tx = Database.begin(true);
        try {
            DynamicObject row = Orm.loadRef("sch_task", job.id);
            if (row == null) {
                row = new DynamicObject(Meta.entity("sch_task"));
                row.set("id", job.id);
                row.set("runat", "localhost");
            }
            row.set("status", state);
            if (row.getDynamicObjectType().getProperties().get("runtime") != null) {
                row.set("runtime", new Date());
            }
            DynamicObject error = null;
            if (job.error != null) {
                error = new DynamicObject(Meta.entity("sch_errorjob"));
                error.set("ftaskid", job.id);
                error.set("ferrorreason", ExceptionUtils.getExceptionStackTraceMessage(job.error));
            }
            Orm.save(error == null ? new DynamicObject[]{row} : new DynamicObject[]{row, error});
        } catch (RuntimeException e) {
            Database.markRollback(tx);
            throw e;
        } finally {
            Database.end(tx);
        }
    }
}
