/*
 * Scripts one long session on the cal_out_calculate form and checks the form dump after each
 * stage. It saves two schemes and reopens the form to see the first one loaded and selected, then
 * selects the second. It deletes and resets, and finally loads j10/disable.json and dispatches. At
 * that point the disabled account's row must be dropped and the task must keep the first scheme's
 * id. Each stage starts from the state the previous one left, so the stages must stay in this
 * order.
 */
package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J10: calculation schemes saved, listed, loaded back (the first on open), deleted and reset on cal_out_calculate; rows of
 * disabled cost accounts dropped; the scheme in use kept on the task. */
class SchemeSettingPluginTest {

    @Test
    void schemesSaveLoadDeleteAndReset() {
        // The first scheme gets two entry rows (CA01 and CA70), fifo 0 and batchmatsize 50 before
        // savescheme; addscheme then starts a second scheme.
        String added = HostRun.run("load base.json", "load j7/tasks.json", "load j9/fix.json", "open cal_out_calculate",
                "newrow entry", "set costaccount CA01 0", "set calrange 800 0", "newrow entry", "set costaccount CA70 1", "set calrange 70800 1",
                "set fifo 0", "set batchmatsize 50", "do savescheme", "do addscheme", "show");
        // After addscheme the dump shows defaults again: batchmatsize back at 100, no entry rows,
        // and a new scheme row 方案2 at index 1 with schemeid 0.
        assertTrue(added.contains("  batchmatsize: 100\n"), added);
        assertFalse(added.contains("entry[0]: costaccount"), added);
        assertTrue(added.contains("scheme_entry[1]: schemeid=0 schemename=方案2\n"), added);
        // The second scheme gets one CA70 row, concurrency 10, fifo_period set to null and check
        // row 1 switched off; close followed by click yes confirms leaving the form.
        HostRun.run("newrow entry", "set costaccount CA70 0", "set calrange 70800 0", "set concurrency 10", "set fifo_period null",
                "set ischeck false 1", "do savescheme", "close", "click yes");
        List<Object[]> schemes = HostRun.rows("cal_query_scheme", "id,name", "formid = 'cal_out_calculate'");
        // schemes.get(0) is taken below as the first saved scheme, the one the form loads on open
        // and the one left after deleting.
        assertEquals(2, schemes.size());

        String opened = HostRun.run("open cal_out_calculate");
        assertTrue(opened.contains("  batchmatsize: 50\n"), opened);
        assertTrue(opened.contains("  fifo: 0\n"), opened);
        assertTrue(opened.contains("entry[1]: costaccount=CA70/Account J7 calrange=70800 period=2024-01/2024.1"), opened);
        assertTrue(opened.contains("selected scheme_entry: [0]"), opened);

        String other = HostRun.run("select scheme_entry 1", "show");
        // Scheme 1 shows concurrency 10 with batchmatsize at its default 100, fifo_period as 0
        // where it was set to null, and no entry[1] because only one row was saved.
        assertTrue(other.contains("  concurrency: 10\n  batchmatsize: 100\n"), other);
        assertTrue(other.contains("  fifo_period: 0\n"), other);
        assertFalse(other.contains("entry[1]: costaccount"), other);
        assertTrue(other.contains("checkentry[1]: purpose=E checkitem=CALOUT-ITEM-07/出库核算结果检查 ischeck=false"), other);

        // The first deletescheme removes the selected scheme 1 and the second, with nothing
        // selected, gives the tip asking for a scheme to delete; resetcheme then restores
        // concurrency 2000, no entry rows and check row 1 switched on.
        String reset = HostRun.run("do deletescheme", "do deletescheme", "do resetcheme", "show");
        assertTrue(reset.contains("tip: 请选择要删除的方案。"), reset);
        assertEquals(List.of(schemes.get(0)[0]), HostRun.rows("cal_query_scheme", "id", null).stream().map(r -> r[0]).toList());
        assertTrue(reset.contains("  concurrency: 2000\n"), reset);
        assertFalse(reset.contains("entry[0]: costaccount"), reset);
        assertTrue(reset.contains("checkentry[1]: purpose=E checkitem=CALOUT-ITEM-07/出库核算结果检查 ischeck=true"), reset);
        assertFalse(reset.contains("scheme_entry[1]"), reset);

        // Reopening loads scheme 0 again with only its CA01 row, since the CA70 row is dropped
        // after j10/disable.json; the dispatch then runs and wait lets the task finish.
        String disabled = HostRun.run("close", "click yes", "load j10/disable.json", "open cal_out_calculate", "do distributcal",
                "close", "close", "wait");
        assertTrue(disabled.contains("entry[0]: costaccount=CA01/Account One calrange=800 period=2024-01/2024.1"), disabled);
        assertFalse(disabled.contains("entry[1]: costaccount"), disabled);
        // The calculation task ends at A and stores the first scheme's id in queryscheme.
        assertEquals(List.of("A", schemes.get(0)[0]), List.of(HostRun.rows("cal_task", "status,queryscheme", "tasktype = 'A'").get(0)));
    }
}
