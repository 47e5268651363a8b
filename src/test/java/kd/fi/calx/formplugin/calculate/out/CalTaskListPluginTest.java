/*
 * Drives the cal_task list through HostRun after TaskProgresssPluginTest.twoRuns has stored tasks,
 * and checks the text HostRun returns. The first test takes the finished calculation task (status
 * and tasktype 'A'). It expects that task's progress link to open its cal_progress record and the
 * check-result and material buttons to list that task's data. It also expects the messages for no
 * check results and for more than one selected task. The second test expects pageType=A to filter
 * the list to tasktype 'A'.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.TaskProgresssPluginTest;

/** J8: the task list opens a task's progress, check results and materials; pageType "A" keeps calculation tasks. */
class CalTaskListPluginTest {

    @BeforeAll
    static void runs() {
        // Runs once for the whole class, so both tests see the same tasks; the counts asserted
        // below (3 rows in the list, 2 with tasktype 'A') depend on what this call stores.
        TaskProgresssPluginTest.twoRuns();
    }

    @Test
    void rowsOpenProgressChecksAndMaterials() {
        // Column [0] is the task id and [1] the id of its cal_progress record, which is what the
        // progress link is expected to open.
        Object[] done = HostRun.rows("cal_task", "id,progress", "status = 'A' and tasktype = 'A'").get(0);
        String out = HostRun.run("list cal_task", "link progress_progress 1", "close",
                "select 1", "click bar_checkresult", "close", "click bar_material", "close",
                "select 2", "click bar_checkresult", "click bar_material", "select 1 2", "click bar_checkresult",
                "link progress_progress 0", "close");
        assertTrue(out.contains("(3 rows)"), out);
        assertTrue(out.contains("opened form cal_progress " + done[1] + " (MainNewTabPage)\nform cal_progress " + done[1] + ":\n  id: " + done[1]
                + "\n  taskid: " + done[0] + "\n  progress: 100"), out);
        // The script follows a progress link twice, yet exactly one cal_progress form may open in
        // the whole output.
        assertEquals(1, out.split("opened form cal_progress").length - 1, out);
        // (?s) lets .* cross newlines; the check-result list must show two rows for the finished
        // task, the first with the check-task id that CalculateOutDataCheckTaskTest calls PRE and
        // the second with POST.
        assertTrue(out.matches("(?s).*\\[0\\] \\d+ \\| " + done[0] + " \\| 1228995490352290816 .*\\[1\\] \\d+ \\| " + done[0] + " \\| 1234050040448761856 .*"), out);
        assertTrue(out.contains("list bd_material: filter id in (900)\n  row | id | number | name\n  [0] 900 | M001 | Mat 1\n  (1 rows)"), out);
        // bar_material is clicked twice in the script, for row 1 and for row 2, but the material
        // list may open only once.
        assertEquals(1, out.split("opened list bd_material").length - 1, out);
        assertTrue(out.contains("message: 无检查结果。"), out);
        assertTrue(out.contains("message: 请仅选择一条任务联查结果。"), out);
    }

    @Test
    void pageTypeAKeepsCalculationTasks() {
        String out = HostRun.run("list cal_task pageType=A", "close");
        assertTrue(out.contains("list cal_task: filter tasktype = 'A'"), out);
        assertTrue(out.contains("(2 rows)"), out);
    }
}
