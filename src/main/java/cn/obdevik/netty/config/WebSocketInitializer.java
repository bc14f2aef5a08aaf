/*
 * Builds each new connection's Netty pipeline: HTTP request decoding and response encoding,
 * merging of HTTP parts into complete requests, and the WebSocket handshake and framing at the
 * configured path, with the application's message handler last.
 */
package cn.obdevik.netty.config;

import cn.obdevik.netty.hanlder.WebSocketHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 为每个连接建立 WebSocket 处理链
 */
@Component
public class WebSocketInitializer extends ChannelInitializer<SocketChannel> {

    @Resource
    private NettyProperties nettyProperties;

    /**
     * This one instance goes into every connection's pipeline.
     */
    @Resource
    private WebSocketHandler webSocketHandler;

    @Override
    protected void initChannel(SocketChannel ch) {
        // The order is required: the aggregator works on the codec's decoded parts, and the
        // protocol handler needs a complete request to upgrade before frames reach the application
        // handler.
        ch.pipeline()
                .addLast(new HttpServerCodec())
                .addLast(new HttpObjectAggregator(nettyProperties.getMaxContentLength()))
                .addLast(new WebSocketServerProtocolHandler(nettyProperties.getPath()))
                .addLast(webSocketHandler);
    }
}
