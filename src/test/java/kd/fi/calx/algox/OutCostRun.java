package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.host.HostRun;

/** Test helper for J1/J3: runs the outbound cost form as a user does and reads the costed rows. */
public final class OutCostRun {
    private OutCostRun() {
    }

    /** Loads the files, fills one entry row with the cost account and range, applies the form settings, runs distributcal. */
    public static String run(String[] files, String costAccount, String calRange, String... settings) {
        List<String> lines = new ArrayList<>();
        Arrays.stream(files).forEach(f -> lines.add("load " + f));
        lines.addAll(Arrays.asList("open cal_out_calculate", "newrow entry", "set costaccount " + costAccount + " 0"));
        if (calRange != null) {
            lines.add("set calrange " + calRange + " 0");
        }
        lines.addAll(Arrays.asList(settings));
        lines.addAll(Arrays.asList("do distributcal", "wait"));
        return HostRun.run(lines.toArray(new String[0]));
    }

    /** Asserts a bill's unit cost and actual cost, and that its cost sub-element row holds the same actual cost. */
    public static void assertCost(String billNo, String unit, String cost) {
        List<Object[]> rows = HostRun.rows("cal_costrecord_subentity",
                "entry.unitactualcost,entry.actualcost,entry.subentrycostelement.sub_actualcost", "billno = '" + billNo + "'");
        assertEquals(1, rows.size(), billNo);
        assertEquals(0, new BigDecimal(unit).compareTo((BigDecimal) rows.get(0)[0]), billNo + " unit cost " + rows.get(0)[0]);
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) rows.get(0)[1]), billNo + " cost " + rows.get(0)[1]);
        assertEquals(0, new BigDecimal(cost).compareTo((BigDecimal) rows.get(0)[2]), billNo + " sub-element cost " + rows.get(0)[2]);
    }

    /** Asserts the task ended with status A, its progress at 100 with every step done, and one message sent. */
    public static void assertTaskDone(String out) {
        assertEquals("A", HostRun.rows("cal_task", "status", null).get(0)[0]);
        for (Object[] step : HostRun.rows("cal_progress", "progress,entry.status", null)) {
            assertEquals(100, ((Number) step[0]).intValue());
            assertTrue("A".equals(step[1]) || "E".equals(step[1]), "step status " + step[1]);
        }
        assertEquals(1, out.split("message: 出库核算: 出库核算计算成功。", -1).length - 1, out);
    }
}
