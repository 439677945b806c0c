// Stand-in for the chat server behind webchatkit: the WebSocket that ChatConnection talks the
// chat protocol (src/main/proto/chat_protocol.proto) with, and the chat image API that
// ImageApiClient and ImageDownloader use. Users and blocks are the classifieds server's.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.webchatkit.client.proto.message.ChatMessage;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Command;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMarker;
import com.ralmevan.geappkit.webchatkit.client.proto.message.DeleteMessageResponseBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.Frame;
import com.ralmevan.geappkit.webchatkit.client.proto.message.HeartBeatResponseBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LoginResponseBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.LogoutResponseBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.MessagePushBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SendMessageResponseBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SetDeleteMarkerRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncRequestBody;
import com.ralmevan.geappkit.webchatkit.client.proto.message.SyncResponseBody;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Serves the chat side of the app from one process, keeping messages, delete markers and images
 * only in memory, so all of it is lost when the process stops. A WebSocket server reads each
 * binary message as a protobuf Frame and answers with Frames. An HTTP server takes and serves chat
 * images. start() waits on the WebSocket's start latch before it starts HTTP. handle is
 * synchronized, so frames from all sockets are worked one at a time against the shared message
 * list. Message and image ids count up from 1 by the size of their list or map.
 */
public class ChatServer {

    // Result codes as the client's errorcode enums number them.
    private static final int OK = 0, LOGIN_FAILED = 1, SEND_FAILED = 1, SEND_BLOCKED = 2, INVALID_SESSION = 3;
    private static final int LOGOUT_DUPLICATED = 1;

    private final ClassifiedsServer users;
    private final Socket socket;
    private final HttpServer http;
    private final List<ChatMessage> messages = new ArrayList<>();
    private final Map<Long, Integer> deleteMarkers = new HashMap<>();  // pair(user, peer) -> hidden up to id
    // id -> JPEG; only the HTTP server's one dispatcher thread touches it.
    private final Map<Integer, byte[]> images = new HashMap<>();

    public static ChatServer start(ClassifiedsServer users, int wsPort, int httpPort) throws IOException, InterruptedException {
        ChatServer server = new ChatServer(users, wsPort, httpPort);
        server.socket.start();
        server.socket.started.await();
        server.http.start();
        return server;
    }

    private ChatServer(ClassifiedsServer users, int wsPort, int httpPort) throws IOException {
        this.users = users;
        socket = new Socket(new InetSocketAddress(wsPort));
        socket.setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/api/v2/images/", this::imageApi);
        http.createContext("/media/chat/", this::imageFile);
    }

