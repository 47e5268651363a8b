package kd.fi.calx.algox.matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;
import kd.bos.host.services.Settings;

/**
 * J2, the adjustment bills of the matrix flow: domain 1 receives 3 for 10.00 and sends them to domain 2 in three
 * transfers of 1 (3.33 each); the first transfer-in already has a voucher at 3.00.
 */
class MatrixEndCostDiffAdjHelperTest {

    @BeforeAll
    static void run() {
        Settings.use("src/test/resources/j2/settings.json");
        HostRun.run("load base.json", "load j2/account.json", "load j2/adjust.json", "open cal_out_calculate", "newrow entry",
                "set costaccount CA20 0", "set calrange 20800 0", "set cbxmatrix true", "do distributcal", "wait");
    }

    @Test
    void emptiedDomainLeavesItsTailOnAnNBill() {
        // 10.00 - 3 x 3.33 stays in domain 1 at quantity 0, within the org's diffrange 0.05
        assertBill("N", "J2A-TR-3", "B", "0.01");
    }

    @Test
    void voucheredTransferInGetsItsDifferenceOnAnFBill() {
        assertBill("F", "J2A-TR-1", "A", "0.33");
        List<Object[]> rec = HostRun.rows("cal_costrecord_subentity", "entry.actualcost", "billno = 'J2A-TR-1' and calbilltype = 'IN'");
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) rec.get(0)[0]));
    }

    private static void assertBill(String createType, String billNo, String bizType, String amount) {
        List<Object[]> bills = HostRun.rows("cal_costadjust_subentity", "entryentity.invbillnum,biztype,entryentity.adjustamt,billstatus",
                "createtype = '" + createType + "'");
        assertEquals(1, bills.size());
        assertEquals(billNo, bills.get(0)[0]);
        assertEquals(bizType, bills.get(0)[1]);
        assertEquals(0, new BigDecimal(amount).compareTo((BigDecimal) bills.get(0)[2]));
        assertEquals("C", bills.get(0)[3]);
    }
}
