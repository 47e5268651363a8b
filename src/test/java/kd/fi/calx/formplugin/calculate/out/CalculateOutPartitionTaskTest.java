/*
 * Runs a concurrent outbound calculation on the j4/batches.json data with at most 2 materials and
 * 4 rows per batch, then checks the tasks and cost records it leaves. The main task is expected to
 * stay at status B while both sub-tasks end at A, each sub-task's params holding one material set.
 * A second dispatch on the same account is expected to be refused and to add no task.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;

/** J4: a concurrent run cuts the materials into batches, each costed by a sub-task under one main task. */
class CalculateOutPartitionTaskTest {

    @Test
    void batchesAreCostedBySubTasksAndTheAccountStaysBusy() throws IOException {
        String out = HostRun.run("load base.json", "load j4/batches.json", "open cal_out_calculate", "newrow entry",
                "set costaccount CA01 0", "set calrange 800 0", "set isconcurrency true", "set batchmatsize 2",
                "set batchrowsize 4", "set ischeck false 0", "do distributcal", "wait");
        assertTrue(out.contains("共有2批子任务"), out);
        // Status B on the main task is what keeps the account busy for the refused dispatch at the
        // end.
        assertEquals("B", HostRun.rows("cal_task", "status", "ismaintask = true").get(0)[0]);
        // M401 and M404 share a sort result group; a batch takes up to 2 materials and 4 rows.
        Set<Set<Object>> batches = new HashSet<>();
        for (Object[] sub : HostRun.rows("cal_task", "status,params_tag", "ismaintask = false")) {
            assertEquals("A", sub[0]);
            // params_tag holds CalCulateOutParams as JSON; only the first entry's material ids are
            // collected, so each sub-task is assumed to carry one entry.
            CalCulateOutParams param = JSONUtils.cast((String) sub[1], CalCulateOutParams.class);
            assertTrue(param.isSubTask());
            batches.add(param.getEntrys().values().iterator().next().getMaterialIdSet());
        }
        // Set equality ignores the order of batches: one batch holds 41001 and 41004, the pair the
        // comment above names, and the other holds 41002 and 41003.
        assertEquals(Set.of(Set.of(41001L, 41004L), Set.of(41002L, 41003L)), batches);
        List<Object[]> costs = HostRun.rows("cal_costrecord_subentity", "entry.material.number,entry.actualcost", "billno = 'OUT-41'");
        String[][] expected = {{"M401", "24"}, {"M402", "10"}, {"M403", "55"}, {"M404", "12"}};
        // Rows are compared by position, so this relies on the OUT-41 records coming back in the
        // order M401 to M404; compareTo ignores scale.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], costs.get(i)[0]);
            assertEquals(0, new BigDecimal(expected[i][1]).compareTo((BigDecimal) costs.get(i)[1]));
        }

        out = HostRun.run("do distributcal", "wait");
        assertTrue(out.contains("message: 出库核算: 同一账簿下存在正在运行出库核算任务，请稍后再试。"), out);
        // Three tasks in all, the main task and its two sub-tasks, so the refused dispatch added
        // none.
        assertEquals(3, HostRun.rows("cal_task", "id", null).size());
    }
}
