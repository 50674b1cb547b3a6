/*
 * Relays text between one server session and any number of agent sessions. A connection whose path
 * has no uniqueId parameter becomes the single server session, and every other connection is
 * stored under its uniqueId. Text from the server goes to every stored agent, and text from an
 * agent goes to the server session. On close, a session is removed only if it is still the
 * registered one, so a replaced connection that closes late does not evict its successor.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

public class NSHandler extends Endpoint {

    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private static final Map<String, Session> AGENTS = new ConcurrentHashMap<>();
    /**
     * Volatile and package-visible, so message threads and tests see the latest value; a new
     * server connection overwrites it.
     */
    static volatile Session serverSession = null;

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        final String uniqueId = session.getPathParameters().get("uniqueId");
        LOGGER.log(Level.INFO, "NSHandler:: opened {0}", uniqueId == null ? "server" : uniqueId);
        if (uniqueId == null) {
            serverSession = session;
        } else {
            // A second connection with the same uniqueId replaces the first in the map.
            AGENTS.put(uniqueId, session);
        }
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(String message) {
                if (uniqueId == null) {
                    for (Session agent : AGENTS.values()) {
                        send(agent, message);
                    }
                } else {
                    // When no server session is registered, send returns early and the text is
                    // dropped.
                    send(serverSession, message);
                }
            }
        });
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        String uniqueId = session.getPathParameters().get("uniqueId");
        if (uniqueId != null) {
            AGENTS.remove(uniqueId, session);
        } else if (serverSession == session) {
            serverSession = null;
        }
    }

    private static void send(Session session, String message) {
        if (session == null || !session.isOpen()) {
            return;
        }
        // Sends are serialized per session because the server's broadcast and agents' relays can
        // target one session at once, and a basic remote may reject overlapping sends.
        synchronized (session) {
            try {
                session.getBasicRemote().sendText(message);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "NSHandler:: cannot send to " + session.getId(), ex);
            }
        }
    }
}
