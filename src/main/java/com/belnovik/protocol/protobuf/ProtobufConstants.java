/*
 * Holds the Protobuf media type both as a string and as a Spring MediaType, plus the header that
 * names the protocol.
 */
package com.belnovik.protocol.protobuf;

import org.springframework.http.MediaType;

/**
 * Defines some Protobuf related constants
 */
public class ProtobufConstants {

    public static final String PROTOBUF_VALUE = "application/x-protobuf";
    public static final MediaType PROTOBUF = new MediaType("application", "x-protobuf");
    public static final String X_PROTOCOL_NAME = "X-Protocol-Name";
}
