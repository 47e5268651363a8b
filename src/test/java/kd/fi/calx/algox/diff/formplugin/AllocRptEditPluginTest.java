/*
 * Runs one wizard allocation and then walks the forms. The run record's detail lists the report
 * filtered by that record id, with the org and account columns filtered. The report's bill link
 * opens the W bill in view mode. A bad balance file then makes the next run fail with status C,
 * and that record's detail opens the record form itself.
 */
package kd.fi.calx.algox.diff.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J14: from a run's record to its report list, from a report row to the difference bill it wrote; a failed run's record. */
class AllocRptEditPluginTest {
    /**
     * Ends with close rather than wait; the test reads the records right after.
     */
    private static final String[] ALLOC = {"open calx_diffallocwizard", "newrow entryentity", "set costaccount CA01 0",
            "set calrange 110800 0", "do alloc", "close"};

    @Test
    void recordOpensItsReportAndTheReportItsBill() {
        HostRun.run("load base.json", "load j11/std.json");
        HostRun.run(ALLOC);
        Object recordId = HostRun.rows("calx_diffallocrc", "id", null).get(0)[0];
        Object[] bill = HostRun.rows("cal_stdcostdiffbill", "id,billno", "createtype = 'W'").get(0);
        String out = HostRun.run("list calx_diffallocrc", "select 0", "do detail", "link costadjbillno 0",
                "select entryentity 6", "link costadjbillno 0", "show");
        // The report list is filtered on allocrecordid equal to the record read above.
        assertTrue(out.contains("list calx_diffallocrpt: filter allocrecordid = " + recordId), out);
        assertTrue(out.contains("filter column calorg.name = [100]") && out.contains("filter column costaccount.name = [500]"), out);
        // The form dump lists id and then billno under the form header.
        assertTrue(out.contains("form cal_stdcostdiffbill " + bill[0] + ":\n  id: " + bill[0] + "\n  billno: " + bill[1]), out);
        assertTrue(out.contains("  opened in VIEW"), out);

        HostRun.run("load j14/badbal.json");
        HostRun.run(ALLOC);
        Object[] failed = HostRun.rows("calx_diffallocrc", "id,status,entryentity.desc", "status = 'C'").get(0);
        // The failed record's entry explains that M001's opening cost balance and its difference
        // balance disagree.
        assertEquals(List.of("M001物料对应的期初核算余额与差异余额不一致"), List.of(failed[2]));
        out = HostRun.run("list calx_diffallocrc", "select 1", "do detail");
        assertTrue(out.contains("form calx_diffallocrc " + failed[0] + ":") && out.contains("  opened in VIEW"), out);
    }
}
