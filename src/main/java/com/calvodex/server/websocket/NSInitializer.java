package com.calvodex.server.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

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
        provider.setPort(Integer.getInteger("ns.port", 8443));
        provider.setClientID(System.getProperty("ns.clientID", "server"));
        provider.setSSL(true);
        provider.setIsServer(true);
        try {
            provider.connect();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "NSInitializer:: cannot connect the notification server", ex);
        }
    }

    public void reInitializeNotificationServer() {
        initializeNotificationServer();
    }
}
