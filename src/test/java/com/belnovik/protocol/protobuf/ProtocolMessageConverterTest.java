/*
 * Drives the Spring converter directly with mock HTTP messages. A write must put the codec's bytes
 * in the body, set the protobuf content type and name the protocol "link" in a header, and writing
 * is refused for JSON and for classes the codec cannot encode. A read turns a valid body into an
 * Attach, while a Struct of unknown kind ends in HttpMessageNotReadableException.
 */
package com.belnovik.protocol.protobuf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovik.protocol.Protocol;
import com.belnovik.protocol.example.LinkCodec;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.mock.http.MockHttpInputMessage;
import org.springframework.mock.http.MockHttpOutputMessage;

class ProtocolMessageConverterTest {

    private final LinkCodec codec = new LinkCodec();
    private final ProtocolMessageConverter converter = new ProtocolMessageConverter(codec);

    @Test
    void writesEncodedBodyWithProtocolName() throws Exception {
        MockHttpOutputMessage out = new MockHttpOutputMessage();
        converter.write(new LinkCodec.Attached("a"), ProtobufConstants.PROTOBUF, out);
        assertArrayEquals(codec.encode(new LinkCodec.Attached("a")).toByteArray(), out.getBodyAsBytes());
        assertEquals(ProtobufConstants.PROTOBUF, out.getHeaders().getContentType());
        assertEquals("link", out.getHeaders().getFirst(ProtobufConstants.X_PROTOCOL_NAME));

        assertFalse(converter.canWrite(LinkCodec.Attached.class, MediaType.APPLICATION_JSON));
        // Detached is a Protocol.Link type but not one of LinkCodec's exact classes, so canEncode
        // refuses it.
        assertFalse(converter.canWrite(Protocol.Link.Detached.class, ProtobufConstants.PROTOBUF));
    }

    @Test
    void readsBodyAndRefusesUnknownKind() throws Exception {
        // The body holds the bare encoded Struct, with no length prefix.
        MockHttpInputMessage in = new MockHttpInputMessage(codec.encode(new LinkCodec.Attach("a")).toByteArray());
        assertEquals("a", ((LinkCodec.Attach) converter.read(LinkCodec.Attach.class, in)).tag);

        // "Detach" matches no case in the codec's switch, so decoding gives null, and the read,
        // asked for the base Protocol type, must turn that into the exception.
        Struct unknown = Struct.newBuilder().putFields("kind", Value.newBuilder().setStringValue("Detach").build()).build();
        assertThrows(HttpMessageNotReadableException.class,
                () -> converter.read(Protocol.class, new MockHttpInputMessage(unknown.toByteArray())));
    }
}
