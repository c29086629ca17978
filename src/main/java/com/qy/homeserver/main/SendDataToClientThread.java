/*
 * Polls one room's cached game payload every 20 ms and pushes it to one WebSocket channel as a
 * text frame, for as long as NettyChannelMap.get(clientId) returns a channel.
 */
package com.qy.homeserver.main;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

public class SendDataToClientThread extends Thread{

    private String clientId;
    private String homeId;
    private SocketChannel socketChannel;

    SendDataToClientThread(String clientId, String homeId, SocketChannel socketChannel){
        this.clientId = clientId;
        this.homeId = homeId;
        this.socketChannel = socketChannel;
    }

    @Override
    public void run() {
        // Runs until the client id is unregistered elsewhere, or until the catch below closes the
        // channel and removes its entry from NettyChannelMap.map.
        while(null != NettyChannelMap.get(clientId)){
            try {
                GameData gameData = NettyChannelMap.getMsgMap(homeId);
                if (null != gameData && 10 < gameData.getGameData().length()) {
                    socketChannel.writeAndFlush(new TextWebSocketFrame("gameData##" + gameData.getGameData()));
                }
                Thread.sleep(20);
            }catch (Exception e){
                socketChannel.close();
                NettyChannelMap.map.remove(clientId);
                System.out.println(homeId + " 获取房间 [" +clientId + "] 的数据异常："+e);
            }
        }
    }
}
