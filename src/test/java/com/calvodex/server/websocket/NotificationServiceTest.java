/*
 * Boots the notification server once on a test port, with a temporary home folder and system
 * properties for the keystore, trust store, known agent ids and a region key. The tests then check
 * handshakes, relaying and reconnection over real TLS sockets. Handshakes go out as raw HTTP
 * upgrade requests so that the status code can be read directly. A Recorder listener captures
 * opens and messages from the shared NSProvider. Tests install a Recorder and reset the listener
 * to null afterwards, because the provider and NSHandler's static fields are shared by all tests.
 */
package com.calvodex.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationServiceTest {

    /**
     * Passed through ns.port, which both main's connector and the provider read.
     */
    private static final int PORT = 18443;
    /**
     * The session handed to the listener by the server client's first connect during start.
     */
    private static Session firstOpen;

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // server.home points at this folder, and a later test reads the log from its logs
        // subfolder.
        HOME.newFolder("logs");
        System.setProperty("server.home", HOME.getRoot().getPath());
        System.setProperty("ns.port", String.valueOf(PORT));
        System.setProperty("ns.keystore.password", "changeit");
        // The client side uses the server's own keystore file as its trust store.
        System.setProperty("javax.net.ssl.trustStore", "conf/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // agent.ids and probe.key.region1 supply the agent ids and the region key that the
        // handshake tests rely on.
        System.setProperty("agent.ids", "agent1,agent2");
        System.setProperty("probe.key.region1", "key1");
        Recorder recorder = new Recorder();
        // The listener is installed before main so that the open from the initial connect is
        // recorded.
        NSProvider.getInstance().setDataListener(recorder);
        NSInitializer.main(new String[0]);
        // poll without a timeout returns null if the open had not arrived by the time main
        // returned.
        firstOpen = recorder.opened.poll();
        NSProvider.getInstance().setDataListener(null);
    }

    @Test
    public void serverConnectsWithItsOwnKeyOnly() throws Exception {
        // The server connection may still be finishing, so this waits up to about five seconds.
        await(() -> NSHandler.serverSession != null);
        String log = new String(Files.readAllBytes(Paths.get(HOME.getRoot().getPath(), "logs", "NotificationService_0.txt")), "UTF-8");
        assertTrue(log.contains("Connected ..."));
        // Even on the server path, a wrong AuthKey header is expected to be refused with 401.
        assertEquals(401, handshake("/NSHandler/server?uniqueId=server", "AuthKey: wrong"));
        // The first open recorded during start was on the fixed server path.
        assertEquals("/NSHandler/server", firstOpen.getRequestURI().getPath());
        Recorder agent = new Recorder();
        NSProvider provider = NSProvider.getInstance();
        provider.setDataListener(agent);
        // In the agent role with id agent1, the provider is expected to open the per-agent path.
        provider.setIsServer(false);
        provider.setClientID("agent1");
        try {
            provider.connect();
            assertEquals("/NSHandler/agent1/false", agent.opened.poll(5, TimeUnit.SECONDS).getRequestURI().getPath());
        } finally {
            provider.setDataListener(null);
            // Restores the server role and settings on the shared provider so that later tests
            // again have a server session.
            NSInitializer.getInstance().initializeNotificationServer();
        }
    }

    @Test
    public void agentsAndProbesAreCheckedByPath() throws Exception {
        // 101 means the upgrade completed: agent1 is listed in agent.ids and needs no extra
        // header.
        assertEquals(101, handshake("/NSHandler/agent1/false"));
        assertEquals(401, handshake("/NSHandler/stranger/false"));
        // A RegionID header that names a different id from the path is expected to be refused.
        assertEquals(401, handshake("/NSHandler/agent1/false", "RegionID: agent2"));
        // This path matches no endpoint, so the expected status is 404.
        assertEquals(404, handshake("/NSHandler/a/b"));
        // With isCentral set, region1 is expected to pass only with AuthKey key1, the value given
        // to probe.key.region1.
        NmsUtil.isCentral = true;
        try {
            assertEquals(101, handshake("/NSHandler/region1/false", "RegionID: region1", "AuthKey: key1"));
            assertEquals(401, handshake("/NSHandler/region1/false", "RegionID: region1", "AuthKey: key2"));
        } finally {
            // Reset in finally so that other tests see the default again.
            NmsUtil.isCentral = false;
        }
    }

    @Test
    public void messagesPassBetweenServerAndAgent() throws Exception {
        Recorder server = new Recorder();
        final BlockingQueue<String> toAgent = new LinkedBlockingQueue<>();
        NSProvider.getInstance().setDataListener(server);
        // A plain container client connects as agent2 with no AuthKey header, relying on agent2
        // being listed in agent.ids.
        Session agent = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        toAgent.add(message);
                    }
                });
            }
        }, ClientEndpointConfig.Builder.create().build(), new URI("wss://localhost:" + PORT + "/NSHandler/agent2/false"));
        try {
            agent.getBasicRemote().sendText("ack");
            // The agent's text reaches the server client unchanged through NSHandler.
            assertEquals("ack", server.messages.poll(5, TimeUnit.SECONDS));
            Properties alarm = new Properties();
            alarm.setProperty("alarm", "down");
            NSProvider.getInstance().sendMessage(alarm);
            // The provider's Properties arrive at the agent as text and are decoded back, so the
            // comparison is entry by entry.
            assertEquals(alarm, new NSDecoder().decode(toAgent.poll(5, TimeUnit.SECONDS)));
        } finally {
            agent.close();
            NSProvider.getInstance().setDataListener(null);
        }
    }

    @Test
    public void providerReconnectsWhenClosed() throws Exception {
        await(() -> NSHandler.serverSession != null);
        final Session old = NSHandler.serverSession;
        // Closes the current server session; the wait then passes only once the provider has
        // opened a different one.
        old.close();
        await(() -> NSHandler.serverSession != null && NSHandler.serverSession != old);
    }

    /**
     * Writes a bare websocket upgrade request with a fixed Sec-WebSocket-Key plus the given header
     * lines, and returns the status code from the first response line; for example, HTTP/1.1 101
     * Switching Protocols gives 101.
     */
    private static int handshake(String path, String... headers) throws Exception {
        try (Socket socket = SSLSocketFactory.getDefault().createSocket("localhost", PORT)) {
            StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n");
            for (String header : headers) {
                request.append(header).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            // The empty line ends the headers.
            out.write(request.append("\r\n").toString().getBytes("UTF-8"));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            return Integer.parseInt(status.split(" ")[1]);
        }
    }

    /**
     * Checks the condition up to 100 times at 50 ms intervals, about five seconds, then asserts
     * once more so that a timeout fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Queues opened sessions and received messages for tests to poll, and ignores close and error
     * events.
     */
    private static class Recorder implements NSDataListener {
        final BlockingQueue<Session> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        public void onOpen(Session session) {
            opened.add(session);
        }

        public void onMessage(String message, Session session) {
            messages.add(message);
        }

        public void onClose(Session session, CloseReason closeReason) {
        }

        public void onError(Session session, Throwable t) {
        }
    }
}
