/*
 * Starts the whole application on random ports and drives it through real WebSocket and HTTP
 * clients, checking login, routing, HTTP push, disconnection, the manager's hooks and direct
 * registration. Before each test the online and offline hooks are pointed at blocking queues, so
 * login can wait for the server to confirm a session. After each test every client is aborted, the
 * harness waits until no registered channel remains, and the default hooks are restored, so
 * connections and replaced hooks do not leak into the next test.
 */
package cn.obdevik.netty;

import cn.obdevik.netty.exception.NotExistException;
import cn.obdevik.netty.message.Message;
import cn.obdevik.netty.message.MessageManager;
import cn.obdevik.netty.session.Session;
import cn.obdevik.netty.session.SessionManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 启动整个应用（Spring 上下文、Netty 服务、HTTP 接口），用 JDK 的 WebSocket 客户端逐项检查各功能
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "obdevik.netty.port=0")
class NettyApplicationTests {

    /**
     * Completes when the Netty server is bound; connect syncs on it and reads the real port, since
     * the port property is 0.
     */
    @Resource
    private ChannelFuture startServer;

    @Resource
    private MessageManager messageManager;

    @Resource
    private SessionManager sessionManager;

    /**
     * Port of the HTTP server, used only by push.
     */
    @LocalServerPort
    private int httpPort;

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Every client opened during a test, so the after-each step can abort them.
     */
    private final List<Client> clients = new ArrayList<>();

    /**
     * Sessions handed to the online hook, in order; login polls this queue.
     */
    private final BlockingQueue<Session> onLine = new LinkedBlockingQueue<>();

    /**
     * Wrapped in Optional because LinkedBlockingQueue.add throws on null, so a null session is
     * queued for the assertions to see instead of failing inside the hook.
     */
    private final BlockingQueue<Optional<Session>> offLine = new LinkedBlockingQueue<>();

    @BeforeEach
    void hooks() {
        // Routes online and offline events into the queues instead of the manager's defaults.
        messageManager.setOnLineConsumer(onLine::add).setOffLineConsumer(session -> offLine.add(Optional.ofNullable(session)));
    }

    @AfterEach
    void closeAll() {
        // Abort drops the connection without a close handshake.
        clients.forEach(client -> client.socket.abort());
        // Waits for the server to unregister every channel; otherwise a late offline event or
        // leftover channel could reach the next test.
        waitFor(() -> sessionManager.getAllChannelGroup().isEmpty());
        // Restores all four defaults, including the receive and auth hooks that some tests
        // replace.
        messageManager.setOnLineConsumer(messageManager::onLineMessage)
                .setOffLineConsumer(messageManager::offLineMessage)
                .setReceiveConsumer(messageManager::sendMessage)
                .setAuthFunction(Message::getUid);
    }

    @Test
    void startAndConnectAnswersPing() throws Exception {
        Client client = connect();
        client.socket.sendPing(ByteBuffer.wrap(new byte[]{1, 2}));
        // The pong must echo the ping payload, here the two bytes 1 and 2.
        assertThat(client.pong.get(5, TimeUnit.SECONDS)).isEqualTo(ByteBuffer.wrap(new byte[]{1, 2}));
    }

    @Test
    void loginRegistersByUidOrGroup() throws Exception {
        Client alice = login("alice", null);
        // Login with only a uid puts the channel in that uid's group.
        assertThat(uidGroup("alice")).containsExactly(channelOf(alice));
        Session bob = login("bob", "team").session;
        assertThat(bob.getUid()).isEqualTo("bob");
        assertThat(gidGroup("team")).containsExactly(bob.getChannel());
        // A login with a gid registers the channel under the group and not under its uid.
        assertThat(uidGroup("bob")).isNull();
        send(connect(), "{\"type\":\"LOGIN\",\"gid\":\"team\"}");
        // A login with a gid but no uid raises no online event within 300 ms, and the count of all
        // channels stays at 2: alice and bob.
        assertThat(onLine.poll(300, TimeUnit.MILLISECONDS)).isNull();
        assertThat(sessionManager.getAllChannelGroup().size()).isEqualTo(2);
    }

