/* Stand-in for the host platform: MessageInfo, a message to users. */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

public class MessageInfo implements Serializable {
    private List<Long> userIds;
    private String notifyType;
    private String title;
    private String content;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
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
