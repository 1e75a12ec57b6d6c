/*
 * Maps Attach and Attached to a Struct with two string fields, "kind" set to the class's simple
 * name and "tag" set to the tag, and decodes by switching on that kind. Encoding is offered only
 * for those two exact classes and decoding only for Struct messages, and the empty Struct serves
 * as the prototype.
 */
package com.belnovik.protocol.example;

import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.protobuf.ProtocolCodec;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.io.IOException;
import java.io.InputStream;

/**
 * The caller's part: a codec for its own Attach and Attached, carried in a Struct envelope that
 * holds the kind and the tag.
 */
public class LinkCodec implements ProtocolCodec {

    public static class Attach extends Protocol.Link.Attach {

        public Attach(String tag) {
            super(tag);
        }
    }

    public static class Attached extends Protocol.Link.Attached {

        public Attached(String tag) {
            super(tag);
        }
    }

    @Override
    public boolean canEncode(Class<?> clazz) {
        // An exact class match, so the base Protocol.Link types such as Detached are refused.
        return clazz == Attach.class || clazz == Attached.class;
    }

    @Override
    public boolean canDecode(Class<?> clazz) {
        return clazz == Struct.class;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return canEncode(clazz);
    }

    @Override
    public MessageLite encode(Protocol protocol) {
        // getSimpleName gives "Attach" or "Attached", the same strings the decode switch matches;
        // the cast to LinkMessage throws for other Protocol values.
        return Struct.newBuilder()
                .putFields("kind", text(protocol.getClass().getSimpleName()))
                .putFields("tag", text(((Protocol.Link.LinkMessage) protocol).tag))
                .build();
    }

    @Override
    public Protocol decode(InputStream in) throws IOException {
        return decode(Struct.parseFrom(in));
    }

    @Override
    public Protocol decode(MessageLite message) {
        Struct struct = (Struct) message;
        // A missing field reads as the default Value rather than throwing, so a Struct without a
        // kind falls through to the default branch.
        String tag = struct.getFieldsOrDefault("tag", Value.getDefaultInstance()).getStringValue();
        switch (struct.getFieldsOrDefault("kind", Value.getDefaultInstance()).getStringValue()) {
            case "Attach":
                return new Attach(tag);
            case "Attached":
                return new Attached(tag);
            default:
                // An unknown kind, such as "Detach", gives null rather than an exception.
                return null;
        }
    }

    @Override
    public String protocolName() {
        return "link";
    }

    @Override
    public MessageLite prototype() {
        return Struct.getDefaultInstance();
    }

    private static Value text(String value) {
        return Value.newBuilder().setStringValue(value).build();
    }
}
