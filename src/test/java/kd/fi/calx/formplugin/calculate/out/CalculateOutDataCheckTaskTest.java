/*
 * Checks how stored data-check results and the check tasks govern the outbound cost run, reading
 * back cal_datacheck_result, cal_progress steps and the OUT cost records through HostRun.rows. The
 * first test replays task 46001 with a failed pre-check loaded and expects costs of zero. It then
 * runs a new task from the form and expects its checks to pass and costs of 24 and 36. The second
 * test runs CalculateOutDataCheckTask directly and expects checktasktype B to store only a POST
 * result and A a PRE one.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J6: data checks before and after the outbound cost calculation. */
class CalculateOutDataCheckTaskTest {
    /**
     * Check-task ids matched against the checktask column of cal_datacheck_result.
     */
    private static final String PRE = "1228995490352290816";
    private static final String POST = "1234050040448761856";

    @Test
    void thePreCheckDecidesWhetherTheRunGoesOn() {
        HostRun.run("load base.json", "load j1/wavg.json", "load j6/failedcheck.json");
        // Task 46001 runs again with a failed result of its pre-check still stored: nothing is costed.
        String param = (String) HostRun.rows("cal_task", "params_tag", "id = 46001").get(0)[0];
        HostRun.run("task kd.fi.calx.formplugin.calculate.out.CalculateOutTask taskid=46001 param='" + param + "'");
        assertEquals(2, HostRun.rows("cal_datacheck_result", "id", "checkplan = 46001 and checktask = " + PRE).size());
        // Step 02 stays at B with 'fail' as its error text and step 03 ends at D; together with
        // both costs at 0 this shows the run stopped before costing.
        assertEquals("B", step(46001, "02")[0]);
        assertEquals("fail", step(46001, "02")[1]);
        assertEquals("D", step(46001, "03")[0]);
        assertCosts("0", "0");

        // A new run from the form with the pre-check item: its check passes and the run goes on.
        HostRun.run("open cal_out_calculate", "newrow entry", "set costaccount CA01 0", "set calrange 800 0", "do distributcal", "wait");
        // Relies on the form creating exactly one new task; with more, get(0) takes whichever row
        // the query returns first.
        long task = (Long) HostRun.rows("cal_task", "id", "id <> 46001").get(0)[0];
        List<Object[]> results = HostRun.rows("cal_datacheck_result", "checktask,status,entryentity.entrystatus", "checkplan = " + task);
        assertEquals(2, results.size());
        assertEquals("A", results.get(0)[2]);
        // Step 02 of the new task ends at E, where the blocked run above left it at B.
        assertEquals("E", step(task, "02")[0]);
        assertCosts("24", "36");
    }

    @Test
    void theCheckTaskRunsTheItemsOfItsType() {
        HostRun.run("load base.json", "load j6/failedcheck.json");
        String param = (String) HostRun.rows("cal_task", "params_tag", "id = 46001").get(0)[0];
        // Built with checktasktype= left open so that B and A can be appended below; maintaskid
        // 46101 differs from task 46001, so results are looked up under checkplan 46101.
        String task = "task kd.fi.calx.formplugin.calculate.out.CalculateOutDataCheckTask maintaskid=46101L params='" + param + "' checktasktype=";
        HostRun.run(task + "B");
        // After type B only the POST result exists; type A then adds the PRE one, so each type
        // runs just the items of its own type.
        assertEquals(1, HostRun.rows("cal_datacheck_result", "id", "checkplan = 46101 and checktask = " + POST).size());
        assertEquals(0, HostRun.rows("cal_datacheck_result", "id", "checkplan = 46101 and checktask = " + PRE).size());
        HostRun.run(task + "A");
        assertEquals(1, HostRun.rows("cal_datacheck_result", "id", "checkplan = 46101 and checktask = " + PRE).size());
    }

    /**
     * Returns the status and error text of the step with the given number; get(0) throws
     * IndexOutOfBoundsException when no such step exists, which fails the test.
     */
    private static Object[] step(long task, String number) {
        return HostRun.rows("cal_progress", "entry.status,entry.errorinfo_tag",
                "taskid = " + task + " and entry.step.number = '" + number + "'").get(0);
    }

    /**
     * Compares the first two OUT cost records with compareTo, so scale is ignored (24 equals
     * 24.00); rows are taken in the order HostRun.rows returns them, and fewer than two rows
     * throw.
     */
    private static void assertCosts(String first, String second) {
        List<Object[]> rows = HostRun.rows("cal_costrecord_subentity", "entry.actualcost", "calbilltype = 'OUT'");
        assertEquals(0, new BigDecimal(first).compareTo((BigDecimal) rows.get(0)[0]));
        assertEquals(0, new BigDecimal(second).compareTo((BigDecimal) rows.get(1)[0]));
    }
}
