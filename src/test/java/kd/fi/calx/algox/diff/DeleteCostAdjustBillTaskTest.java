/*
 * Runs the deletion task with parameter record 116900 on loaded data and checks that only bill
 * ADJ-13 survives, with entries 116111 and 116112 gone.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J11's removal of prior results: the task unaudits and deletes the audited adjustment bills its param names. */
class DeleteCostAdjustBillTaskTest {

    @Test
    void namedBillsGoOthersStay() {
        String out = HostRun.run("load j11/delete.json", "task kd.fi.calx.algox.diff.DeleteCostAdjustBillTask paramid=116900");
        // The host output serves as the failure message, so a failed run shows its log.
        assertTrue(out.contains("DeleteCostAdjustBillTask: COMPLETED"), out);
        List<Object[]> left = HostRun.rows("cal_costadjust_subentity", "billno", null);
        assertEquals(1, left.size());
        assertEquals("ADJ-13", left.get(0)[0]);
        assertEquals(0, HostRun.rows("cal_costadjust_subentity", "entryentity.id", "entryentity.id in (116111, 116112)").size());
    }
}
