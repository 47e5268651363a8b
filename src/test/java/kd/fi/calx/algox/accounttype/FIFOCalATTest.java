/*
 * Costs the FIFO range once for the class, then checks each issue's cost and what each receipt's
 * layer keeps in cal_balance_fifo.
 */
package kd.fi.calx.algox.accounttype;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.OutCostRun;

/** J1, FIFO in real time (range of account type E): M101 receipts 10 at 5.00 and 10 at 7.00, an issue of 12; M102 the same receipts and an issue of 25. */
class FIFOCalATTest {
    private static String out;

    @BeforeAll
    static void run() {
        out = OutCostRun.run(new String[]{"base.json", "j1/ca.json", "j1/fifo.json"}, "CA11", "10810");
    }

    @Test
    void issueTakesTheOldestLayersFirst() {
        // The issue of 12 takes all of FIN-1 (10 at 5.00 = 50) and 2 of FIN-2 (14): 64 / 12 =
        // 5.3333333333, which leaves FIN-2 with 8 at 56.
        assertCost("FOUT-1", "5.3333333333", "64");
        assertLayer("FIN-1", "0", "0");
        assertLayer("FIN-2", "8", "56");
        OutCostRun.assertTaskDone(out);
    }

    @Test
    void issueLargerThanTheLayersTakesTheirAverageAndLeavesTheLastNegative() {
        // The issue of 25 exceeds the 20 on hand, so it takes the layers' average 120 / 20 = 6,
        // giving 150. Then 20 at 120 less 25 at 150 leaves -5 at -30 on the last layer.
        assertCost("FOUT-2", "6", "150");
        assertLayer("FIN-3", "0", "0");
        assertLayer("FIN-4", "-5", "-30");
    }

    /**
     * Each receipt must have exactly one layer row.
     */
    private static void assertLayer(String billNo, String qty, String cost) {
        List<Object[]> rows = HostRun.rows("cal_balance_fifo", "endqty,endcost", "billno = '" + billNo + "'");
        assertEquals(1, rows.size(), billNo);
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) rows.get(0)[0]), billNo + " qty " + rows.get(0)[0]);
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) rows.get(0)[1]), billNo + " cost " + rows.get(0)[1]);
    }
}
