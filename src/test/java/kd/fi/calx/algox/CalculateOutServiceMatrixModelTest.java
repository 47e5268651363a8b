package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J2: a calculateout_model other than "A" takes the matrix flow though the form's matrix box stays off. */
class CalculateOutServiceMatrixModelTest {

    @Test
    void modelOtherThanAIsCostedByMatrix() {
        HostRun.run("load base.json", "load j2/account.json", "load j2/transfer.json", "load j2/model.json", "open cal_out_calculate",
                "newrow entry", "set costaccount CA20 0", "set calrange 20800 0", "do distributcal", "wait");
        // the transfers into each domain carry the other domain's solved cost (the normal flow leaves them at 0)
        List<Object[]> rows = HostRun.rows("cal_costrecord_subentity", "billno,entry.actualcost", "billno like 'J2-TR%' and calbilltype = 'IN'");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("25.91").compareTo((BigDecimal) rows.get(0)[1]));
        assertEquals(0, new BigDecimal("12.18").compareTo((BigDecimal) rows.get(1)[1]));
    }
}
