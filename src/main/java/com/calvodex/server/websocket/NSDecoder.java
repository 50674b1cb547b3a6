/*
 * Turns a text frame into Properties by parsing it with Properties.load, the inverse of what
 * NSEncoder writes.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EndpointConfig;

public class NSDecoder implements Decoder.Text<Properties> {

    @Override
    public Properties decode(String message) throws DecodeException {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(message));
        } catch (IOException ex) {
            // The read failure is wrapped so the container gets a DecodeException that carries the
            // raw text.
            throw new DecodeException(message, "NSDecoder:: cannot read message", ex);
        }
        return properties;
    }

    @Override
    public boolean willDecode(String message) {
        // Any non-null text is accepted, so decode is attempted for every text frame.
        return message != null;
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
