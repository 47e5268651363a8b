package kd.fi.calx.algox.accounttype;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.OutCostRun;

/**
 * J1, standard cost (range of account type D, standard 6.00): a transfer brings 10 into the standard-cost warehouse
 * at the actual 70.00 its weighted-average source issue costs; the receipt's 10.00 over standard goes to an audited
 * difference bill. The issue of 4 keeps the standard 24.00 it was recorded with: the code costs only destination rows.
 */
class StandardCostCalATTest {

    @Test
    void receiptOverStandardGetsAnAuditedDifferenceBill() {
        String out = OutCostRun.run(new String[]{"base.json", "j1/ca.json", "j1/stdcost.json"}, "CA12", null);
        assertCost("STOUT-1", "7", "70");
        assertCost("SOUT-1", "6", "24");
        List<Object[]> bills = HostRun.rows("cal_stdcostdiffbill", "billstatus,entryentity.invbillentryid,entryentity.adjustamt", null);
        assertEquals(1, bills.size());
        assertEquals("C", bills.get(0)[0]);
        assertEquals(10133L, ((Number) bills.get(0)[1]).longValue());
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) bills.get(0)[2]));
        OutCostRun.assertTaskDone(out);
    }
}
