/*
 * Handles WebSocket text frames from browser clients, mirroring the TCP handler but without its
 * gameData upload path. A getHome frame returns the cached room ids. Any other frame of the form
 * clientId[==]homeId registers the channel on first sight and starts a SendDataToClientThread that
 * keeps pushing that room's payload. It also sends the current payload once right away. On removal
 * or an exception, the channel's long id is passed to NettyChannelMap.remove and the channel is
 * closed.
 */
package com.qy.homeserver.main;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.List;

public class TextWebSocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    @Override
    protected void channelRead0(ChannelHandlerContext context, TextWebSocketFrame data) throws Exception {

        try{
            String receiveMsg = data.text();
            System.out.println("接收到的网页数据："+receiveMsg);
            SocketChannel socketChannel = (SocketChannel) context.channel();
            if(null == receiveMsg || 2 > receiveMsg.length()){
                System.out.println("空数据不执行");
                return;
            }
            // Matched without trimming, and the reply uses ## as its separator, so rooms a and b
            // give homeData##a,b.
            if("getHome".equals(receiveMsg)){
                List<String> ids = new ArrayList<>();
                for(String s : NettyChannelMap.msgMap.keySet()){
                    ids.add(s);
                }
                socketChannel.writeAndFlush(new TextWebSocketFrame("homeData##"+String.join(",",ids)));
                return;
            }

            String[] msgArr = receiveMsg.split("\\[==\\]");
            String clientId = msgArr[0];
            if (null != clientId && !"".equals(clientId)) {
                if (null == NettyChannelMap.get(clientId)) {
                    NettyChannelMap.add(clientId, socketChannel);
                    NettyChannelMap.idMap.put(socketChannel.id().asLongText(),clientId);
                    // Started only once per client id. A frame without a homeId field throws at
                    // msgArr[1] after both maps have been updated, so no thread starts and the
                    // exception is silently ignored.
                    new SendDataToClientThread(clientId, msgArr[1], socketChannel).start();
                }
            }
            String homeId = msgArr[1];
            if (null != NettyChannelMap.get(clientId) && null != homeId && 0 < homeId.length()) {
                //获取游戏信息
                GameData gameData = NettyChannelMap.getMsgMap(homeId);
                if (null != gameData && 10 < gameData.getGameData().length()) {
                    socketChannel.writeAndFlush(new TextWebSocketFrame("gameData##" + gameData.getGameData()));
                }
            }
        }catch (ArrayIndexOutOfBoundsException ignored){

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        System.out.println("WebSocket新连接："+ctx.channel().id().asLongText());
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        System.out.println("WebSocket断开连接："+ctx.channel().id().asLongText());
        // Removes by the channel's long id, the same key written to idMap during registration.
        NettyChannelMap.remove(ctx.channel().id().asLongText());
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        System.out.println("WebSocket异常发生："+ctx.channel().id().asLongText());
        NettyChannelMap.remove(ctx.channel().id().asLongText());
        ctx.close();
    }
}
