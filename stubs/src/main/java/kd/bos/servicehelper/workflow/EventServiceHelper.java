/* Stand-in for the host platform: EventServiceHelper. No subscriber of another app listens here, so a
 * triggered event is only recorded. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {
    private static final List<String[]> TRIGGERED = Collections.synchronizedList(new ArrayList<>());

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        TRIGGERED.add(new String[]{eventNumber, variables});
    }
}
