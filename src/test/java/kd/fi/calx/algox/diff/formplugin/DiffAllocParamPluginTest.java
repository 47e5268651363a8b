/*
 * Runs the wizard once, pastes the run record's param_tag into calx_diffallocparam and confirms.
 * The pasted parameters yield a single OUT-11 bill of 4 again, but with a new id. The first record
 * keeps its id and gets status B, and the diffalloc_is_debug value stays "false". Malformed JSON
 * instead shows the parser's exception, and the flag still reads "false".
 */
package kd.fi.calx.algox.diff.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J12: a J11 run's parameters pasted into calx_diffallocparam run the same allocation again. */
class DiffAllocParamPluginTest {

    @Test
    void pastedParametersGiveTheSameBills() {
        HostRun.run("load base.json", "load j11/std.json", "open calx_diffallocwizard", "newrow entryentity",
                "set costaccount CA01 0", "set calrange 110800 0", "do alloc", "close");
        // param_tag holds the run's parameters as text, which is pasted below inside single
        // quotes.
        Object[] record = HostRun.rows("calx_diffallocrc", "id,param_tag", null).get(0);
        Object wizardBill = bill()[0];

        String out = HostRun.run("open calx_diffallocparam", "set calcparam '" + record[1] + "'", "click btnok", "wait");
        assertTrue(out.contains("message: 计算成功") && out.contains("closed form calx_diffallocparam"), out);
        // bill() asserts there is exactly one W bill, so a different id means the old bill was
        // replaced.
        assertNotEquals(wizardBill, bill()[0]);
        assertEquals(List.of(record[0], "B"), List.of(HostRun.rows("calx_diffallocrc", "id,status", null).get(0)));
        assertEquals("false", debugFlag());

        out = HostRun.run("open calx_diffallocparam", "set calcparam '{not json'", "click btnok");
        // Invalid JSON surfaces as a calculation exception message naming JsonParseException.
        assertTrue(out.contains("message: 计算过程发生异常：==>【com.fasterxml.jackson.core.JsonParseException"), out);
        assertEquals("false", debugFlag());
    }

    /** The one allocation bill: OUT-11 with 4.00. */
    private static Object[] bill() {
        List<Object[]> rows = HostRun.rows("cal_stdcostdiffbill", "id,entryentity.invbillnum,entryentity.adjustamt", "createtype = 'W'");
        assertEquals(1, rows.size());
        assertEquals("OUT-11", rows.get(0)[1]);
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) rows.get(0)[2]));
        return rows.get(0);
    }

    private static Object debugFlag() {
        // Reads the first row's value for diffalloc_is_debug.
        return HostRun.rows("cal_dbparam", "value", "key = 'diffalloc_is_debug'").get(0)[0];
    }
}
