package kd.fi.calx.algox.diff.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** Tail rules of the allocation: rounding gaps within a cost domain, and a fixed issue difference. */
class DealAllocOutTailDiffFunctionTest {

    @Test
    void roundingGapGoesToOneIssueAndFixedDifferenceLowersTheRate() {
        HostRun.run("load base.json", "load j11/std.json", "load j11/tail.json", "open calx_diffallocwizard", "newrow entryentity",
                "set costaccount CA01 0", "set calrange 110800 0", "do alloc", "wait");
        // 10.00 over 3 units: two issues of 1 take 3.3333333333 each, 6.67 in all.
        assertEquals(Set.of("3.33", "3.34"), amounts("'OUT-12','OUT-13'"));
        // OUT-15 already carries a 1.00 difference of its own: the rest, 9.00, is allocated to it.
        assertEquals(Set.of("9"), amounts("'OUT-15'"));
    }

    private static Set<String> amounts(String billNos) {
        List<Object[]> rows = HostRun.rows("cal_stdcostdiffbill", "entryentity.adjustamt",
                "createtype = 'W' and entryentity.invbillnum in (" + billNos + ")");
        return rows.stream().map(r -> ((BigDecimal) r[0]).stripTrailingZeros().toPlainString()).collect(Collectors.toSet());
    }
}
