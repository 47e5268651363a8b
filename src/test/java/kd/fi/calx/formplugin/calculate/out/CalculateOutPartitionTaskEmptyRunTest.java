package kd.fi.calx.formplugin.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J4 with no bill rows in range: the main task ends at once and the account is free for the next run. */
class CalculateOutPartitionTaskEmptyRunTest {

    @Test
    void aRunWithNothingToCostEndsAndFreesTheAccount() {
        String[] run = {"open cal_out_calculate", "newrow entry", "set costaccount CA01 0", "set calrange 800 0",
                "set isconcurrency true", "set ischeck false 0", "do distributcal", "wait"};
        HostRun.run("load base.json");
        HostRun.run(run);
        String out = HostRun.run(run);
        assertFalse(out.contains("同一账簿下存在正在运行"), out);
        assertEquals(List.of("A", "A"), HostRun.rows("cal_task", "status", "ismaintask = true").stream().map(r -> r[0]).toList());
    }
}
