/*
 * Reruns the task that TaskProgresssPluginTest.twoRuns leaves at status D. It loads mended data,
 * selects that task in the cal_task list and runs reexecute. The test expects the success message,
 * status A and times 1. The task must get a new schedule id whose sch_task row is COMPLETED. Its
 * progress must reach 100 with every step at A or E, and the issue bill J7-OUT must be costed at 7
 * per unit and 28 in all.
 */
package kd.fi.calx.opplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.TaskProgresssPluginTest;

/** J9: a failed task, its data mended, runs again from the task list: times + 1, a new schedule id, its progress again. */
class CalculateReExecuteOPTest {

    @Test
    void failedTaskRunsAgain() {
        TaskProgresssPluginTest.twoRuns();
        Object[] failed = HostRun.rows("cal_task", "id,taskid,progress", "status = 'D'").get(0);
        // select 2 relies on the failed task being the second row of the list as twoRuns leaves
        // the tasks.
        String out = HostRun.run("load j9/fix.json", "list cal_task", "select 2", "do reexecute", "close", "wait");
        assertTrue(out.contains("message: 出库核算: 出库核算计算成功。"), out);
        Object[] task = HostRun.rows("cal_task", "status,times,taskid", "id = " + failed[0]).get(0);
        assertEquals("A", task[0]);
        assertEquals(1, ((Number) task[1]).intValue());
        assertNotEquals(failed[1], task[2]);
        assertEquals("COMPLETED", HostRun.rows("sch_task", "status", "id = '" + task[2] + "'").get(0)[0]);
        List<Object[]> steps = HostRun.rows("cal_progress", "progress,entry.status", "id = " + failed[2]);
        assertEquals(100, ((Number) steps.get(0)[0]).intValue());
        steps.forEach(s -> assertTrue("AE".contains((String) s[1]), String.valueOf(s[1])));
        Object[] issue = HostRun.rows("cal_costrecord_subentity", "entry.unitactualcost,entry.actualcost", "billno = 'J7-OUT'").get(0);
        // 28 at 7 per unit means the bill issues 4 units.
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) issue[0]));
        assertEquals(0, new BigDecimal("28").compareTo((BigDecimal) issue[1]));
    }
}
