/*
 * Tracks live Netty channels as sessions keyed by channel id, and indexes them into per-gid
 * groups, per-uid groups and one group of all channels. Every add path builds a Session and passes
 * through addSession. Removal passes through removeChannel, which closes the channel and prunes
 * groups that are empty. A session with a gid is indexed only under that gid; only sessions
 * without a gid enter the uid index, where a new channel closes that uid's older ones.
 */
package cn.obdevik.netty.session;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelMatchers;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 通道和连接归属管理
 */
@Component
public class SessionManager {

    //当前连接池
    private final Map<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();

    //分组编号和会话连接池关系
    private final Map<String, DefaultChannelGroup> gidChannelGroup = new ConcurrentHashMap<>();

    //用户编号和会话连接池关系
    private final Map<String, DefaultChannelGroup> uidChannelGroup = new ConcurrentHashMap<>();

    /**
     * Channels are never taken out of this group here; DefaultChannelGroup drops a channel by
     * itself once the channel closes.
     */
    private final DefaultChannelGroup allChannelGroup = getDefaultChannelGroup();

    public void addChannel(String uid, String gid, Channel channel) {
        addSession(Session.buildSession(uid, gid, channel));
    }

    public Session addChannel(Channel channel) {
        return addSession(Session.buildSession(channel));
    }

    public void addChannel(String uid, Channel channel) {
        addSession(Session.buildSession(uid, null, channel));
    }


    public Session addSession(Session session) {
        addSession2Group(session);
        // With a gid, the uid index is skipped even when a uid is present, so getUidGroup and
        // removeUidGroup never reach such a channel.
        if (session.getGid() == null) {
            addSession2Uid(session);
        }
        sessionMap.put(session.getId(), session);
        allChannelGroup.add(session.getChannel());
        return session;
    }

    /**
     * 移除会话
     */
    public Session removeChannel(Channel channel) {
        // The channel is closed even when no session was stored for it; completion of that close
        // is what takes it out of its channel groups.
        Session session = sessionMap.remove(channel.id().asLongText());
        channel.close();
        if (session == null) {
            return null;
        }
        //分组中已无连接时，移除该分组
        if (session.getGid() != null) {
            // Returning null from computeIfPresent deletes the mapping, so the gid entry goes only
            // if its group is empty at this moment; a non-empty group is kept as it is.
            gidChannelGroup.computeIfPresent(session.getGid(), (gid, group) -> group.isEmpty() ? null : group);
        }
        //用户编号下已无连接时，移除该用户编号的连接池
        if (session.getUid() != null) {
            uidChannelGroup.computeIfPresent(session.getUid(), (uid, group) -> group.isEmpty() ? null : group);
        }
        return session;
    }

    /**
     * 移除该分组所有连接
     */
    public void removeGidGroup(String gid) {
        // An unknown gid falls back to a fresh empty group, so nothing is closed and no map entry
        // is created.
        Iterator<Channel> channelIterator = gidChannelGroup.getOrDefault(gid, getDefaultChannelGroup()).iterator();
        while (channelIterator.hasNext()) {
            Channel channel = channelIterator.next();
            channel.close();
            this.removeChannel(channel);
        }
    }

    /**
     * 移除该用户下的连接
     */
    public void removeUidGroup(String uid) {
        // Works like removeGidGroup, but over the uid index, which holds only sessions added
        // without a gid.
        Iterator<Channel> channelIterator = uidChannelGroup.getOrDefault(uid, getDefaultChannelGroup()).iterator();
        while (channelIterator.hasNext()) {
            Channel channel = channelIterator.next();
            channel.close();
            this.removeChannel(channel);
        }
    }

    public DefaultChannelGroup getGidGroup(String gid) {
        // Returns null for a gid that has no group, whereas removeGidGroup accepts such a gid.
        return gidChannelGroup.get(gid);
    }

    public DefaultChannelGroup getUidGroup(String uid) {
        return uidChannelGroup.get(uid);
    }

    private DefaultChannelGroup getDefaultChannelGroup() {
        //使用全局事件执行器创建
        return new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    }

    private void addSession2Group(Session session) {
        if (session.getGid() != null) {
            gidChannelGroup.compute(session.getGid(), (gid, group) -> {
                // Creating the group inside compute runs atomically per key, so two first channels
                // arriving for the same gid end up in one shared group.
                DefaultChannelGroup channels = group == null ? getDefaultChannelGroup() : group;
                channels.add(session.getChannel());
                return channels;
            });
        }
    }

    private void addSession2Uid(Session session) {
        Optional.ofNullable(session.getUid()).ifPresent(
                uid -> uidChannelGroup.compute(uid, (key, group) -> {
                    DefaultChannelGroup channels = group == null ? getDefaultChannelGroup() : group;
                    channels.add(session.getChannel());
                    // A new connection for a uid closes every other channel already in that
                    // uid's group, so one uid keeps one live connection. It joins first, so the
                    // group never runs empty and is not dropped while the old ones close.
                    channels.close(ChannelMatchers.isNot(session.getChannel()));
                    return channels;
                })
        );
    }

    public DefaultChannelGroup getAllChannelGroup() {
        return allChannelGroup;
    }

}
