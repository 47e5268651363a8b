/*
 * Calls PartitionTaskExample.execute twice for materials 900 and 130900 with batch size 1, so each
 * call returns two task ids. With notask.json loaded, the two task params stay at status A and no
 * W bill is written. After dotask.json, both scheduled tasks complete, two more params reach B,
 * and each material gets its own bill of 4 for its issue.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J13: PartitionTaskService.execute splits the allocation over two materials, one DiffAllocNewTask each. */
class PartitionTaskServiceTest {

    @Test
    void eachBatchAllocatesItsMaterial() {
        HostRun.run("load base.json", "load j11/std.json", "load j13/second.json", "load j13/notask.json");
        assertEquals(2, PartitionTaskExample.execute(900L, 130900L).size());
        assertEquals(List.of("A", "A"), status());
        assertEquals(0, HostRun.rows("cal_stdcostdiffbill", "id", "createtype = 'W'").size());

        HostRun.run("load j13/dotask.json");
        Set<String> ids = PartitionTaskExample.execute(900L, 130900L);
        // The returned ids are joined into a quoted SQL in-list.
        assertEquals(2, HostRun.rows("sch_task", "id", "status = 'COMPLETED' and id in ('" + String.join("','", ids) + "')").size());
        assertEquals(List.of("A", "A", "B", "B"), status());
        List<Object[]> bills = HostRun.rows("cal_stdcostdiffbill", "entryentity.material.number,entryentity.invbillnum,entryentity.adjustamt",
                "createtype = 'W'");
        // stripTrailingZeros turns 4.00 into "4", and sorting removes any dependence on row order.
        assertEquals(List.of("M001 OUT-11 4", "M002 OUT-21 4"), bills.stream().map(r -> r[0] + " " + r[1] + " "
                + ((BigDecimal) r[2]).stripTrailingZeros().toPlainString()).sorted().toList());
    }

    private static List<Object> status() {
        // Sorted, so the status list can be compared regardless of the order rows come back in.
        return HostRun.rows("cal_taskparam", "status", "functionnum = 'diffalloc'").stream().map(r -> r[0]).sorted().toList();
    }
}
