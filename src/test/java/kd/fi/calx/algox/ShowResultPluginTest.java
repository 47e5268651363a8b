package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRun;

/** J7: a step's errors, joined by "#", one a row; empty pieces dropped. */
class ShowResultPluginTest {

    @Test
    void errorsOneARow() {
        String out = HostRun.run("load j7/errors.json", "open cal_showresult entryid=70311");
        assertTrue(out.contains("listresults[0]: status=0 message=first error\n  listresults[1]: status=0 message=second error\n"), out);
        assertFalse(out.contains("listresults[2]"), out);
    }
}
