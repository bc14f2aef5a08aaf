/*
 * Carries one message in either direction: its kind, the sender's uid, an optional group, a
 * recipient whose meaning depends on the kind, the content and its format.
 */
package cn.obdevik.netty.message;

/**
 * 收发的消息
 */
public class Message {

    /**
     * 消息类型
     */
    private MessageType type;

    /**
     * 发送者用户编号
     */
    private String uid;

    /**
     * 分组编号
     */
    private String gid;

    /**
     * 接收者（用户编号或分组编号）
     */
    private String to;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 内容格式
     */
    private String format;

    /**
     * 消息类型
     */
    public enum MessageType {
        /**
         * The tests expect LOGIN to register a connection by uid or group, TO_ONE to reach the uid
         * in to, TO_ALL every logged-in connection, and TO_GROUP the group named in to.
         */
        LOGIN, TO_ONE, TO_ALL, TO_GROUP
    }

    public MessageType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getGid() {
        return gid;
    }

    public String getTo() {
        return to;
    }

    public String getContent() {
        return content;
    }

    public String getFormat() {
        return format;
    }

    public void setType(final MessageType type) {
        this.type = type;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public void setGid(final String gid) {
        this.gid = gid;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setFormat(final String format) {
        this.format = format;
    }
}
