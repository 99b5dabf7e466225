// Stand-in for the host platform's MessageInfo (a message-centre message), with only the members that this project calls.
// The getters let a run print what was sent.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private String type;
    private Long senderId;
    private String senderName;
    private List<Long> userIds;
    private Long bizDataId;
    private String entityNumber;
    private String operation;
    private String title;
    private String content;
    private LocaleString messageTag;
    private String contentUrl;

    public void setType(String type) {
        this.type = type;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public String toString() {
        return type + " [" + messageTag + "] from " + senderName + "(" + senderId + ") to " + userIds + ": " + title
                + " - " + content + " (" + entityNumber + " " + bizDataId + ", " + operation + ") " + contentUrl;
    }
}
