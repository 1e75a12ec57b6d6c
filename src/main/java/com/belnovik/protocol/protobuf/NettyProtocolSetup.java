/*
 * Builds, from one codec, the Netty parts for its protocol: a decoder that parses bytes into the
 * codec's prototype message type, a handler that converts those messages to and from Protocol
 * objects, and the protocol's name.
 */
package com.belnovik.protocol.protobuf;

import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;

public class NettyProtocolSetup {

    public static final ProtobufEncoder PROTOBUF_ENCODER = new ProtobufEncoder();

    public final ProtobufDecoder protobufDecoder;
    public final ProtocolHandler handler;
    public final String protocol;

    public NettyProtocolSetup(ProtocolCodec codec) {
        this.protobufDecoder = new ProtobufDecoder(codec.prototype());
        this.handler = new ProtocolHandler(codec);
        this.protocol = codec.protocolName();
    }
}
