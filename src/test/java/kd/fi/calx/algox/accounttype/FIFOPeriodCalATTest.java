/*
 * Runs the period FIFO costing with fifo_period set, then checks the issue cost, the one layer
 * left holding stock, and the quantity taken from each receipt.
 */
package kd.fi.calx.algox.accounttype;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.OutCostRun;

/** J1, FIFO by period (range of account type G, run mode fifo_period on): receipts 10 at 5.00 and 10 at 7.00, an issue of 12. */
class FIFOPeriodCalATTest {

    @Test
    void issueTakesThePeriodsOldestLayersAndRecordsWhichReceiptsItUsed() {
        String out = OutCostRun.run(new String[]{"base.json", "j1/ca.json", "j1/fifoperiod.json"}, "CA11", "10820", "set fifo_period 1");
        assertCost("GOUT-1", "5.3333333333", "64");
        // Only layers with stock pass the filter: GIN-1 is used up, and GIN-2 keeps 10 - 2 = 8 at
        // 70 - 14 = 56 in period 202401.
        List<Object[]> layers = HostRun.rows("cal_balance_fifo_period", "billno,endqty,endcost,period", "endqty <> 0");
        assertEquals(1, layers.size());
        assertEquals("GIN-2", layers.get(0)[0]);
        assertEquals(0, new BigDecimal("8").compareTo((BigDecimal) layers.get(0)[1]));
        assertEquals(0, new BigDecimal("56").compareTo((BigDecimal) layers.get(0)[2]));
        assertEquals(202401L, ((Number) layers.get(0)[3]).longValue());
        // The issue's 12 must be recorded as 10 from GIN-1 and 2 from GIN-2; receipts it did not
        // use have sumoutqty 0 and are filtered out.
        List<Object[]> used = HostRun.rows("cal_inoutrelation", "inbillnunber,sumoutqty", "sumoutqty <> 0");
        assertEquals(2, used.size());
        for (Object[] in : used) {
            assertEquals(0, new BigDecimal("GIN-1".equals(in[0]) ? "10" : "2").compareTo((BigDecimal) in[1]), in[0] + " used " + in[1]);
        }
        OutCostRun.assertTaskDone(out);
    }
}
