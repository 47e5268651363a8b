package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J1 on the J2 data in business group mode: the normal flow releases the group records that the group service cached. */
class CalculateOutServiceBizGroupTest {

    @Test
    void theNormalFlowReleasesTheCachedGroupRecords() throws Exception {
        String out = HostRun.run("load base.json", "load j2/account.json", "load j2/transfer.json", "load j2/bizgroup.json",
                "open cal_out_calculate", "newrow entry", "set costaccount CA20 0", "set calrange 20800 0",
                "set cbxwriteerrrpt false", "do distributcal", "wait");
        assertTrue(out.contains("message: 出库核算: 出库核算计算成功。"), out);
        Field cache = Class.forName("kd.bos.algo.LocalDataSet").getDeclaredField("CACHE");
        cache.setAccessible(true);
        assertEquals(0, ((Map<?, ?>) cache.get(null)).size());
    }
}
