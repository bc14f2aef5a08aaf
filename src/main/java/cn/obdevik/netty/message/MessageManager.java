/*
 * Routes WebSocket messages between clients, with SessionManager supplying channel groups looked
 * up by uid, by gid or for all. receiveMessage parses each text frame into a Message. A LOGIN
 * frame resolves a uid through authFunction, tags the channel with it and an optional gid,
 * registers the channel and fires the online callback. Any other frame needs that uid on the
 * channel; it is stamped with it and passed to messageConsumer, which defaults to sendMessage.
 * sendMessage picks the target by type: one user's channels, all channels, or a group. The four
 * callbacks can be replaced through fluent setters.
 */
package cn.obdevik.netty.message;

import cn.obdevik.common.util.StringUtils;
import cn.obdevik.netty.exception.NotExistException;
import cn.obdevik.netty.session.Session;
import cn.obdevik.netty.session.SessionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MessageManager{

    private static final Logger log = LoggerFactory.getLogger(MessageManager.class);

    @Resource
    private SessionManager sessionManager;

    /**
     * This handles each non-login frame once its sender is known; by default it is sendMessage, so
     * incoming frames are routed straight back out.
     */
    private Consumer<? super Message> messageConsumer = this::sendMessage;

    private Consumer<? super Session> offLineConsumer = this::offLineMessage;

    private Consumer<? super Session> onLineConsumer = this::onLineMessage;

    /**
     * This maps a LOGIN message to the uid to bind; an empty or null result leaves the channel
     * without a uid.
     */
    private Function<? super Message,String> authFunction = Message::getUid;

    /**
     * 修改接收函数
     *
     * @param function 接收函数
     * @return 返回自身
     */
    public MessageManager setReceiveConsumer(Consumer<Message> function){
        // This replaces messageConsumer, the handler for incoming non-login frames.
        messageConsumer = function;
        return this;
    }

    /**
     * 修改下线函数
     *
     * @param function 下线函数
     * @return 返回自身
     */
    public MessageManager setOffLineConsumer(Consumer<? super Session> function){
        offLineConsumer = function;
        return this;
    }

    /**
     * 修改上线函数
     *
     * @param function 上线函数
     * @return 返回自身
     */
    public MessageManager setOnLineConsumer(Consumer<? super Session> function){
        onLineConsumer = function;
        return this;
    }

    public MessageManager setAuthFunction(Function<? super Message,String> authFunction) {
        this.authFunction = authFunction;
        return this;
    }


    /**
     * 指定UID发消息
     *
     * @param uid 用户标识
     * @param msg 消息
     */
    public void sendUid(String uid, String msg) {
        // An empty uid and a uid with no channels both raise NotExistException, which reaches the
        // push caller or, from receiveMessage, the channel pipeline.
        if(StringUtils.isEmpty(uid)){
            throw new NotExistException("TO_ONE模式下用户标识不能为空");
        }
        log.debug("发送消息给用户:{}", uid);
        if (sessionManager.getUidGroup(uid) == null || sessionManager.getUidGroup(uid).isEmpty()) {
            throw new NotExistException(uid + "不存在");
        }
        // It writes to every channel in the uid's group, so a user with several connections gets
        // the message on each; the content goes out unwrapped.
        sessionManager.getUidGroup(uid).writeAndFlush(new TextWebSocketFrame(msg));
    }

    /**
     * 指定UID发消息（存在则发）
     *
     * @param uid 用户标识
     * @param msg 消息
     */
    public void sendUidIfExist(String uid, String msg) {
        // Absent users are skipped without an exception; sendUid then repeats the same check.
        if (sessionManager.getUidGroup(uid) != null && !sessionManager.getUidGroup(uid).isEmpty()) {
            sendUid(uid, msg);
        }
    }

    /**
     * 给所有人发消息
     *
     * @param msg 消息
     */
    public void sendAll(String msg) {
        log.debug("发送消息给所有人");
        sessionManager.getAllChannelGroup().writeAndFlush(new TextWebSocketFrame(msg));
    }

    /**
     * 给指定组发消息
     *
     * @param gid 组标识
     * @param msg 消息
     */
    public void sendGid(String gid, String msg) {
        if(StringUtils.isEmpty(gid)){
            throw new NotExistException("TO_GROUP模式下组标识不能为空");
        }
        log.debug("发送消息给组:{}", gid);
        // A missing group is skipped without an exception, unlike sendUid.
        Optional.ofNullable(sessionManager.getGidGroup(gid)).ifPresent(channels -> channels.writeAndFlush(new TextWebSocketFrame(msg)));
    }

    public void sendGid(Message msg) {
        log.debug("发送消息给组:{}", msg.getTo());
        // The content is wrapped in a JSON object with from, message and format keys, e.g. uid a
        // and content hi give from a and message hi.
        JSONObject message = new JSONObject();
        message.put("from", msg.getUid());
        message.put("message", msg.getContent());
        message.put("format", msg.getFormat());
        Optional.ofNullable(sessionManager.getGidGroup(msg.getTo())).ifPresent(channels -> channels.writeAndFlush(new TextWebSocketFrame(message.toJSONString())));
    }

    /**
     * 发送消息
     *
     * @param message 消息
     */
    public void sendMessage(Message message){
        // LOGIN or any other type falls through and sends nothing.
        if(Message.MessageType.TO_ONE.equals(message.getType())){
            sendUid(message.getTo(),message.getContent());
        } else if (Message.MessageType.TO_ALL.equals(message.getType())){
            sendAll(message.getContent());
        } else if (Message.MessageType.TO_GROUP.equals(message.getType())){
            sendGid(message);
        }
    }

    public void receiveMessage(ChannelHandlerContext ctx, TextWebSocketFrame frame){
        try {
            // A null parse result is skipped; malformed JSON is rethrown as a RuntimeException
            // without its cause and reaches WebSocketHandler.exceptionCaught.
            Optional.ofNullable(JSON.parseObject(frame.text(),Message.class)).ifPresent(
                    message -> {
                        if(Message.MessageType.LOGIN.equals(message.getType())){
                            String uid = authFunction.apply(message);
                            // The uid is bound only when authFunction returns a non-empty value;
                            // after a failed login the channel stays open, but its next non-login
                            // frame closes it.
                            if(!StringUtils.isEmpty(uid)){
                                Session.set("uid",uid,ctx.channel());
                                Optional.ofNullable(message.getGid()).ifPresent(
                                        gid -> Session.set("gid",gid,ctx.channel()));
                                onLine(sessionManager.addChannel(ctx.channel()));
                            }
                        } else {
                            if(!StringUtils.isEmpty(Session.get("uid",ctx.channel()))){
                                // Any uid in the frame is overwritten by the one bound at login,
                                // so the sender always reflects the logged-in user.
                                message.setUid(Session.get("uid",ctx.channel()));
                                messageConsumer.accept(message);
                            }else{
                                // A frame sent before a successful login closes the connection,
                                // which leads to handlerRemoved and the offline callback.
                                ctx.channel().close();
                            }
                        }
                    });
        } catch (JSONException exception){
            throw new RuntimeException("收到的消息无法格式化");
        }
    }

    /**
     * 消息下线
     *
     * @param session 会话
     */
    public void offLine(Session session){
        // Null sessions are skipped, e.g. when removeChannel returns null.
        Optional.ofNullable(session).ifPresent(offLineConsumer);
    }

    /**
     * 消息上线
     *
     * @param session 会话
     */
    public void onLine(Session session){
        // The addChannel result is passed on as is, without the null check that offLine has.
        onLineConsumer.accept(session);
    }

    public void offLineMessage(Session session) {
        log.debug("客户端下线：{}", session.getChannel().id().asLongText());
    }

    public void onLineMessage(Session session){
        log.debug("客户端上线：{}", session.getChannel().id().asLongText());
    }

}
