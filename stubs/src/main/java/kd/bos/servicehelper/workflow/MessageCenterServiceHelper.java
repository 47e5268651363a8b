/* Stand-in for the host platform: MessageCenterServiceHelper: records each message and prints one line. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        System.out.println("message: " + message.getTitle() + ": " + message.getContent());
        return (long) SENT.size();
    }
}