    /**
     * Starts what the app needs: the classifieds server on 8080 and this one beside it, the
     * WebSocket on 8081 and the images on 8082.
     */
    public static void main(String[] args) throws Exception {
        ChatServer chat = start(ClassifiedsServer.start(8080), 8081, 8082);
        System.out.println("[chat] listening on ws://localhost:" + chat.getWsPort() + "/chat and http://localhost:" + chat.getHttpPort());
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000, "server stopped");
    }

    public int getWsPort() {
        return socket.getPort();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    // ---- WebSocket: one Frame per binary message; a socket's attachment is its signed-in user id

    private class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onMessage(WebSocket conn, String message) { conn.close(1003, "binary frames only"); }
        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
            started.countDown();  // a server that cannot bind must not leave start() waiting
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            try {
                handle(conn, Frame.parseFrom(bytes));
            } catch (InvalidProtocolBufferException e) {
                conn.close(1002, "unreadable frame");
            }
        }
    }

    private synchronized void handle(WebSocket conn, Frame frame) throws InvalidProtocolBufferException {
        ByteString body = frame.getBody();
        Integer me = conn.getAttachment();
        switch (frame.getCommand()) {
            case HEART_BEAT_REQUEST:
                send(conn, Command.HEART_BEAT_RESPONSE, HeartBeatResponseBody.getDefaultInstance());
                break;
            case LOGIN_REQUEST:
                login(conn, LoginRequestBody.parseFrom(body).getAccount());
                break;
            case LOGOUT_REQUEST:
                conn.setAttachment(null);
                send(conn, Command.LOGOUT_RESPONSE, LogoutResponseBody.newBuilder().setErrorCode(OK).build());
                conn.close();
                break;
            case SEND_MESSAGE_REQUEST:
                sendMessage(conn, me, SendMessageRequestBody.parseFrom(body));
                break;
            case SYNC_REQUEST:
                if (me != null) sync(conn, me, SyncRequestBody.parseFrom(body));
                break;
            case SET_DELETE_MARKER_REQUEST:
                if (me != null) {
                    DeleteMarker marker = SetDeleteMarkerRequestBody.parseFrom(body).getDeleteMarker();
                    applyDeleteMarker(me, marker);
                    send(conn, Command.DELETE_MESSAGE_RESPONSE, DeleteMessageResponseBody.newBuilder()
                            .setErrorCode(OK).setDeleteMarker(marker).build());
                }
                break;
            default:
                // SYNC_ACK_REQUEST / MESSAGE_ACK_REQUEST want no answer: a client that missed a
                // message gets it from its next sync, which starts at its newest stored id.
                break;
        }
    }

    /**
     * The account is the username, as the app sends it. A newer login of the same user logs the
     * older socket out as duplicated.
     */
    private void login(WebSocket conn, String account) {
        // Login here checks no password or session token: any username that the classifieds server
        // knows signs the socket in as that user.
        Integer userId = users.userIdByUsername(account);
        if (userId == null) {
            send(conn, Command.LOGIN_RESPONSE, LoginResponseBody.newBuilder().setErrorCode(LOGIN_FAILED).build());
            return;
        }
        for (WebSocket other : socketsOf(userId)) {
            if (other != conn) {
                other.setAttachment(null);
                send(other, Command.LOGOUT_RESPONSE, LogoutResponseBody.newBuilder().setErrorCode(LOGOUT_DUPLICATED).build());
                other.close();
            }
        }
        conn.setAttachment(userId);
        send(conn, Command.LOGIN_RESPONSE, LoginResponseBody.newBuilder().setErrorCode(OK).build());
    }

    private void sendMessage(WebSocket conn, Integer me, SendMessageRequestBody request) {
        SendMessageResponseBody.Builder response = SendMessageResponseBody.newBuilder().setLocalId(request.getLocalId());
        int to = request.getOpponentId();
        if (me == null) {
            response.setErrorCode(INVALID_SESSION);
        } else if (!users.userExists(to)) {
            response.setErrorCode(SEND_FAILED);
        } else if (users.blocks(to, me)) {
            response.setErrorCode(SEND_BLOCKED);
        } else {
            // The message id is the list size plus one, so ids run 1, 2, 3 in send order, and the
            // sync's last_message_id comparison relies on that.
            ChatMessage message = ChatMessage.newBuilder()
                    .setMessageId(messages.size() + 1)
                    .setSenderId(me)
                    .setReceiverId(to)
                    .setType(request.getType())
                    .setContent(request.getContent())
                    .setCreated((int) (System.currentTimeMillis() / 1000))
                    .build();
            messages.add(message);
            response.setErrorCode(OK).setMessage(message);
            for (WebSocket receiver : socketsOf(to)) {
                send(receiver, Command.MESSAGE_PUSH, MessagePushBody.newBuilder().setMessage(message).build());
            }
        }
        send(conn, Command.SEND_MESSAGE_RESPONSE, response.build());
    }

    /**
     * Applies the markers sent along, then answers with up to limit of my messages after
     * last_message_id, oldest first, leaving out those a marker hides.
     */
    private void sync(WebSocket conn, int me, SyncRequestBody request) {
        for (DeleteMarker marker : request.getDeleteMarkerList()) {
            applyDeleteMarker(me, marker);
        }
        SyncResponseBody.Builder response = SyncResponseBody.newBuilder().addAllDeleteMarker(request.getDeleteMarkerList());
        for (ChatMessage m : messages) {
            if (response.getMessageCount() == request.getLimit()) {
                break;
            }
            boolean mine = m.getSenderId() == me || m.getReceiverId() == me;
            int peer = m.getSenderId() == me ? m.getReceiverId() : m.getSenderId();
            Integer hiddenUpTo = deleteMarkers.get(ClassifiedsStore.pair(me, peer));
            if (mine && m.getMessageId() > request.getLastMessageId() && (hiddenUpTo == null || m.getMessageId() > hiddenUpTo)) {
                response.addMessage(m);
            }
        }
        send(conn, Command.SYNC_RESPONSE, response.build());
    }

    private void applyDeleteMarker(int me, DeleteMarker marker) {
        deleteMarkers.merge(ClassifiedsStore.pair(me, marker.getUserId()), marker.getMessageId(), Math::max);
    }

    private List<WebSocket> socketsOf(int userId) {
        List<WebSocket> out = new ArrayList<>();
        for (WebSocket c : socket.getConnections()) {
            if (Integer.valueOf(userId).equals(c.getAttachment())) out.add(c);
        }
        return out;
    }

    private static void send(WebSocket conn, Command command, MessageLite body) {
        if (conn.isOpen()) {
            conn.send(Frame.newBuilder().setCommand(command).setBody(body.toByteString()).build().toByteArray());
        }
    }

    // ---- HTTP: chat images, uploaded and looked up with "Authorization: Token <api token>"

    /**
     * POST /api/v2/images/ (multipart: to_user_id, image) and GET /api/v2/images/<id>/ both
     * answer {"id", "image_url"}.
     */
    private void imageApi(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Integer me = auth != null && auth.startsWith("Token ") ? users.userIdByToken(auth.substring(6)) : null;
        String rest = exchange.getRequestURI().getPath().substring("/api/v2/images/".length());
        boolean upload = exchange.getRequestMethod().equals("POST") && rest.isEmpty();
        int id = 0;
        if (me == null) {
            reply(exchange, 401, "application/json", "{\"message\":\"Authentication required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (upload) {
            byte[] jpeg = Multipart.parse(exchange).get("image");
            if (jpeg == null) {
                reply(exchange, 400, "application/json", "{\"message\":\"image is required\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            id = images.size() + 1;
            images.put(id, jpeg);
        } else if (exchange.getRequestMethod().equals("GET") && rest.matches("\\d+/")) {
            id = Integer.parseInt(rest.substring(0, rest.length() - 1));
        }
        if (!images.containsKey(id)) {
            reply(exchange, 404, "application/json", "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("image_url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/chat/" + id + ".jpg");
        reply(exchange, upload ? 201 : 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /media/chat/<id>.jpg: the uploaded JPEG. */
    private void imageFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/chat/".length());
        byte[] jpeg = name.matches("\\d+\\.jpg") ? images.get(Integer.parseInt(name.substring(0, name.length() - 4))) : null;
        if (jpeg == null) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "image/jpeg", jpeg);
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
