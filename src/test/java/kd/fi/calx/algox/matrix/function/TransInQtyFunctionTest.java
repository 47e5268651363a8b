/*
 * Runs matrix outbound costing over the J2 data plus zeroqty.json and checks that target transfer
 * J2-ZT-1 is costed at 6. That is the whole cost of a source of quantity 0 going to its one
 * target.
 */
package kd.fi.calx.algox.matrix.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J2 with one more group: an in-queue source of quantity 0 and cost 6 whose one target receives 4. */
class TransInQtyFunctionTest {

    @Test
    void aSourceWithoutQuantityHandsItsWholeCostToTheLastTarget() {
        String out = HostRun.run("load base.json", "load j2/account.json", "load j2/transfer.json", "load j2/zeroqty.json",
                "open cal_out_calculate", "newrow entry", "set costaccount CA20 0", "set calrange 20800 0", "set cbxmatrix true",
                "set cbxwriteerrrpt false", "do distributcal", "wait");
        assertTrue(out.contains("message: 出库核算: 出库核算计算成功。"), out);
        List<Object[]> target = HostRun.rows("cal_costrecord_subentity", "entry.actualcost", "billno = 'J2-ZT-1'");
        // compareTo ignores scale, and the message shows the actual cost.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) target.get(0)[0]), String.valueOf(target.get(0)[0]));
    }
}
