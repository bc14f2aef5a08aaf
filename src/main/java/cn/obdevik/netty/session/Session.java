/*
 * Holds one connection's session: the Netty channel, its long-text channel id, optional uid and
 * gid strings, and a last-communication time in epoch milliseconds. A session is built either from
 * explicit uid/gid values or from channel attributes named "uid" and "gid". The static set helper
 * writes those attributes and get reads them, so set must run on a channel before
 * buildSession(Channel) can pick the values up.
 */
package cn.obdevik.netty.session;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import org.springframework.util.StringUtils;

/**
 * 代表一次会话
 */
public class Session {

    /**
     * Both builders fill this with the channel's long-text id, which the session manager uses as
     * its map key.
     */
    private String id;

    /**
     * 用户编号
     */
    private String uid;

    /**
     * 分组编号
     */
    private String gid;

    /**
     * 通信通道
     */
    private Channel channel;

    /**
     * 最后通信时间戳
     */
    private long lastCommunicateTimeStamp = 0;

    /**
     * 创建会话
     *
     * @param uid     用户编号
     * @param gid     分组编号
     * @param channel netty.channel
     */
    public static Session buildSession(String uid, String gid, Channel channel) {
        Session session = new Session();
        session.setId(channel.id().asLongText());
        session.setChannel(channel);
        session.setUid(uid);
        session.setGid(gid);
        session.setLastCommunicateTimeStamp(System.currentTimeMillis());
        return session;
    }

    public static Session buildSession(Channel channel) {
        Session session = new Session();
        String uid = get("uid", channel);
        // A missing or empty attribute leaves the field null, and the manager then treats the
        // session as having no uid or gid.
        if (!StringUtils.isEmpty(uid)) {
            session.setUid(uid);
        }
        String gid = get("gid", channel);
        if (!StringUtils.isEmpty(gid)) {
            session.setGid(gid);
        }
        session.setId(channel.id().asLongText());
        session.setLastCommunicateTimeStamp(System.currentTimeMillis());
        session.setChannel(channel);
        return session;
    }

    public static <T> T get(String key, Channel channel) {
        // AttributeKey.valueOf returns the same key for the same name, so get and set meet on one
        // attribute; an unset attribute reads as null, and the cast to T is unchecked.
        AttributeKey<T> attributeKey = AttributeKey.valueOf(key);
        return channel.attr(attributeKey).get();
    }

    public static void set(String key, Object content, Channel channel) {
        // Null or empty keys or content, and closed channels, are ignored without error.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(content) || !channel.isOpen()) {
            return;
        }
        AttributeKey<Object> attributeKey = AttributeKey.valueOf(key);
        // setIfAbsent keeps an earlier value: set("uid", "a") followed by set("uid", "b") leaves
        // "a" on the channel.
        channel.attr(attributeKey).setIfAbsent(content);
    }


    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getGid() {
        return gid;
    }

    public Channel getChannel() {
        return channel;
    }

    public long getLastCommunicateTimeStamp() {
        return lastCommunicateTimeStamp;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public void setGid(final String gid) {
        this.gid = gid;
    }

    public void setChannel(final Channel channel) {
        this.channel = channel;
    }

    public void setLastCommunicateTimeStamp(final long lastCommunicateTimeStamp) {
        this.lastCommunicateTimeStamp = lastCommunicateTimeStamp;
    }
}
