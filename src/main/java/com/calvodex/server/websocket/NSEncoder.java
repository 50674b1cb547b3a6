/*
 * Turns Properties into text with Properties.store so that NSDecoder can read it back with
 * Properties.load.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

public class NSEncoder implements Encoder.Text<Properties> {

    @Override
    public String encode(Properties message) throws EncodeException {
        StringWriter writer = new StringWriter();
        try {
            // With a null comment argument, store writes only its date line as a comment, and load
            // skips that line when decoding.
            message.store(writer, null);
        } catch (IOException ex) {
            throw new EncodeException(message, "NSEncoder:: cannot write message", ex);
        }
        return writer.toString();
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
