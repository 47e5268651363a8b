package kd.fi.calx.algox.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Database;
import kd.bos.host.HostRun;

/**
 * J2, weighted average by matrix: two cost domains (storage orgs) of one material linked by transfers. Domain 1 receives
 * 10 for 50.00 and 2 from domain 2, domain 2 receives 5 for 35.00 and 5 from domain 1, so 12·p1 = 50 + 2·p2 and
 * 10·p2 = 35 + 5·p1: p1 = 57/11, p2 = 67/11.
 */
class CalOutByMatrixServiceTest {

    @Test
    void transfersAndIssuesTakeTheJointlySolvedPrices() {
        String out = HostRun.run("load base.json", "load j2/account.json", "load j2/transfer.json", "open cal_out_calculate",
                "newrow entry", "set costaccount CA20 0", "set calrange 20800 0", "set cbxmatrix true", "set cbxwriteerrrpt false",
                "do distributcal", "wait");
        assertTrue(out.contains("message: 出库核算: 出库核算计算成功。"), out);
        List<Object[]> rows = HostRun.rows("cal_costrecord_subentity", "billno,storageorgunit,entry.unitactualcost,entry.actualcost",
                "billno like 'J2-TR%' or billno like 'J2-OUT%'");
        assertEquals(7, rows.size());
        // transfer 1 out of domain 1 and into domain 2, transfer 2 out of domain 2 and into domain 1
        assertCost(rows.get(0), "J2-TR-1", 20101L, "5.1818181818", "25.91");
        assertCost(rows.get(1), "J2-TR-1", 20102L, "5.182", "25.91");
        assertCost(rows.get(2), "J2-TR-2", 20102L, "6.0909090909", "12.18");
        assertCost(rows.get(3), "J2-TR-2", 20101L, "6.09", "12.18");
        assertCost(rows.get(4), "J2-OUT-1", 20101L, "5.1818181818", "20.73");
        // domain 2's issues of 3 and 5 are costed as 8 at p2 (48.73), the cent of rounding going to the larger one
        assertCost(rows.get(5), "J2-OUT-2", 20102L, "6.0909090909", "18.27");
        assertCost(rows.get(6), "J2-OUT-3", 20102L, "6.092", "30.46");
        assertEquals(2, HostRun.rows("cal_caloutrpt", "id", "calstatus = 'A'").size());
        List<Object[]> details = Database.rows("select distinct fsortlistid from t_cal_caloutrpt_dtl", new Object[0]);
        assertEquals("900#20500#202401#20800", details.get(0)[0]);
        assertEquals(1, details.size());
    }

    private static void assertCost(Object[] row, String billNo, long org, String unit, String cost) {
        assertEquals(billNo, row[0]);
        assertEquals(org, ((Number) row[1]).longValue());
        assertEquals(0, new BigDecimal(unit).compareTo((BigDecimal) row[2]), row[2] + " " + billNo);
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) row[3]), row[3] + " " + billNo);
    }
}
