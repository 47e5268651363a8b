/*
 * Drives BalanceCalculator and PurPriceDiffCalculator through a fixed series of update, delete and
 * recalculation calls on the J15 data. After each call it prints a "# title" header and the
 * results of host query lines. Each step works on the balance the previous one left, so reordering
 * the steps changes every later printout. BalanceCalculatorTest reads this printout section by
 * section.
 */
package kd.fi.calx.algox.balance;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostRun;
import kd.bos.host.Meta;
import kd.bos.host.services.Settings;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * J15, a caller's part: the balance update calls on the loaded cost records and adjustment bills of
 * src/test/resources/j15/balance.json, old balance model; prints the balance rows after each call.
 */
public final class BalanceCallsExample {
    /**
     * Host query lines: BAL gives the balance row and DETAIL its cost sub-element rows; PPD and
     * PPD_DETAIL do the same for the purchase price difference.
     */
    private static final String BAL = "query cal_balance period,material,periodinqty,periodinactualcost,periodissueqty,"
            + "periodissueactualcost,periodendqty,periodendactualcost";
    private static final String DETAIL = "query cal_balance_detail costsubelement,periodinqty,periodinactualcost,periodissueqty,"
            + "periodissueactualcost,periodendqty,periodendactualcost";
    private static final String PPD = "query cal_purpricediff period,material,createtype,periodincostdiff,periodissuecostdiff,periodendcostdiff";
    private static final String PPD_DETAIL = "query cal_purpricediff_detail costsubelement,periodincostdiff,periodissuecostdiff,periodendcostdiff";

    private BalanceCallsExample() {
    }

    public static void main(String[] args) {
        load();
        balanceCalls();
        purPriceDiffCalls();
    }

    /** The old balance model (settings newPeriodBalance false) and the data. */
    static void load() {
        // Applied before loading, so the old balance model holds for every call.
        Settings.use("src/test/resources/j15/settings.json");
        HostRun.run("load base.json", "load j15/balance.json");
    }

    static void balanceCalls() {
        BalanceCalculator bal = new BalanceCalculator();
        Set<Long> issue = Set.of(150012L);
        Object[] adjust = {150111L};
        // Posts the two loaded records; every later record step refers to the issue by its entry
        // id, 150012.
        step("updateBalance4CostRecord(records): receipt 10 at 50, issue 4 at 20",
                () -> bal.updateBalance4CostRecord(BusinessDataServiceHelper.load(new Object[]{150001L, 150002L}, Meta.entity("cal_costrecord"))), BAL, DETAIL);
        step("updateBalance4CostRecordDel: the issue's entry", () -> bal.updateBalance4CostRecordDel(issue), BAL, DETAIL);
        // Follows the deletion above, which took the issue out; posting it again brings back 4 at
        // 20.
        step("updateBalance4CostRecord(entry ids): the issue again", () -> bal.updateBalance4CostRecord(issue), BAL);
        step("updateBalance4Others: the issue costed again at 24", () -> {
            // The new cost is saved before the update call, so the balance shows the issue at 24.
            recost(150002L, new BigDecimal(24));
            bal.updateBalance4Others(issue.toArray(), BalanceSourceEnum.CAL_OUTCOST);
        }, BAL);
        // Deleting and then recalculating must leave the balance as it was before this step.
        step("updateBalance4CostRecordDel, then updateBalance4CostRecordReCal: the issue", () -> {
            bal.updateBalance4CostRecordDel(issue);
            bal.updateBalance4CostRecordReCal(issue);
        }, BAL);
        step("updateBalance4CostAdjust: 5.00 on the receipt", () -> bal.updateBalance4CostAdjust(adjust), BAL, DETAIL);
        // Prints the balance rows tied to this bill, header first.
        step("getCostAdjustsBalance", () -> print(bal.getCostAdjustsBalance(new Object[]{150101L})));
        step("updateBalance4CostAdjustDel", () -> bal.updateBalance4CostAdjustDel(adjust), BAL);
        step("updateBalance4CostAdjustReCal", () -> bal.updateBalance4CostAdjustReCal(adjust), BAL);
    }

    static void purPriceDiffCalls() {
        PurPriceDiffCalculator ppd = new PurPriceDiffCalculator();
        step("updatePurPriceDiff4CostAdjust: price difference 3.00 on the receipt",
                () -> ppd.updatePurPriceDiff4CostAdjust(new Object[]{150112L}), PPD, PPD_DETAIL);
        step("updatePurPriceDiff4CostAdjustDel", () -> ppd.updatePurPriceDiff4CostAdjustDel(new Object[]{150112L}), PPD, PPD_DETAIL);
    }

    /**
     * The header is printed before the call, so anything the call prints falls inside its own
     * section. The queries run after the call, so they show its result.
     */
    private static void step(String title, Runnable call, String... queries) {
        System.out.println("# " + title);
        call.run();
        HostRun.run(queries);
    }

    /** What a costing run does to an issue: its new actual cost on the entry and its one cost element row. */
    private static void recost(long recordId, BigDecimal cost) {
        // Only the first entry and its first cost element row change, and both get the same cost,
        // as OutCostRun.assertCost expects of a costed row.
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(recordId, "cal_costrecord");
        DynamicObject entry = rec.getDynamicObjectCollection("entry").get(0);
        entry.set("actualcost", cost);
        entry.getDynamicObjectCollection("subentrycostelement").get(0).set("sub_actualcost", cost);
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    /**
     * Prints the field names as a header, then each row's values joined by " | ", rendered the
     * same way BalanceCalculatorTest.texts renders them.
     */
    private static void print(DataSet ds) {
        System.out.println(String.join(" | ", ds.getRowMeta().getFieldNames()));
        for (Row row : ds) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                sb.append(i == 0 ? "" : " | ").append(Host.text(row.get(i)));
            }
            System.out.println(sb);
        }
    }
}
