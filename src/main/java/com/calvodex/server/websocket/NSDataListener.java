/*
 * Callbacks for a websocket session's open, text message, close and error events, each given the
 * session involved.
 */
package com.calvodex.server.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public interface NSDataListener {

    void onOpen(Session session);

    void onMessage(String message, Session session);

    void onClose(Session session, CloseReason closeReason);

    void onError(Session session, Throwable t);
}
