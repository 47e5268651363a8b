/*
 * Checks the wizard's refusals before allocating, on data loaded once for the class. A row without
 * a cost account is refused, the range picker is filtered by the chosen account, and an account
 * whose reduction strategy is itemized is refused outright, leaving no record and no W bill.
 */
package kd.fi.calx.algox.diff.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** The wizard's checks before an allocation: entry rows, the calc range selection, the accounts' strategy. */
class DiffAllocWizardPluginTest {

    @BeforeAll
    static void load() {
        HostRun.run("load base.json", "load j11/std.json");
    }

    @Test
    void rowWithoutCostAccountStopsTheRunAndRangesFollowTheAccount() {
        // alloc is tried before the account is set, which gives the first-row message. The range
        // F7 then filters on account 500, status C and enabled.
        String out = HostRun.run("open calx_diffallocwizard", "newrow entryentity", "do alloc", "set costaccount CA01 0",
                "f7 calrange 0", "close");
        assertTrue(out.contains("message: 请选择第1行成本账簿进行差异分摊。"), out);
        assertTrue(out.contains("f7 calrange (cal_bd_calrange): filter ((costaccount.id = 500 and (status = 'C')) and (enable = '1'))"), out);
    }

    @Test
    void itemizedReductionStopsTheRun() {
        String out = HostRun.run("load j11/itemized.json", "open calx_diffallocwizard", "newrow entryentity",
                "set costaccount CA01 0", "do alloc", "close");
        assertTrue(out.contains("message: 成本账簿Account One的差异还原策略为分项还原，不能执行差异分摊。"), out);
        // Being refused before running writes neither a run record nor a bill.
        assertEquals(0, HostRun.rows("calx_diffallocrc", "id", null).size());
        assertEquals(0, HostRun.rows("cal_stdcostdiffbill", "id", "createtype = 'W'").size());
    }
}
