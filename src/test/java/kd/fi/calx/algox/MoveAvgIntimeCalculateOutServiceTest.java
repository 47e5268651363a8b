/*
 * Runs one outbound costing of the moving-average range once for the whole class, under the
 * settings of j1/settings.json. The first test checks the issue costs, the period balance, the
 * recent-cost row and the task. The second test drives the same data through a re-execution from
 * the task list and then a partitioned run, so its report counts build on the one report the
 * class-wide run wrote.
 */
package kd.fi.calx.algox;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.bos.host.services.Settings;

/** J3: with dbparam calc_model "B" a moving-average range is costed by the in-time service, which keeps the domain's recent cost. */
class MoveAvgIntimeCalculateOutServiceTest {
    private static final String[] FILES = {"base.json", "j1/ca.json", "j1/movavg.json", "j3/calcmodel.json"};
    /**
     * Console output of the class-wide run, kept so the first test can check the task's success
     * message.
     */
    private static String out;

    @BeforeAll
    static void run() {
        // Applied before the run, with the same settings file MovedAvgIntimeATTest uses.
        Settings.use("src/test/resources/j1/settings.json");
        out = OutCostRun.run(FILES, "CA11", "10800", "set cbxwriteerrrpt false");
    }

    @Test
    void dispatchedRunCostsTheIssuesAndKeepsTheRecentCost() {
        // The two issues are 5 at 25.00 and 15 at 125.00; together they make the 150.00 period
        // issue cost checked next, which leaves end quantity and end cost at zero.
        assertCost("MOUT-1", "5", "25");
        assertCost("MOUT-2", "8.3333333333", "125");
        Object[] bal = HostRun.rows("cal_balance", "periodissueactualcost,periodendqty,periodendactualcost", "material = 10900").get(0);
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) bal[0]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bal[1]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bal[2]));
        // The recent-cost row must point to the report with account type C and calstatus A.
        Object rptId = HostRun.rows("cal_caloutrpt", "id", "material = 10900 and accounttype = 'C' and calstatus = 'A'").get(0)[0];
        // the service writes the domain's recent cost, quantity and report in place and leaves its price (the normal flow reprices it)
        Object[] recent = HostRun.rows("cal_recentcost", "calrptid,recentqty,recentcost,price", "id = 30700").get(0);
        assertEquals(rptId, recent[0]);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) recent[1]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) recent[2]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) recent[3]));
        OutCostRun.assertTaskDone(out);
    }

    @Test
    void reexecutedAndPartitionedRunsTakeTheSameService() {
        // Re-executes the first listed task: its status must return to A, its times counter must
        // reach 1, and the material must get a second report.
        HostRun.run("list cal_task", "select 0", "do reexecute", "wait");
        Object[] task = HostRun.rows("cal_task", "status,times", null).get(0);
        assertEquals("A", task[0]);
        assertEquals(1, ((Number) task[1]).intValue());
        assertEquals(2, HostRun.rows("cal_caloutrpt", "id", "material = 10900").size());

        // No files are loaded, so the run reuses the data already loaded. With isconcurrency on,
        // the run splits into sub-tasks and its output must report one batch; ischeck is set to
        // false on row 0.
        String partitioned = OutCostRun.run(new String[0], "CA11", "10800", "set isconcurrency true", "set cbxwriteerrrpt false", "set ischeck false 0");
        assertTrue(partitioned.contains("共有1批子任务"), partitioned);
        // The sub-task is the row that is neither the main task nor re-executed.
        List<Object[]> sub = HostRun.rows("cal_task", "status", "ismaintask = false and times = 0");
        assertEquals(1, sub.size());
        assertEquals("A", sub.get(0)[0]);
        assertCost("MOUT-2", "8.3333333333", "125");
        // Each of the three runs in this class adds one report.
        assertEquals(3, HostRun.rows("cal_caloutrpt", "id", "material = 10900").size());
    }
}
