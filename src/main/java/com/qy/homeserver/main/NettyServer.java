/*
 * Starts two listeners on one host, a plain TCP port and a WebSocket port served at /ws, and gives
 * every accepted connection its own handler pipeline. Ports come from the first two arguments or
 * else from system properties. Both listeners share one boss group and one worker group. main
 * returns as soon as both ports are bound, and serving continues on the event loop threads.
 */
package com.qy.homeserver.main;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.string.StringEncoder;

import java.util.function.Supplier;

public class NettyServer {

    /**
     * 参数：TCP端口 WebSocket端口，或 -Dtcp.port -Dws.port -Dhost
     */
    public static void main(String[] args) throws Exception {
        // A command-line argument wins over its system property; for example, with no arguments
        // and no -Dtcp.port the TCP port is 9000. A value that is not a number throws
        // NumberFormatException before anything binds.
        int tcpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("tcp.port", "9000"));
        int wsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("ws.port", "9001"));
        String host = System.getProperty("host", "localhost");
        // A single accept thread serves both server channels; the worker group uses Netty's
        // default thread count.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        // Handlers come from a supplier so that each connection gets fresh instances. A handler
        // not marked sharable cannot be added to more than one pipeline.
        bind(bossGroup, workerGroup, host, tcpPort, () -> new ChannelHandler[]{new StringEncoder(), new NettyServerHandler()});
        // The aggregator joins HTTP messages up to 65536 bytes so that the WebSocket handshake
        // arrives as one request.
        bind(bossGroup, workerGroup, host, wsPort, () -> new ChannelHandler[]{new HttpServerCodec(), new HttpObjectAggregator(65536),
                new WebSocketServerProtocolHandler("/ws"), new TextWebSocketFrameHandler()});
        System.out.println("服务已启动，TCP端口：" + tcpPort + "，WebSocket端口：" + wsPort + "，路径：/ws");
    }

    private static void bind(EventLoopGroup bossGroup, EventLoopGroup workerGroup, String host, int port,
                             Supplier<ChannelHandler[]> handlers) throws InterruptedException {
        // sync() blocks until the bind finishes and rethrows its failure, for example a port
        // already in use, so main fails instead of printing the start message.
        new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // get() runs once per accepted channel.
                        ch.pipeline().addLast(handlers.get());
                    }
                }).bind(host, port).sync();
    }
}
