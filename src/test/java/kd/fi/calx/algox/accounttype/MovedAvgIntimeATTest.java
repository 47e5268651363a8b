package kd.fi.calx.algox.accounttype;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.bos.host.services.Settings;
import kd.fi.calx.algox.OutCostRun;

/**
 * J1, moving average (range of account type C) on the old balance model, where the project's BalanceCalculator
 * writes the balances. M101: receipts and issues as in the issue; M102: an issue from empty stock, a receipt that
 * turns the stock positive and a designated-cost issue that empties it.
 */
class MovedAvgIntimeATTest {
    private static String out;

    @BeforeAll
    static void run() {
        Settings.use("src/test/resources/j1/settings.json");
        out = OutCostRun.run(new String[]{"base.json", "j1/ca.json", "j1/movavg.json", "j1/movprice.json"}, "CA11", "10800",
                "set cbxwriteerrrpt false");
    }

    @Test
    void issuesTakeTheRunningAverageAndTheLastTakesWhatIsLeft() {
        assertCost("MOUT-1", "5", "25");
        assertCost("MOUT-2", "8.3333333333", "125");
        Object[] bal = HostRun.rows("cal_balance", "periodissueqty,periodissueactualcost,periodendqty,periodendactualcost,"
                + "entryentity.sub_periodendactualcost", "material = 10900").get(0);
        assertArrayEquals(new int[]{20, 150, 0, 0, 0}, bal2ints(bal));
        List<Object[]> rpt = HostRun.rows("cal_caloutrpt", "accounttype,calstatus,entry.outstr", "material = 10900 and entry.billnumber = 'MOUT-2'");
        assertEquals(1, rpt.size());
        assertEquals("C", rpt.get(0)[0]);
        assertEquals("A", rpt.get(0)[1]);
        assertEquals("15.00*8.3333333333=125.00", rpt.get(0)[2]);
        OutCostRun.assertTaskDone(out);
    }

    @Test
    void zeroPriceTakesThePriceSourceAndStockTurnedPositiveIsAdjustedByABill() {
        // the issue from empty stock takes the last recorded unit cost (the December receipt's 5.00)
        assertCost("POUT-1", "5", "15");
        // -3 at -15.00 plus 4 at 8.00 leaves 1 at -7.00: a bill adjusts it to the receipt's unit cost 2.00
        Object[] bill = adjustBill("PIN-1");
        assertEquals(0, new BigDecimal("-9").compareTo((BigDecimal) bill[0]));
        assertEquals("C", bill[1]);
        assertEquals("N", bill[2]);
    }

    @Test
    void residueOfADesignatedIssueGoesToABillOfTheIssuesOwnType() {
        assertCost("POUT-2", "3", "3");
        Object[] bill = adjustBill("POUT-2");
        assertEquals(0, new BigDecimal("-1").compareTo((BigDecimal) bill[0]));
        assertEquals("im_OtherOutBill_STD_BT_S", bill[3]);
    }

    private static Object[] adjustBill(String billNo) {
        List<Object[]> rows = HostRun.rows("cal_costadjustbill", "entryentity.adjustamt,billstatus,createtype,billtype.number",
                "entryentity.invbillnum = '" + billNo + "'");
        assertTrue(rows.size() == 1, billNo + ": " + rows.size());
        return rows.get(0);
    }

    private static int[] bal2ints(Object[] row) {
        int[] v = new int[row.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = ((BigDecimal) row[i]).intValueExact();
        }
        return v;
    }
}
