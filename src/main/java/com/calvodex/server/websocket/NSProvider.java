/*
 * Acts as the single websocket client that connects to the /NSHandler endpoint, sending and
 * receiving messages through NSEncoder and NSDecoder. A caller sets the host, port, client id and
 * server flag, optionally sets a data listener, and then calls connect. The container delivers
 * open, message, close and error events here, and each is forwarded to the listener. When no
 * listener is set, a close or an error asks NSInitializer to reinitialize instead.
 */
package com.calvodex.server.websocket;

import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint(
        encoders = {NSEncoder.class},
        decoders = {NSDecoder.class},
        configurator = NSConfigurator.class
)
public class NSProvider  {
    private static final Logger LOGGER = NSLogger.getInstance().getLogger();
    private String host = null;
    private String clientID = null;
    private int port = 0;
    private boolean isSSL = false;
    private boolean isServer = false;
    private WebSocketContainer webSocketContainer = null;
    // Assigned both by connect and by onOpen; sendMessage does nothing while it is null.
    private Session clientSession = null;
    private static NSProvider client = null;
    // Static but set through an instance method; the container callbacks read it at the moment
    // each event arrives.
    private static NSDataListener datalistener = null;


    private NSProvider() {
        init();
    }

    public void init() {
        webSocketContainer = ContainerProvider.getWebSocketContainer();
    }

    public static synchronized NSProvider getInstance() {
        if (client == null) {
            client = new NSProvider();
        }
        return client;
    }

    public void setClientID(String clientID){
        this.clientID = clientID;
    }

    public void setHost(String host){
        this.host = host;
    }

    public void setPort(int port){
        this.port = port;
    }

    public void setSSL(boolean isSSL){
        this.isSSL = isSSL;
    }

    public void setIsServer(boolean isServer){
        this.isServer = isServer;
    }

    public void setDataListener(NSDataListener datalistener){
        NSProvider.datalistener = datalistener;
    }

    public NSDataListener getDataListener(){
        return datalistener;
    }

    @OnOpen
    public void onOpen(Session session) {
        LOGGER.log(Level.INFO,"Connected ... {0}", session.getId());
        clientSession = session;
        if(clientSession != null && datalistener != null) {
            datalistener.onOpen(session);
        }
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        // Messages that arrive while no listener is set are dropped.
        if(clientSession != null && datalistener != null) {
            datalistener.onMessage(message, session);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO,"Session {0} close because of {1}", new Object[]{session.getId(), closeReason});
        // A listener, when set, takes over recovery; otherwise the notification server is
        // reinitialized on every close.
        if(datalistener !=null) {
            datalistener.onClose(session, closeReason);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: OnClose :: Session closed.");
            NSInitializer.getInstance().reInitializeNotificationServer();
        }
    }

    @OnError
    public void onError(Session session, Throwable t) {
        if(datalistener !=null) {
            datalistener.onError(session, t);
        } else {
            LOGGER.log(Level.INFO, "NSProvider:: onError :: Exception occurred.");
            NSInitializer.getInstance().reInitializeNotificationServer();
        }
    }

    public void sendMessage(Properties message) {
        try {
            if (clientSession != null) {
                // sendObject runs the Properties through NSEncoder; any failure is printed and not
                // passed to the caller.
                clientSession.getBasicRemote().sendObject(message);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void connect() throws Exception {
        try {
            String protocol = "wss";
            // With clientID abc this gives server?uniqueId=abc for a server and abc/false
            // otherwise, the two forms NSFilter accepts.
            String path = isServer ? "server?uniqueId=" + this.clientID : this.clientID + "/false";
            URI myURI =  new URI(protocol + "://" + host + ":" + port + "/NSHandler/" + path);
            LOGGER.log(Level.INFO,"NSProvider:: myURI::  "+myURI);
            LOGGER.log(Level.INFO,"NSProvider:: connect:: webSocketContainer "+webSocketContainer);
            clientSession = webSocketContainer.connectToServer(this,myURI);  
        } catch(Exception ex) {
            // Every failure is rewrapped as a plain Exception whose cause is the original.
            throw new Exception(ex);
        }
    }
}