    @Test
    void toOneReachesOnlyTheAddressee() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", null);
        send(bob, "{\"type\":\"TO_ONE\",\"to\":\"alice\",\"content\":\"hi\"}");
        // Direct messages arrive as the bare content text.
        assertThat(alice.next()).isEqualTo("hi");
        // The sender receives no copy.
        assertThat(bob.texts.poll(300, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    void toAllReachesEveryLoggedInConnection() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", "team");
        send(alice, "{\"type\":\"TO_ALL\",\"content\":\"hi\"}");
        // The sender gets the broadcast too, as does a group member.
        assertThat(alice.next()).isEqualTo("hi");
        assertThat(bob.next()).isEqualTo("hi");
    }

    @Test
    void toGroupReachesMembersWithSender() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", "team");
        Client carol = login("carol", "team");
        send(bob, "{\"type\":\"TO_GROUP\",\"to\":\"team\",\"content\":\"hi\",\"format\":\"text\"}");
        for (Client member : List.of(bob, carol)) {
            // Group messages arrive as JSON carrying from, message and format, and the sender gets
            // one because it is a member.
            JSONObject json = JSON.parseObject(member.next());
            assertThat(json.getString("from")).isEqualTo("bob");
            assertThat(json.getString("message")).isEqualTo("hi");
            assertThat(json.getString("format")).isEqualTo("text");
        }
        // A connection outside the group receives nothing.
        assertThat(alice.texts.poll(300, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    void messageBeforeLoginClosesConnection() throws Exception {
        Client client = connect();
        send(client, "{\"type\":\"TO_ALL\",\"content\":\"hi\"}");
        // Any message before login should close the connection; closed also completes on an error.
        client.closed.get(5, TimeUnit.SECONDS);
    }

    @Test
    void notJsonKeepsConnectionOpen() throws Exception {
        Client client = connect();
        send(client, "not json");
        send(client, "{\"type\":\"LOGIN\",\"uid\":\"alice\"}");
        // Unparseable text is dropped and the same connection can still log in.
        assertThat(onLine.poll(5, TimeUnit.SECONDS).getUid()).isEqualTo("alice");
        assertThat(client.closed).isNotDone();
    }

    @Test
    void secondLoginOfUidClosesTheFirst() throws Exception {
        Client first = login("alice", null);
        Client second = login("alice", null);
        // A second login with the same uid closes the first connection.
        first.closed.get(5, TimeUnit.SECONDS);
        messageManager.sendUid("alice", "hi");
        // Only the second connection is still registered for alice, so it receives the message.
        assertThat(second.next()).isEqualTo("hi");
    }

    @Test
    void leaveRemovesSessionAndCallsOffLine() throws Exception {
        Session bob = login("bob", "team").session;
        Session alice = login("alice", null).session;
        // An anonymous connection is aborted first; the polls below expect it to produce no
        // offline event.
        connect().socket.abort();
        for (Session session : List.of(bob, alice)) {
            session.getChannel().close();
            // Closing from the server side hands the same Session object to the offline hook.
            assertThat(offLine.poll(5, TimeUnit.SECONDS)).containsSame(session);
        }
        assertThat(offLine.poll(300, TimeUnit.MILLISECONDS)).isNull();
        // When the last member leaves, the group is removed entirely and its lookup gives null,
        // not an empty collection.
        assertThat(gidGroup("team")).isNull();
        assertThat(uidGroup("alice")).isNull();
    }

    @Test
    void pushOverHttp() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", "team");
        // HTTP push takes the message fields as query parameters and answers 200 on success.
        assertThat(push("type=TO_ALL&content=all")).isEqualTo(200);
        assertThat(alice.next()).isEqualTo("all");
        assertThat(bob.next()).isEqualTo("all");
        assertThat(push("type=TO_ONE&to=alice&content=one")).isEqualTo(200);
        assertThat(alice.next()).isEqualTo("one");
        assertThat(push("type=TO_GROUP&to=team&content=group&format=text")).isEqualTo(200);
        assertThat(JSON.parseObject(bob.next()).getString("message")).isEqualTo("group");
        // An empty recipient or an unknown uid should make the push fail with 500.
        assertThat(push("type=TO_ONE&to=&content=x")).isEqualTo(500);
        assertThat(push("type=TO_ONE&to=nobody&content=x")).isEqualTo(500);
    }

    @Test
    void hooksDecideUidAndRouting() throws Exception {
        // The auth function's result becomes the uid the connection is registered under, here
        // user-alice.
        messageManager.setAuthFunction(message -> "user-" + message.getUid());
        Client alice = login("alice", null);
        assertThat(uidGroup("user-alice")).containsExactly(channelOf(alice));
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // Replacing the receive hook takes over routing of incoming messages.
        messageManager.setReceiveConsumer(received::add);
        send(alice, "{\"type\":\"TO_ALL\",\"content\":\"hi\"}");
        // The received message carries the uid from the auth function, not the one sent.
        assertThat(received.poll(5, TimeUnit.SECONDS).getUid()).isEqualTo("user-alice");
        // With default routing replaced, the TO_ALL message reaches no one.
        assertThat(alice.texts.poll(300, TimeUnit.MILLISECONDS)).isNull();
    }

    @Test
    void sendingCalls() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", "team");
        // sendUid throws NotExistException for an unknown or empty uid, and sendGid for an empty
        // gid.
        assertThatThrownBy(() -> messageManager.sendUid("nobody", "x")).isInstanceOf(NotExistException.class);
        assertThatThrownBy(() -> messageManager.sendUid("", "x")).isInstanceOf(NotExistException.class);
        assertThatThrownBy(() -> messageManager.sendGid("", "x")).isInstanceOf(NotExistException.class);
        // The IfExist variant ignores an unknown uid silently.
        messageManager.sendUidIfExist("nobody", "x");
        messageManager.sendUidIfExist("alice", "one");
        assertThat(alice.next()).isEqualTo("one");
        messageManager.sendGid("team", "group");
        assertThat(bob.next()).isEqualTo("group");
    }

    @Test
    void kickingAndDirectRegistration() throws Exception {
        Client alice = login("alice", null);
        Client bob = login("bob", "team");
        Client carol = login("carol", "team");
        // Removing a uid group or a gid group closes its connections.
        sessionManager.removeUidGroup("alice");
        alice.closed.get(5, TimeUnit.SECONDS);
        sessionManager.removeGidGroup("team");
        bob.closed.get(5, TimeUnit.SECONDS);
        carol.closed.get(5, TimeUnit.SECONDS);

        EmbeddedChannel byUid = new EmbeddedChannel();
        EmbeddedChannel byGroup = new EmbeddedChannel();
        // Channels can be registered without login: by uid alone, or by uid and group.
        sessionManager.addChannel("dave", byUid);
        sessionManager.addChannel("erin", "crew", byGroup);
        messageManager.sendUid("dave", "one");
        messageManager.sendGid("crew", "group");
        // EmbeddedChannel keeps outbound writes, so the text frame the manager wrote can be read
        // back.
        assertThat(byUid.<TextWebSocketFrame>readOutbound().text()).isEqualTo("one");
        assertThat(byGroup.<TextWebSocketFrame>readOutbound().text()).isEqualTo("group");
        byUid.close();
        byGroup.close();
        sessionManager.removeChannel(byUid);
        sessionManager.removeChannel(byGroup);

        // 同一分组、同一用户编号并发注册：分组不丢连接，用户编号只留一个连接
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // 200 rounds, each with a fresh id, so that rounds do not interfere.
        for (int round = 0; round < 200; round++) {
            String id = "race" + round;
            // Each channel gets its own DefaultChannelId; default-constructed EmbeddedChannels
            // share one id.
            List<EmbeddedChannel> members = Stream.generate(() -> new EmbeddedChannel(DefaultChannelId.newInstance())).limit(4).collect(Collectors.toList());
            List<EmbeddedChannel> logins = Stream.generate(() -> new EmbeddedChannel(DefaultChannelId.newInstance())).limit(4).collect(Collectors.toList());
            // Four group registrations and four uid registrations for the same id run at once on
            // four threads; invokeAll returns only when all eight are done.
            pool.invokeAll(Stream.concat(members.stream().map(channel -> Executors.callable(() -> sessionManager.addChannel(id, id, channel))),
                    logins.stream().map(channel -> Executors.callable(() -> sessionManager.addChannel(id, channel)))).collect(Collectors.toList()));
            // Every group registration must survive.
            assertThat(gidGroup(id)).containsExactlyInAnyOrderElementsOf(members);
            // Of the four uid registrations exactly one channel stays open, and it is the one in
            // the uid group.
            assertThat(logins.stream().filter(Channel::isOpen)).singleElement().isIn(uidGroup(id));
            // Unregisters all eight before the next round.
            Stream.concat(members.stream(), logins.stream()).forEach(sessionManager::removeChannel);
        }
        pool.shutdown();
    }

    private Client connect() throws Exception {
        // sync waits for the bind; with port 0 the real port is known only from the bound address.
        int port = ((InetSocketAddress) startServer.sync().channel().localAddress()).getPort();
        Client client = new Client();
        // The Client is its own listener; the path must match the server's configured WebSocket
        // path.
        client.socket = http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/websocket"), client).get(5, TimeUnit.SECONDS);
        clients.add(client);
        return client;
    }

    private Client login(String uid, String gid) throws Exception {
        Client client = connect();
        // Builds the LOGIN JSON by string concatenation, adding gid only when given; uid and gid
        // are inserted without escaping.
        send(client, "{\"type\":\"LOGIN\",\"uid\":\"" + uid + "\"" + (gid == null ? "" : ",\"gid\":\"" + gid + "\"") + "}");
        // The online hook is the only signal that login finished; a null after 5 s fails the
        // assertion below.
        client.session = onLine.poll(5, TimeUnit.SECONDS);
        assertThat(client.session).isNotNull();
        return client;
    }

    private Channel channelOf(Client client) {
        return client.session.getChannel();
    }

    private Collection<Channel> uidGroup(String uid) {
        return sessionManager.getUidGroup(uid);
    }

    private Collection<Channel> gidGroup(String gid) {
        return sessionManager.getGidGroup(gid);
    }

    private void send(Client client, String text) throws Exception {
        // Waits until the frame is sent, not until the server has handled it, so tests check
        // results by polling queues.
        client.socket.sendText(text, true).get(5, TimeUnit.SECONDS);
    }

    private int push(String query) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/netty/push?" + query)).build();
        // Only the status code is used; the body is discarded.
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Spins for up to 5 s, then checks once more so a timeout fails as an assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /**
     * 测试用 WebSocket 客户端，收到的文本按顺序入队
     */
    private static class Client implements WebSocket.Listener {

        private WebSocket socket;

        private Session session;

        private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();

        private final CompletableFuture<ByteBuffer> pong = new CompletableFuture<>();

        private final CompletableFuture<Object> closed = new CompletableFuture<>();

        /**
         * Holds fragments of one text message until its last part arrives.
         */
        private final StringBuilder part = new StringBuilder();

        /**
         * Returns null when nothing arrives within 5 s.
         */
        String next() throws InterruptedException {
            return texts.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                texts.add(part.toString());
                part.setLength(0);
            }
            // The JDK client delivers further messages only after request, so without this the
            // listener would stop receiving.
            webSocket.request(1);
            // Returning null lets the client reuse data at once, which is fine because it was
            // already copied into part.
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            // Only the first pong is kept; later ones leave the future unchanged.
            pong.complete(message);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Completes with the close status code.
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // Completes with the error, so waits on closed also end when the connection fails.
            closed.complete(error);
        }
    }
}
