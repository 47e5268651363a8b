/* Stand-in for the host platform: MessageInfo, a message to users (all go to the one local user). */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

public class MessageInfo implements Serializable {
    private String title;
    private String content;

    public void setUserIds(List<Long> userIds) {
    }

    public void setNotifyType(String notifyType) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
