/*
 * Runs one allocation over the J11 tail and group data and reads back the W bills and the report.
 * It checks that the two issues OUT-12 and OUT-13 are numbered 1 and 2, and how the report's
 * detail rows are numbered. It also checks that the group's bill for IN-16 carries 4 and points at
 * the OUT-11 bill as its source.
 */
package kd.fi.calx.algox.diff.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** The allocation's bills: entry order within a bill and a business group's bill pointing at its source bill. */
class DealGenDiffBillFunctionTest {

    @Test
    void entriesAreNumberedAndGroupBillNamesItsSource() {
        HostRun.run("load base.json", "load j11/std.json", "load j11/tail.json", "load j11/group.json", "open calx_diffallocwizard",
                "newrow entryentity", "set costaccount CA01 0", "set calrange 110800 0", "do alloc", "wait");
        List<Object[]> seqs = HostRun.rows("cal_stdcostdiffbill", "entryentity.seq",
                "createtype = 'W' and entryentity.invbillnum in ('OUT-12','OUT-13')");
        // Sorted, so which issue gets 1 does not matter, only that the numbers run 1 and 2.
        assertEquals(List.of(1, 2), seqs.stream().map(r -> ((Number) r[0]).intValue()).sorted().toList());
        // the report's detail rows count on within their entry: OUT-13 and OUT-12 share one
        List<Object[]> details = HostRun.rows("calx_diffallocrpt", "entryentity.subentryentity.seq", "entryentity.subentryentity.seq > 0");
        // Four detail rows: three entries each start at 1, and the shared entry adds a 2.
        assertEquals(List.of(1, 1, 1, 2), details.stream().map(r -> ((Number) r[0]).intValue()).sorted().toList());

        Object[] out = HostRun.rows("cal_stdcostdiffbill", "id,billno", "createtype = 'W' and entryentity.invbillnum = 'OUT-11'").get(0);
        Object[] group = HostRun.rows("cal_stdcostdiffbill", "biztype,entryentity.adjustamt,entryentity.srcbillid,entryentity.srcbillnum,"
                + "entryentity.srcentryseq", "createtype = 'W' and entryentity.invbillnum = 'IN-16'").get(0);
        assertEquals("A", group[0]);
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) group[1]));
        // Source id, number and entry seq 1 all refer to the OUT-11 bill read just above.
        assertEquals(out[0], group[2]);
        assertEquals(out[1], group[3]);
        assertEquals(1, ((Number) group[4]).intValue());
    }
}
