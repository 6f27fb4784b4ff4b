/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A message for the message centre: who gets it, its title and text, and the data it links to. */
public class MessageInfo {

    private Long id;
    private List<Long> userIds;
    private String notifyType;
    private String title;
    private String content;
    private LocaleString messageTag;
    private String contentUrl;
    private Long bizDataId;
    private String entityNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String toString() {
        return "#" + id + " to " + userIds + " via " + notifyType + ": " + title + " | " + content
                + (messageTag != null ? " | tag " + messageTag : "")
                + (entityNumber != null ? " | " + entityNumber + " " + bizDataId : "")
                + (contentUrl != null ? " | " + contentUrl : "");
    }
}
