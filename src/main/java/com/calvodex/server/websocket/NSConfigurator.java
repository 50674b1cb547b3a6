/*
 * Adds an AuthKey header carrying the singleton's generated key to each client handshake request,
 * replacing any AuthKey value already in the map.
 */
package com.calvodex.server.websocket;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

public class NSConfigurator extends ClientEndpointConfig.Configurator {

    @Override
    public void beforeRequest(Map<String, List<String>> headers) {
        headers.put("AuthKey", Collections.singletonList(NSAuthKeyGenerator.getInstance().getAuthKey()));
    }
}
