package com.belnovik.protocol.protobuf;

import com.google.protobuf.MessageLite;
import com.belnovik.protocol.Protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Converts Protocol instances to and from Protobuf messages. The can-checks let callers pass
 * through objects the codec does not handle instead of failing on them.
 */
public interface ProtocolCodec {

    boolean canEncode(Class<?> clazz);

    boolean canDecode(Class<?> clazz);

    boolean supports(Class<?> clazz);

    MessageLite encode(Protocol protocol);

    Protocol decode(InputStream in) throws IOException;

    Protocol decode(MessageLite message);

    String protocolName();

    /**
     * Message instance used as the parse template for incoming bytes.
     */
    MessageLite prototype();
}
