/*
 * Keeps the server's shared connection state in three static concurrent maps that any handler
 * thread can read and write: client ID to channel, channel ID to client ID, and room number to its
 * latest game data. No instance is needed. Disconnect cleanup goes through idMap, so a client
 * entry is dropped only if its channel's long-text ID was recorded there.
 */
package com.qy.homeserver.main;

import io.netty.channel.socket.SocketChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NettyChannelMap {

    /**
     * map 客户端ID -> 连接
     * idMap 连接ID -> 客户端ID
     * msgMap 房间号 -> 最新游戏数据
     */
    public static Map<String, SocketChannel> map = new ConcurrentHashMap<>();
    public static Map<String, String> idMap = new ConcurrentHashMap<>();
    public static Map<String, GameData> msgMap = new ConcurrentHashMap<>();

    public static void add(String clientId, SocketChannel socketChannel) {
        map.put(clientId, socketChannel);
    }

    public static SocketChannel get(String clientId) {
        return map.get(clientId);
    }

    public static void addMsgMap(String homeId, GameData gameData) {
        msgMap.put(homeId, gameData);
    }

    public static GameData getMsgMap(String homeId) {
        return msgMap.get(homeId);
    }

    /**
     * The key is the channel's long-text ID, so idMap entries must use that same form to be found.
     */
    public static void remove(SocketChannel socketChannel) {
        remove(socketChannel.id().asLongText());
    }

    /**
     * An unknown channel ID, or a second call for the same channel, finds no client ID and changes
     * nothing.
     */
    public static void remove(String channelId) {
        String clientId = idMap.remove(channelId);
        if (null != clientId) {
            map.remove(clientId);
        }
    }
}
