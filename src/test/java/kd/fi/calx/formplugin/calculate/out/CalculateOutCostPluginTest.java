package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J1's form: the range selection follows the row's cost account, and a row without one stops the dispatch. */
class CalculateOutCostPluginTest {

    @Test
    void rangeNeedsTheAccountAndARowWithoutOneDispatchesNothing() {
        String out = HostRun.run("load base.json", "open cal_out_calculate", "newrow entry", "f7 calrange 0",
                "set costaccount CA01 0", "f7 calrange 0", "newrow entry", "do distributcal");
        assertTrue(out.contains("message: 请先录入成本账簿。"), out);
        assertTrue(out.contains("filter ((costaccount.id = 500 and (status = 'C')) and (enable = '1'))"), out);
        assertTrue(out.contains("message: 第2行请选择成本账簿进行出库核算。"), out);
        assertEquals(0, HostRun.rows("cal_task", "id", null).size());
    }
}
