/* Stand-in for the host platform: MQFactory, in-process queues. */
package kd.bos.mq;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps messages in memory; the platform sends them to a broker.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queues.computeIfAbsent(region + "/" + queue, q -> Collections.synchronizedList(new java.util.ArrayList<>())));
    }
}
