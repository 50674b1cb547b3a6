/*
 * Starts an HTTPS Jetty server whose /NSHandler paths host the relay endpoint, then makes this
 * process connect to it as the server client through NSProvider. main builds the TLS connector
 * from system properties, registers NSFilter and maps two endpoint paths: a fixed server path and
 * a per-agent path carrying uniqueId. initializeNotificationServer configures the shared provider
 * singleton with host, port, client id, TLS and the server role before it connects, and it only
 * logs a failed connect.
 */
package com.calvodex.server.websocket;

import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class NSInitializer {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private static NSInitializer instance = null;

    private NSInitializer() {
    }

    public static synchronized NSInitializer getInstance() {
        if (instance == null) {
            instance = new NSInitializer();
        }
        return instance;
    }

    public void initializeNotificationServer() {
        NSProvider provider = NSProvider.getInstance();
        provider.setHost(System.getProperty("ns.host", "localhost"));
        // Integer.getInteger reads the ns.port system property and falls back to 8443; main reads
        // the same setting, so both sides use one port.
        provider.setPort(Integer.getInteger("ns.port", 8443));
        provider.setClientID(System.getProperty("ns.clientID", "server"));
        provider.setSSL(true);
        provider.setIsServer(true);
        try {
            provider.connect();
        } catch (Exception ex) {
            // The failure is logged and not thrown, so main still returns with the server running.
            LOGGER.log(Level.SEVERE, "NSInitializer:: cannot connect the notification server", ex);
        }
    }

    /**
     * This reapplies every setting to the shared provider, which restores the server role and
     * client id after a caller has changed them.
     */
    public void reInitializeNotificationServer() {
        initializeNotificationServer();
    }

    public static void main(String[] args) throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty("ns.keystore", "conf/localhost.p12"));
        ssl.setKeyStorePassword(System.getProperty("ns.keystore.password"));
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setPort(Integer.getInteger("ns.port", 8443));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // The filter goes first: else the upgrade runs before NSFilter is asked.
        context.addFilter(NSFilter.class, "/NSHandler/*", EnumSet.of(DispatcherType.REQUEST));
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
            container.addEndpoint(ServerEndpointConfig.Builder.create(NSHandler.class, "/NSHandler/server").build());
            // The trailing segment false is literal in the pattern, so a path such as
            // /NSHandler/a/b matches neither endpoint.
            container.addEndpoint(ServerEndpointConfig.Builder.create(NSHandler.class, "/NSHandler/{uniqueId}/false").build());
        });
        server.setHandler(context);
        server.start();
        // The connect comes after start so that the endpoint is already listening.
        getInstance().initializeNotificationServer();
    }
}
