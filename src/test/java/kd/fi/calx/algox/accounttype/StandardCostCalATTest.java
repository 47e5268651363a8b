package kd.fi.calx.algox.accounttype;

import static kd.fi.calx.algox.OutCostRun.assertCost;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.fi.calx.algox.CalCulateOutParams;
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

    /** A row without a range takes every range of the account; a later row's materials for one of them stay there. */
    @Test
    void aRowForOneRangeDoesNotWidenTheOthers() {
        HostRun.run("load base.json", "load j1/ca.json", "load j1/stdcost.json");
        CalCulateOutParams param = new CalCulateOutParams();
        param.addEntry(10501L, null, new HashSet<>(Set.of(1L)));
        param.addEntry(10501L, 10830L, new HashSet<>(Set.of(2L)));
        assertEquals(Set.of(1L, 2L), param.getEntrys().get("10501#10830").getMaterialIdSet());
        assertEquals(Set.of(1L), param.getEntrys().get("10501#10831").getMaterialIdSet());
    }
}
