/* Stand-in for the host platform: MessagePublisher. The repo has no consumer for any queue, so a
 * published message is only recorded under its queue. */
package kd.bos.mq;

import java.util.List;

public class MessagePublisher implements AutoCloseable {
    private final List<Object> queue;

    MessagePublisher(List<Object> queue) {
        this.queue = queue;
    }

    public void publish(Object message) {
        queue.add(message);
    }

    @Override
    public void close() {
    }
}
