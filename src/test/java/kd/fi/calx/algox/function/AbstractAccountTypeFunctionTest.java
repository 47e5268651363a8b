package kd.fi.calx.algox.function;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.OutCostRun;

/** J1, special price (F): a material's own account type overrides its range's and is costed by WeightedAvgAT under the spprice run mode. */
class AbstractAccountTypeFunctionTest {

    @Test
    void materialOfSpecialPriceIsCostedThoughWeightedAverageIsOff() {
        String out = OutCostRun.run(new String[]{"base.json", "j1/ca.json", "j1/wavg.json", "j1/spprice.json"}, "CA01", "800",
                "set weightavg 0", "set cbxwriteerrrpt false");
        assertCost("OUT-1", "6", "24");
        assertCost("OUT-2", "6", "36");
        List<Object[]> rpt = HostRun.rows("cal_caloutrpt", "accounttype,calstatus", "material = 900");
        assertEquals(1, rpt.size());
        assertEquals("F", rpt.get(0)[0]);
        assertEquals("A", rpt.get(0)[1]);
        OutCostRun.assertTaskDone(out);
    }
}
