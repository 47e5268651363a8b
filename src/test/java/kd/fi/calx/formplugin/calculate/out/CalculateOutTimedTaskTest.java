/*
 * Exercises CalculateOutTimedTask, run through HostRun with fixed times and time-out parameters
 * and an hour value appended per call. @BeforeAll loads base.json once for the class, and each
 * test loads its own data on top of it. The first test makes a concurrent run and expects one
 * timed pass to set the main task to A with an end time and a check result, and a second pass to
 * change nothing in cal_task. The second test loads a stuck run and expects only task 45003 to be
 * restarted and costed.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J5: the timed task closes concurrent runs whose sub-tasks ended and restarts the ones left unfinished. */
class CalculateOutTimedTaskTest {
    /**
     * The hour value is appended per call: 24 in the first test and 876000 in the second, which,
     * if it counts hours, is 36500 days, so a stored run from far back is still reached.
     */
    private static final String TIMED = "task kd.fi.calx.formplugin.calculate.out.CalculateOutTimedTask times=3 waitTimeOutMins=30 runTimeOutMins=60 hour=";
    private static final String TASK = "cal_task";

    @BeforeAll
    static void load() {
        HostRun.run("load base.json");
    }

    @Test
    void closesTheMainTaskOnceItsSubTasksEnded() {
        HostRun.run("load j4/batches.json", "open cal_out_calculate", "newrow entry", "set costaccount CA01 0",
                "set calrange 800 0", "set isconcurrency true", "set batchmatsize 2", "set ischeck false 0", "do distributcal", "wait");
        // The tests share the data loaded once in @BeforeAll and JUnit does not fix their order,
        // so a main task with calnumber 45000, which the other test's data may add, is left out
        // and get(0) takes the run just dispatched.
        Object[] run = HostRun.rows(TASK, "id,calnumber", "ismaintask = true and status = 'B' and calnumber <> '45000'").get(0);
        Object mainId = run[0];
        // The sub-tasks keep the ids of the bills they costed for the balance update.
        StringBuilder resultIds = new StringBuilder();
        // Concatenates the result params of every sub-task of this run, matched by calnumber, so
        // the bill id may sit in any of them.
        HostRun.rows(TASK, "resultparams_tag", "ismaintask = false and calnumber = '" + run[1] + "'").forEach(r -> resultIds.append(r[0]));
        assertTrue(resultIds.toString().contains("41202"), resultIds.toString());
        HostRun.run(TIMED + 24, "wait");
        Object[] main = HostRun.rows(TASK, "status,endtime", "id = " + mainId).get(0);
        assertEquals("A", main[0]);
        assertNotNull(main[1]);
        // After the pass there is one result of the check task CalculateOutDataCheckTaskTest calls
        // POST, with the main task as its plan.
        assertEquals(1, HostRun.rows("cal_datacheck_result", "id", "checkplan = " + mainId + " and checktask = 1234050040448761856").size());

        // The snapshot covers status, times and both timestamps of every task; a second pass must
        // leave them all as they were, so a closed run is not handled again.
        String before = HostRun.run("query cal_task id,status,times,starttime,endtime");
        HostRun.run(TIMED + 24, "wait");
        assertEquals(before, HostRun.run("query cal_task id,status,times,starttime,endtime"));
    }

    @Test
    void restartsASubTaskPastItsTimeOut() {
        // A run from 2024 whose second batch never started: the look-back reaches it.
        HostRun.run("load j1/wavg.json", "load j5/stuck.json", TIMED + 876000, "wait");
        // 45001 stays at B and 45002 keeps times 0, while 45003 ends at A with times 1: only one
        // sub-task is restarted, and it is counted once.
        assertEquals("B", HostRun.rows(TASK, "status", "id = 45001").get(0)[0]);
        assertEquals(0, HostRun.rows(TASK, "times", "id = 45002").get(0)[0]);
        Object[] restarted = HostRun.rows(TASK, "status,times", "id = 45003").get(0);
        assertEquals("A", restarted[0]);
        assertEquals(1, restarted[1]);
        // Costs are read by position, OUT-1 first; 24 and 36 are the same values
        // CalculateOutDataCheckTaskTest expects after loading j1/wavg.json.
        List<Object[]> costs = HostRun.rows("cal_costrecord_subentity", "entry.actualcost", "billno in ('OUT-1', 'OUT-2')");
        assertEquals(0, new BigDecimal("24").compareTo((BigDecimal) costs.get(0)[0]));
        assertEquals(0, new BigDecimal("36").compareTo((BigDecimal) costs.get(1)[0]));
        // The main task has no end time, unlike the first test, where the timed pass closed it.
        assertNull(HostRun.rows(TASK, "endtime", "id = 45001").get(0)[0]);
    }
}
