/*
 * Handles raw TCP clients whose bytes arrive as ByteBuf and are read as text in the platform
 * default charset. Each message takes one of three paths. "getHome" lists the room ids cached in
 * NettyChannelMap.msgMap. A "gameData" prefix either stores a room's payload or sends another
 * room's cached payload back. Any other text registers the sender under a client id and returns
 * the cached payload for a requested room. Fields inside a message are separated by the literal
 * marker "[==]", and teardown is handed to NettyChannelMap.remove from both handlerRemoved and
 * channelInactive.
 */
package com.qy.homeserver.main;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class NettyServerHandler extends SimpleChannelInboundHandler{

    /**
     * Static, so every handler instance adds its channel to the same group.
     */
    private static ChannelGroup channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {

    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        channelGroup.add(ctx.channel());
        // 有新连接加入
        System.out.println("===有新连接加入");
        ctx.writeAndFlush("新连接返回");
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        // 有连接断开
        NettyChannelMap.remove((SocketChannel)ctx.channel());
        System.out.println("===连接断开");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        NettyChannelMap.remove((SocketChannel)ctx.channel());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Object obj) throws Exception {
        handleSocketData(context, obj);
    }

    private void handleSocketData(ChannelHandlerContext context, Object obj) {
        if(obj instanceof ByteBuf) {
            ByteBuf byteBuf = (ByteBuf)obj;

            try{
                String receiveMsg = byteBuf.toString(Charset.defaultCharset());
                SocketChannel socketChannel = (SocketChannel)context.channel();
                // Messages shorter than two characters, such as a bare newline, are dropped before
                // any parsing.
                if(null == receiveMsg || 2 > receiveMsg.length()){
                    System.out.println("空数据不执行");
                    return;
                }
                // Trimmed so that a trailing newline still matches; the reply joins every key, so
                // rooms a and b give homeData==a,b followed by a newline.
                if("getHome".equals(receiveMsg.trim())){
                    List<String> ids = new ArrayList<>();
                    for(String s : NettyChannelMap.msgMap.keySet()){
                        ids.add(s);
                    }

                    socketChannel.writeAndFlush("homeData=="+String.join(",",ids)+"\n");
                    return;
                }
                /**
                 * 回车键多一个换行
                 */
                String top = receiveMsg.substring(0,Math.min(8,receiveMsg.length()));
                // Math.min(8, length) keeps a short message from throwing here; only text starting
                // with exactly gameData takes this branch.
                if("gameData".equals(top)){
                    // Drops the 8-character prefix and the final character (the Enter newline),
                    // then splits, so gameDatah1[==][==]abc plus a newline gives [h1, "", abc].
                    // Because split discards trailing empty strings, an empty data field leaves
                    // two elements and msgArr[2] throws into the silently ignored catch below. A
                    // message of exactly gameData throws from substring instead, and that
                    // exception is printed.
                    String[] msgArr = receiveMsg.substring(8, receiveMsg.length() - 1).split("\\[==\\]");
                    String homeId = msgArr[0];
                    String targetHomeId = msgArr[1];
                    GameData gameData = null;
                    /**
                     * homeId 当前房间号
                     * targetHomeId 同房间号则返回数据，否则缓存数据
                     * data 游戏数据
                     */
                    String data = msgArr[2];
                    // An empty target means this client is uploading: the payload is stored under
                    // its own room id with the current time.
                    if(null == targetHomeId || 0 == targetHomeId.length()){
                        gameData = new GameData();
                        gameData.setGameData(data);
                        gameData.setTime(System.currentTimeMillis());
                        NettyChannelMap.addMsgMap(homeId, gameData);
                        return;
                    }
                    //获取游戏信息
                    if (null != targetHomeId && 0 < targetHomeId.length()) {
                        gameData = NettyChannelMap.getMsgMap(targetHomeId);
                        // Payloads of 10 characters or fewer are never sent; this reply, unlike
                        // the one below, has no trailing newline.
                        if (null != gameData && 10 < gameData.getGameData().length()) {
                            socketChannel.writeAndFlush("gameData##" + gameData.getGameData());
                        }
                    }
                    return;
                }
                // Any other text is clientId[==]homeId; the first message from a new client id
                // records both the id-to-channel mapping and the channel-long-id-to-client
                // mapping.
                String[] msgArr = receiveMsg.split("\\[==\\]");
                String clientId = msgArr[0];
                if (null != clientId && !"".equals(clientId)) {
                    if (null == NettyChannelMap.get(clientId)) {
                        NettyChannelMap.add(clientId, socketChannel);
                        NettyChannelMap.idMap.put(socketChannel.id().asLongText(),clientId);
                    }
                }
                String homeId = msgArr[1];
                // Checks only that some channel is registered for clientId, not necessarily this
                // one, before sending the cached room payload.
                if (null != NettyChannelMap.get(clientId) && null != homeId && 0 < homeId.length()) {
                    //获取游戏信息
                    GameData gameData = NettyChannelMap.getMsgMap(homeId);
                    if (null != gameData && 10 < gameData.getGameData().length()) {
                        socketChannel.writeAndFlush("gameData##" + gameData.getGameData()+"\n");
                    }
                }
            }catch (ArrayIndexOutOfBoundsException ignored){

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Passes the exception on to the next handler, then closes the connection.
        super.exceptionCaught(ctx, cause);
        ctx.close();
    }
}
