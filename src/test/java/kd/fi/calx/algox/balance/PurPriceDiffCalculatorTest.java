/*
 * Tests the purchase price difference calculator on data loaded once for the class: the example's
 * recorded call sequence, whose step outputs are compared, and direct calls that post adjustment
 * bills one at a time and read back the cal_purpricediff rows of material 150903. Both tests read
 * the single data set that data() loads.
 */
package kd.fi.calx.algox.balance;

import static kd.fi.calx.algox.balance.BalanceCalculatorTest.assertStep;
import static kd.fi.calx.algox.balance.BalanceCalculatorTest.capture;
import static kd.fi.calx.algox.balance.BalanceCalculatorTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J15: the purchase price differences of adjustment bills in t_cal_purpricediff and its detail. */
class PurPriceDiffCalculatorTest {
    /**
     * Column order for texts(); the expected strings below give the values of these fields in this
     * order, joined with " | ".
     */
    private static final String FIELDS = "period,endperiod,createtype,periodbegincostdiff,periodincostdiff,periodissuecostdiff,periodendcostdiff";

    @BeforeAll
    static void data() {
        // The example's own data goes in first, and the j15 rows are loaded on top of it.
        BalanceCallsExample.load();
        HostRun.run("load j15/pricediff.json");
    }

    @Test
    void exampleDifferenceComesAndGoes() {
        String out = capture(BalanceCallsExample::purPriceDiffCalls);
        assertStep(out, "updatePurPriceDiff4CostAdjust:", "202401 | 900 | M | 3 | 0 | 3", "773175233367685120 | 3 | 0 | 3");
        // Deleting the bill that the previous step added brings both the header row and the detail
        // row back to zeros.
        assertStep(out, "updatePurPriceDiff4CostAdjustDel", "202401 | 900 | M | 0 | 0 | 0", "773175233367685120 | 0 | 0 | 0");
    }

    @Test
    void differencesCarryToLaterPeriodsAndIssues() {
        PurPriceDiffCalculator ppd = new PurPriceDiffCalculator();
        ppd.updatePurPriceDiff4CostAdjust(new Object[]{150511L});
        ppd.updatePurPriceDiff4CostAdjust(new Object[]{150512L});
        // The 202312 row ends at 2 and closes at 202401; the open row (end 999999) begins with
        // that 2 and takes 3 in: 2 + 3 - 0 = 5.
        assertEquals(List.of("202312 | 202401 | M | 0 | 2 | 0 | 2", "202401 | 999999 | M | 2 | 3 | 0 | 5"), texts("cal_purpricediff", FIELDS, "material = 150903"));
        ppd.updatePurPriceDiff4CostAdjust(new Object[]{150513L});
        // Bill 150513 issues 1.5, so 2 + 3 - 1.5 = 3.5, and the earlier period's row is left as it
        // was.
        assertEquals(List.of("202312 | 202401 | M | 0 | 2 | 0 | 2", "202401 | 999999 | M | 2 | 3 | 1.5 | 3.5"), texts("cal_purpricediff", FIELDS, "material = 150903"));
        ppd.updatePurPriceDiff4CostAdjust(new Object[]{150111L});
        // Posting bill 150111 must not leave any row with createtype B.
        assertTrue(HostRun.rows("cal_purpricediff", "id", "createtype = 'B'").isEmpty());
    }
}
