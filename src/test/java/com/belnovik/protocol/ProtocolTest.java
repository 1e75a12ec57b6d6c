/*
 * Checks that protocol values keep their fields through Java serialization, both a plain Attach
 * and an attach error that holds its cause and the Attach it failed on.
 */
package com.belnovik.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovik.protocol.example.LinkCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    /**
     * Local subclass, so the test can build an attach error; it is passed to roundTrip, so it must
     * be a Protocol value.
     */
    static class Failed extends Protocol.Link.AttachError {

        Failed(Throwable cause, Protocol.Link.Attach attach) {
            super(cause, attach);
        }
    }

    @Test
    void valuesSurviveJavaSerialization() throws Exception {
        assertEquals("a", ((LinkCodec.Attach) roundTrip(new LinkCodec.Attach("a"))).tag);

        // The cast checks that the object read back keeps its runtime class, not just its fields.
        Failed failed = (Failed) roundTrip(new Failed(new IllegalStateException("refused"), new LinkCodec.Attach("b")));
        assertEquals("b", failed.attach.tag);
        assertEquals("refused", failed.cause.getMessage());
    }

    /**
     * Closing the output stream before reading flushes all bytes, so the new input stream sees the
     * whole object.
     */
    private static Object roundTrip(Protocol value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
