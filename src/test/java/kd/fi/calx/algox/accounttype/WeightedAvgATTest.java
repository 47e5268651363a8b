/*
 * Loads the weighted-average data and runs distributcal through the form. It then checks both
 * issue rows, the task status, the progress and the success message.
 */
package kd.fi.calx.algox.accounttype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J1, weighted average: the outbound cost form's distributcal costs the issues at the period's average. */
class WeightedAvgATTest {

    @Test
    void issuesTakeThePeriodAverage() {
        // The command lines are given straight to HostRun, in the same sequence OutCostRun builds.
        String out = HostRun.run("load base.json", "load j1/wavg.json", "open cal_out_calculate", "newrow entry",
                "set costaccount CA01 0", "set calrange 800 0", "do distributcal", "wait");
        List<Object[]> rows = HostRun.rows("cal_costrecord_subentity",
                "billno,entry.unitactualcost,entry.actualcost,entry.subentrycostelement.sub_actualcost", "calbilltype = 'OUT'");
        // Rows are checked by position, so OUT-1 must come back first. Both issues take the period
        // average of 6: 4 at 24 and 6 at 36.
        assertEquals(2, rows.size());
        assertCost(rows.get(0), "OUT-1", "6", "24");
        assertCost(rows.get(1), "OUT-2", "6", "36");
        assertEquals("A", HostRun.rows("cal_task", "status", null).get(0)[0]);
        assertEquals(100, ((Number) HostRun.rows("cal_progress", "progress", null).get(0)[0]).intValue());
        assertTrue(out.contains("message: 出库核算: 出库核算计算成功。"), out);
    }

    /**
     * Checks one row by position: bill number, unit cost, actual cost, and the sub-element cost,
     * which must equal the actual cost.
     */
    private static void assertCost(Object[] row, String billNo, String unit, String cost) {
        assertEquals(billNo, row[0]);
        assertEquals(0, new BigDecimal(unit).compareTo((BigDecimal) row[1]));
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) row[2]));
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) row[3]));
    }
}
