/*
 * Runs the setup's decoder, encoder and handler in an EmbeddedChannel with no length framing. An
 * Attach written outbound must leave as exactly the codec's Struct bytes, and those bytes written
 * inbound must come back as an Attach. Objects the codec does not handle must cross both ways as
 * the same instance.
 */
package com.belnovik.protocol.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belnovik.protocol.example.LinkCodec;
import com.google.protobuf.Struct;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

class NettyProtocolSetupTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * channel.
     */
    private final LinkCodec codec = new LinkCodec();
    private final NettyProtocolSetup setup = new NettyProtocolSetup(codec);
    private final EmbeddedChannel channel =
            new EmbeddedChannel(setup.protobufDecoder, NettyProtocolSetup.PROTOBUF_ENCODER, setup.handler);

    @Test
    void protocolValueLeavesAsEnvelopeAndComesBackAsValue() throws Exception {
        channel.writeOutbound(new LinkCodec.Attach("a"));
        ByteBuf out = channel.readOutbound();
        byte[] bytes = new byte[out.readableBytes()];
        out.readBytes(bytes);
        // Comparing the parsed Struct with the codec's own output shows that the bytes are the
        // bare envelope with nothing added.
        assertEquals(codec.encode(new LinkCodec.Attach("a")), Struct.parseFrom(bytes));

        channel.writeInbound(Unpooled.wrappedBuffer(bytes));
        LinkCodec.Attach in = channel.readInbound();
        assertEquals("a", in.tag);
    }

    @Test
    void objectsTheCodecDoesNotHandlePassThroughBothWays() {
        // A StringBuilder is neither a Protocol value nor bytes, so the pipeline must hand it on
        // untouched.
        Object other = new StringBuilder("other");
        channel.writeOutbound(other);
        assertSame(other, channel.readOutbound());
        channel.writeInbound(other);
        assertSame(other, channel.readInbound());
    }
}
