/*
 * Handles WebSocket frames for every connection as one shared Spring singleton, so it keeps no
 * per-channel state in fields. Pings are answered with pongs, text frames go to
 * MessageManager.receiveMessage, and close frames close the channel and drop its session, while
 * other frame types are ignored. When the handler leaves a channel's pipeline, that channel's
 * session is removed from SessionManager and the offline callback runs, which also follows a close
 * frame.
 */
package cn.obdevik.netty.hanlder;

import cn.obdevik.netty.message.MessageManager;
import cn.obdevik.netty.session.Session;
import cn.obdevik.netty.session.SessionManager;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class WebSocketHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

    private static final Logger log = LoggerFactory.getLogger(WebSocketHandler.class);

    @Resource
    private SessionManager sessionManager;

    @Resource
    private MessageManager messageManager;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {

        // SimpleChannelInboundHandler releases the frame after this method returns, so unmatched
        // types such as binary or pong frames are dropped without leaking.
        if (frame instanceof PingWebSocketFrame) {
            pingWebSocketFrameHandler(ctx, (PingWebSocketFrame) frame);
        } else if (frame instanceof TextWebSocketFrame) {
            textWebSocketFrameHandler(ctx,(TextWebSocketFrame) frame);
        } else if (frame instanceof CloseWebSocketFrame) {
            closeWebSocketFrameHandler(ctx, (CloseWebSocketFrame) frame);
        }

    }

    private void fullHttpRequestHandler(ChannelHandlerContext ctx, FullHttpRequest request) {
        request.uri();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        log.debug("客户端尝试建立连接：{}", ctx.channel().id().asLongText());
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        Session session = sessionManager.removeChannel(ctx.channel());
        messageManager.offLine(session);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("Netty控制器异常{}", ctx.channel().id().asLongText(), cause);
    }

    private void closeWebSocketFrameHandler(ChannelHandlerContext ctx, CloseWebSocketFrame frame) {
        // Removal runs here and again in handlerRemoved once the close completes; offLine skips a
        // null session.
        ctx.close();
        Session session = sessionManager.removeChannel(ctx.channel());
        messageManager.offLine(session);
    }

    private void textWebSocketFrameHandler(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        log.debug("收到消息:{}",frame.text());
        messageManager.receiveMessage(ctx, frame);
    }

    private void pingWebSocketFrameHandler(ChannelHandlerContext ctx, PingWebSocketFrame frame) {
        // The pong reuses the ping's payload buffer, and retain() keeps it alive past the
        // automatic release: count 1 becomes 2 on retain, 1 after the release, and 0 once the
        // write finishes.
        ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
    }

}
