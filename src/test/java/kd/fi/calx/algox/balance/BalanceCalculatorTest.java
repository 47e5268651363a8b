/*
 * Checks BalanceCalculator on the J15 data. One test replays BalanceCallsExample's call sequence
 * and reads the balance rows printed after each step; two others call the calculator directly and
 * compare sorted row texts. All three share the data loaded once in data().
 */
package kd.fi.calx.algox.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.HostRun;

/** J15: the balance update calls keep t_cal_balance and its detail in step with the given records and bills (old model). */
class BalanceCalculatorTest {
    /**
     * Fields of cal_balance_subentity; each expected row in balancesCarryAcrossPeriods lists its
     * values in this order.
     */
    private static final String FIELDS = "period,endperiod,calrange,accounttype,periodbeginqty,periodbeginactualcost,periodinqty,periodinactualcost,"
            + "periodendqty,periodendactualcost,entryentity.sub_periodbeginactualcost,entryentity.sub_periodendactualcost";

    @BeforeAll
    static void data() {
        BalanceCallsExample.load();
        // Loaded after the example's data, so both data sets are present for every test.
        HostRun.run("load j15/periods.json");
    }

    @Test
    void exampleCallsKeepTheBalance() {
        // Each step prints a "# title" header followed by its query results. A balance row reads
        // period, material, in qty and cost, issue qty and cost, end qty and cost: 10 at 50 in and
        // 4 at 20 out leave 6 at 30.
        String out = capture(BalanceCallsExample::balanceCalls);
        assertStep(out, "updateBalance4CostRecord(records)", "202401 | 900 | 10 | 50 | 4 | 20 | 6 | 30", "773175233367685120 | 10 | 50 | 4 | 20 | 6 | 30");
        // Titles match as prefixes from their first occurrence, so this one finds the first
        // deletion step; the later deletion is reached by "updateBalance4CostRecordDel, then".
        assertStep(out, "updateBalance4CostRecordDel", "202401 | 900 | 10 | 50 | 0 | 0 | 10 | 50", "773175233367685120 | 10 | 50 | 0 | 0 | 10 | 50");
        assertStep(out, "updateBalance4CostRecord(entry ids)", "202401 | 900 | 10 | 50 | 4 | 20 | 6 | 30");
        // Recosting the issue at 24 raises its issue cost from 20 to 24 and lowers the end cost
        // from 30 to 26.
        assertStep(out, "updateBalance4Others", "202401 | 900 | 10 | 50 | 4 | 24 | 6 | 26");
        assertStep(out, "updateBalance4CostRecordDel, then", "202401 | 900 | 10 | 50 | 4 | 24 | 6 | 26");
        // The colon ties the title to this step. The 5.00 adjustment lifts the in cost to 55 and
        // the end cost to 31.
        assertStep(out, "updateBalance4CostAdjust:", "202401 | 900 | 10 | 55 | 4 | 24 | 6 | 31", "773175233367685120 | 10 | 55 | 4 | 24 | 6 | 31");
        Object balId = HostRun.rows("cal_balance", "id", "material = 900").get(0)[0];
        // The expected row ends with the id of material 900's balance row, read just above.
        assertStep(out, "getCostAdjustsBalance", "150101 | J15-ADJ | 5 | " + balId);
        assertStep(out, "updateBalance4CostAdjustDel", "202401 | 900 | 10 | 50 | 4 | 24 | 6 | 26");
        assertStep(out, "updateBalance4CostAdjustReCal", "202401 | 900 | 10 | 55 | 4 | 24 | 6 | 31");
        // Sorted update-record texts; the two deletions appear as -4 at -20 and -4 at -24,
        // matching the issue before and after its recost.
        assertEquals(List.of("A | 10 | 50", "A | 4 | 20", "A | 4 | 20", "G | 0 | 4", "H | 0 | 5", "I | -4 | -20", "I | -4 | -24", "J | 0 | -5"),
                texts("cal_balance_updaterecord", "source,baseqty,actualcost", "material = 900"));
    }

    @Test
    void balancesCarryAcrossPeriods() {
        // Each call posts the records with the given entry ids.
        BalanceCalculator bal = new BalanceCalculator();
        bal.updateBalance4CostRecord(Set.of(150311L));
        // The 202312 record's 10 at 50 ends that period and becomes the begin balance of the later
        // row, which adds 5 at 25 to end at 15 at 75.
        assertEquals(List.of("202312 | 202401 | 0 |  | 0 | 0 | 10 | 50 | 10 | 50 | 0 | 50", "202401 | 999999 | 800 | A | 10 | 50 | 5 | 25 | 15 | 75 | 50 | 75"),
                texts("cal_balance_subentity", FIELDS, "material = 150901"));
        bal.updateBalance4CostRecord(Set.of(150312L));
        // A second earlier-period record of 2 at 8 raises the 202312 end to 12 at 58. It gives
        // that row range 800 and type A, and carries into the later row, which now ends at 17 at
        // 83.
        assertEquals(List.of("202312 | 202401 | 800 | A | 0 | 0 | 12 | 58 | 12 | 58 | 0 | 58", "202401 | 999999 | 800 | A | 12 | 58 | 5 | 25 | 17 | 83 | 58 | 83"),
                texts("cal_balance_subentity", FIELDS, "material = 150901"));
    }

    @Test
    void standardCostReceiptsAndAdjustments() {
        BalanceCalculator bal = new BalanceCalculator();
        bal.updateBalance4CostRecord(Set.of(150313L, 150314L));
        bal.updateBalance4CostAdjust(new Object[]{150411L});
        // For invtype 1, the in actual cost of 64 is the 60 standard plus the 4 difference; the
        // other row holds only the 60 standard.
        assertEquals(List.of("1 | 60 | 64 | 4 | 64 | 4", "150951 | 60 | 0 | 0 | 0 | 0"), texts("cal_balance",
                "invtype,periodinstandardcost,periodinactualcost,periodincostdiff,periodendactualcost,periodendcostdiff", "material = 150902"));
    }

    /**
     * Sorting makes the comparison independent of query order. The blank accounttype of the first
     * subentity row renders as nothing between its separators.
     */
    static List<String> texts(String entity, String fields, String filter) {
        List<String> out = new ArrayList<>();
        for (Object[] r : HostRun.rows(entity, fields, filter)) {
            List<String> vals = new ArrayList<>();
            for (Object v : r) {
                vals.add(Host.text(v));
            }
            out.add(String.join(" | ", vals));
        }
        out.sort(null);
        return out;
    }

    /**
     * Unlike HostRun.run, this does not echo. HostRun.run calls made inside it print into the
     * stream swapped in here, so query results land in the captured text.
     */
    static String capture(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    static void assertStep(String out, String title, String... rows) {
        int at = out.indexOf("# " + title);
        assertTrue(at >= 0, title);
        // A step runs up to the next header. The end + 1 keeps the step's last newline so its
        // final row still matches; the last step runs to the end of the output.
        int end = out.indexOf("\n# ", at);
        String step = out.substring(at, end < 0 ? out.length() : end + 1);
        for (String row : rows) {
            // A row matches only as a whole line.
            assertTrue(step.contains("\n" + row + "\n"), row + " not in:\n" + step);
        }
    }
}
