/*
 * End-to-end tests that start the real server once through NettyServer.main on two free ports,
 * then drive it over raw TCP sockets and the JDK WebSocket client. Room state is seeded by upload,
 * which sends a gameData message and then polls the shared NettyChannelMap until the state
 * appears. Tests then check replies and registrations directly in that map. Rooms are kept apart
 * by distinct room names because the server and the maps live for the whole test class.
 */
package com.qy.homeserver.main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 通过 NettyServer.main 启动真实服务，客户端经回环地址连接
 */
class NettyServerTest {

    static int tcpPort;
    static int wsPort;

    @BeforeAll
    static void start() throws Exception {
        tcpPort = freePort();
        wsPort = freePort();
        NettyServer.main(new String[]{String.valueOf(tcpPort), String.valueOf(wsPort)});
    }

    /**
     * Binding port 0 lets the OS choose an unused port; the socket is closed so the server can
     * bind it.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** 连接并读掉欢迎语 */
    static Socket connect() throws IOException {
        Socket socket = new Socket("localhost", tcpPort);
        // With a 2000 ms read timeout, a reply that never comes surfaces as
        // SocketTimeoutException, which several tests expect.
        socket.setSoTimeout(2000);
        assertEquals("新连接返回", read(socket));
        return socket;
    }

    static String ask(Socket socket, String msg) throws IOException {
        socket.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
        return read(socket);
    }

    static String read(Socket socket) throws IOException {
        byte[] buf = new byte[4096];
        // One read returns whatever bytes have arrived, up to 4096, so each reply is expected to
        // come in a single chunk.
        int n = socket.getInputStream().read(buf);
        return new String(buf, 0, n, StandardCharsets.UTF_8);
    }

    static void upload(String room, String state) throws IOException {
        try (Socket socket = connect()) {
            // For room upRoom the bytes sent are "gameDataupRoom[==][==]state-of-upRoom\n". The
            // socket closes without reading any reply.
            socket.getOutputStream().write(("gameData" + room + "[==][==]" + state + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The server stores the state asynchronously, so this spins for up to 2 s until the room
        // holds exactly this state. A timeout is not reported here; the caller's assertions catch
        // it.
        long end = System.currentTimeMillis() + 2000;
        while ((null == NettyChannelMap.getMsgMap(room) || !state.equals(NettyChannelMap.getMsgMap(room).getGameData()))
                && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
    }

    static void awaitUnregistered(String clientId) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, about 2 s, for disconnect cleanup to remove the
        // client.
        for (int i = 0; i < 100 && null != NettyChannelMap.get(clientId); i++) {
            Thread.sleep(20);
        }
        assertNull(NettyChannelMap.get(clientId));
    }

    static class Frames implements WebSocket.Listener {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            texts.add(data.toString());
            // The JDK client delivers the next frame only after request(1); returning null marks
            // this message as handled.
            webSocket.request(1);
            return null;
        }
    }

    static WebSocket openWebSocket(Frames frames) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + wsPort + "/ws"), frames).join();
    }

    @Test
    void tcpClientIsGreeted() throws IOException {
        connect().close();
    }

    @Test
    void uploadStoresStateWithTime() throws IOException {
        long before = System.currentTimeMillis();
        upload("upRoom", "state-of-upRoom");
        GameData gameData = NettyChannelMap.getMsgMap("upRoom");
        assertEquals("state-of-upRoom", gameData.getGameData());
        // The stored time must be no earlier than the moment before the upload, so it is stamped
        // at or after receipt.
        assertTrue(gameData.getTime() >= before);
    }

    @Test
    void getHomeListsRoomsOverTcpAndWebSocket() throws Exception {
        upload("listRoom", "state-of-listRoom");
        try (Socket socket = connect()) {
            String answer = ask(socket, "getHome");
            assertTrue(answer.startsWith("homeData==") && answer.endsWith("\n") && answer.contains("listRoom"), answer);
            // The reply must be identical whether or not the request ends with a newline.
            assertEquals(answer, ask(socket, "getHome\n"));
        }
        Frames frames = new Frames();
        openWebSocket(frames).sendText("getHome", true);
        String answer = frames.texts.poll(2, TimeUnit.SECONDS);
        // Over WebSocket the room list uses the "##" separator instead of TCP's "==".
        assertTrue(answer.startsWith("homeData##") && answer.contains("listRoom"), answer);
    }

    @Test
    void fetchAnotherRoomOnlyWhenStateIsLongerThanTen() throws IOException {
        upload("fetchRoom", "state-of-fetchRoom");
        upload("shortRoom", "short");
        try (Socket socket = connect()) {
            // A fetch reads another room's state: "state-of-fetchRoom" has 18 characters and gets
            // an answer, while "short" has 5 and gets no reply, so the read times out.
            assertEquals("gameData##state-of-fetchRoom", ask(socket, "gameDatamyRoom[==]fetchRoom[==]x\n"));
            assertThrows(SocketTimeoutException.class, () -> ask(socket, "gameDatamyRoom[==]shortRoom[==]x\n"));
        }
    }

    @Test
    void tcpJoinAnswersAndDisconnectDropsRegistration() throws Exception {
        upload("joinRoom", "state-of-joinRoom");
        try (Socket socket = connect()) {
            // "clientId[==]room" registers the client and answers with the room's state, ending in
            // a newline over TCP.
            assertEquals("gameData##state-of-joinRoom\n", ask(socket, "tcpClient[==]joinRoom"));
            assertNotNull(NettyChannelMap.get("tcpClient"));
        }
        awaitUnregistered("tcpClient");
        // After the first client is removed, one-letter client IDs and two-letter room names are
        // checked as well.
        upload("jR", "state-of-jR");
        try (Socket socket = connect()) {
            assertEquals("gameData##state-of-jR\n", ask(socket, "a[==]jR"));
        }
        try (Socket socket = connect()) {
            // The same client ID can register again after its earlier connection was cleaned up.
            assertEquals("gameData##state-of-joinRoom\n", ask(socket, "tcpClient[==]joinRoom"));
            assertNotNull(NettyChannelMap.get("tcpClient"));
        }
    }

    @Test
    void webSocketJoinKeepsReceivingStateUntilClosed() throws Exception {
        upload("watchRoom", "state-of-watchRoom");
        Frames frames = new Frames();
        WebSocket webSocket = openWebSocket(frames);
        webSocket.sendText("wsClient[==]watchRoom", true);
        // A joined WebSocket keeps receiving the room's state without asking, so the same frame
        // arrives again and again.
        for (int i = 0; i < 3; i++) {
            assertEquals("gameData##state-of-watchRoom", frames.texts.poll(2, TimeUnit.SECONDS));
        }
        upload("watchRoom", "new-state-of-watchRoom");
        String text;
        // Skips frames with the old state that were still queued until the updated state arrives.
        do {
            text = frames.texts.poll(2, TimeUnit.SECONDS);
        } while ("gameData##state-of-watchRoom".equals(text));
        assertEquals("gameData##new-state-of-watchRoom", text);
        // After the close handshake completes, the server must drop the client's registration.
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        awaitUnregistered("wsClient");
    }

    @Test
    void messageShorterThanTwoIsIgnored() throws Exception {
        try (Socket socket = connect()) {
            // A one-character message gets no reply on either transport, so TCP times out and
            // WebSocket sees no frame within 500 ms.
            assertThrows(SocketTimeoutException.class, () -> ask(socket, "x"));
        }
        Frames frames = new Frames();
        openWebSocket(frames).sendText("x", true);
        assertNull(frames.texts.poll(500, TimeUnit.MILLISECONDS));
    }
}
