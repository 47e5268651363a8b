package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J7: the progress form follows its task; detail on a failed step lists its errors, on a check step opens its results. */
public class TaskProgresssPluginTest {

    /** A J1 run on CA01 for M001 and a run on CA70, whose range is not audited, so its first step fails; both ended. */
    public static void twoRuns() {
        HostRun.run("load base.json", "load j1/wavg.json", "load j7/tasks.json",
                "open cal_out_calculate", "newrow entry", "set costaccount CA01 0", "set calrange 800 0", "set materialfrom M001 0",
                "do distributcal", "close", "close", "click yes",
                "open cal_out_calculate", "newrow entry", "set costaccount CA70 0", "set calrange 70800 0",
                "do distributcal", "close", "close", "click yes", "wait");
    }

    /** Opens the progress of a calculation task as the list's link does. */
    private static String open(Object[] task) {
        return "open cal_progress pkId=" + task[1] + " taskId=" + task[0];
    }

    private static Object[] task(String status) {
        return HostRun.rows("cal_task", "id,progress", "tasktype = 'A' and status = '" + status + "'").get(0);
    }

    @BeforeAll
    static void runs() {
        twoRuns();
    }

    @Test
    void failedStepListsItsErrors() {
        String out = HostRun.run(open(task("D")), "show", "select entry 0", "do detail", "close",
                "select entry 1", "do detail", "select entry 2", "do detail", "close");
        assertTrue(out.contains("progressbarap: 100%"), out);
        assertTrue(out.contains("labelap: 计算完成"), out);
        assertTrue(out.matches("(?s).*entry\\[0\\]: step=01/出库核算预处理 status=B time=\\d+ errorinfo_tag=.*"), out);
        assertTrue(out.contains("entry[2]: step=03/取数及计算准备 status=D time=0"), out);
        assertTrue(out.contains("listresults[0]: status=0 message=请检查成本账簿【Account J7】下是否存在已审核且可用的核算范围"), out);
        assertFalse(out.contains("listresults[1]"), out);
        assertTrue(out.contains("tip: 本次未对出库核算进行合法性检查，没有检查结果。"), out);
        assertTrue(out.contains("tip: 非失败状态的步骤不支持详情查看。"), out);
    }

    @Test
    void checkStepsOpenTheirResults() {
        Object[] task = task("A");
        String out = HostRun.run(open(task), "show", "select entry 1", "do detail", "close", "select entry 5", "do detail", "close", "close");
        assertTrue(out.matches("(?s).*entry\\[3\\]: step=04/分布式计算 status=A time=\\d+\n.*"), out);
        assertTrue(out.contains("checkplan: " + task[0] + "\n  checktask: 1228995490352290816"), out);
        assertTrue(out.contains("checkplan: " + task[0] + "\n  checktask: 1234050040448761856"), out);
    }
}
