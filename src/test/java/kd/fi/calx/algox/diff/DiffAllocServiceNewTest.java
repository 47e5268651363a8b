/*
 * Drives the allocation wizard with host commands three times over one data set. The first run
 * checks the report's balance and rate rows and the single issue bill. The second checks that a
 * rerun replaces that bill. The third runs as a background job and checks the success message and
 * that the status of all three run records is B.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J11: the wizard's alloc gives the issue its share of the receipt's standard cost difference, run after run. */
class DiffAllocServiceNewTest {
    /**
     * Wizard script: one entry row with account CA01 and range 110800, then alloc and wait until
     * it finishes.
     */
    private static final String[] ALLOC = {"open calx_diffallocwizard", "newrow entryentity", "set costaccount CA01 0",
            "set calrange 110800 0", "do alloc", "wait"};

    @Test
    void issueTakesItsShareOfTheDifference() {
        HostRun.run("load base.json", "load j11/std.json");
        HostRun.run(ALLOC);
        Object firstBill = issueBill();
        // The report row shows the receipt's balance after the issue: 10.00 - 4.00 = 6.00.
        assertEquals(1, HostRun.rows("calx_diffallocrpt", "id", "entryentity.balancestr = '10.00-4.00=6.00'").size());
        // The transfer-out rate is compared with compareTo, so a scale such as 1.00 still equals
        // one.
        assertEquals(0, BigDecimal.ONE.compareTo(new BigDecimal((String) HostRun.rows("calx_diffallocrpt", "entryentity.instr",
                "entryentity.billtypestr = '本期转出差异率'").get(0)[0])));

        HostRun.run(ALLOC);
        // issueBill still finds exactly one W bill but with a new id, so the rerun replaces the
        // earlier bill instead of adding one.
        assertNotEquals(firstBill, issueBill());

        String out = HostRun.run("set runjob true", "do alloc", "wait");
        assertTrue(out.contains("message: 差异分摊: 差异分摊成功:"), out);
        issueBill();
        // One record per run, three runs, every status B.
        assertEquals(List.of("B", "B", "B"), HostRun.rows("calx_diffallocrc", "status", null).stream().map(r -> r[0]).toList());
    }

    /** The one allocation bill: the issue row OUT-11 with 4.00; returns its id. */
    private static Object issueBill() {
        List<Object[]> rows = HostRun.rows("cal_stdcostdiffbill", "id,entryentity.invbillnum,entryentity.adjustamt,entryentity.diff_g",
                "createtype = 'W'");
        assertEquals(1, rows.size());
        assertEquals("OUT-11", rows.get(0)[1]);
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) rows.get(0)[2]));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) rows.get(0)[3]));
        return rows.get(0)[0];
    }
}
