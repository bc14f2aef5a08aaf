/*
 * Builds the Netty server as Spring beans: two NIO event loop groups sized from NettyProperties, a
 * ServerBootstrap wired to them, and a ChannelFuture whose creation binds the configured port.
 * Because the class is a @Configuration, calls to bossGroup(), workerGroup() and serverBootstrap()
 * inside other bean methods return the container's single instances, so the server runs on exactly
 * the registered groups. Binding starts when the startServer bean is created and completes
 * asynchronously.
 */
package cn.obdevik.netty.config;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NettyConfig {

    private static final Logger log = LoggerFactory.getLogger(NettyConfig.class);

    @Resource
    private NettyProperties nettyProperties;

    @Resource
    private WebSocketInitializer webSocketInitializer;

    /**
     * boss 线程池，线程数由配置决定，接收 TCP 客户端连接
     *
     * @return boss
     */
    @Bean
    public EventLoopGroup bossGroup() {
        return new NioEventLoopGroup(nettyProperties.getBoss());
    }

    /**
     * work 线程池，线程数由配置决定，处理 boss 线程池中接收的连接的后续IO操作
     *
     * @return work
     */
    @Bean
    public EventLoopGroup workerGroup() {
        return new NioEventLoopGroup(nettyProperties.getWork());
    }

    /**
     * 初始化 Bootstrap ，设置各种参数
     *
     * @return ServerBootstrap
     */
    @Bean
    public ServerBootstrap serverBootstrap() {
        log.info("启动Netty服务在【{}】上", nettyProperties.getPort());
        // 服务启动的辅助类
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        // The boss group accepts connections, and each accepted child channel runs on a worker
        // thread with webSocketInitializer added to its pipeline.
        serverBootstrap.group(bossGroup(), workerGroup())
                // 主要用于Server通道
                .channel(NioServerSocketChannel.class)
                //等待连接数
                .option(ChannelOption.SO_BACKLOG, nettyProperties.getBacklog())
                .childHandler(webSocketInitializer)
                //保持连接
                .childOption(ChannelOption.SO_KEEPALIVE, nettyProperties.getKeepalive());
        return serverBootstrap;
    }

    /**
     * 绑定端口号
     *
     */
    @Bean
    public ChannelFuture startServer() {
        return  serverBootstrap().bind(nettyProperties.getPort());
    }
}
