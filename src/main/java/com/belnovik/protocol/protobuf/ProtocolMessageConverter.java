/*
 * Lets Spring read and write Protocol objects as Protobuf HTTP bodies by handing all byte
 * conversion to a ProtocolCodec. Spring first calls supports to choose this converter for a class,
 * then calls readInternal or writeInternal. The codec alone decides which classes qualify.
 */
package com.belnovik.protocol.protobuf;

import com.belnovik.protocol.Protocol;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * A protocol message converter for Protobuf transferred within Spring
 */
public class ProtocolMessageConverter extends AbstractHttpMessageConverter<Protocol> {

    private final ProtocolCodec codec;

    public ProtocolMessageConverter(ProtocolCodec codec) {
        // Registers application/x-protobuf as the only media type, so the converter is chosen just
        // for that content type.
        super(ProtobufConstants.PROTOBUF);
        this.codec = codec;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return codec.supports(clazz);
    }

    @Override
    protected Protocol readInternal(Class<? extends Protocol> clazz, HttpInputMessage inputMessage) throws IOException,
            HttpMessageNotReadableException {

        // The requested clazz is not passed on, so the concrete type comes from the codec and the
        // bytes.
        Protocol obj = codec.decode(inputMessage.getBody());
        // A null result is turned into HttpMessageNotReadableException, so Spring reports an
        // unreadable body instead of passing null to the handler.
        if (obj == null) {
            throw new HttpMessageNotReadableException("null decoded object.");
        }
        return obj;
    }

    @Override
    protected void writeInternal(Protocol protocol, HttpOutputMessage outputMessage) throws IOException,
            HttpMessageNotWritableException {

        // The whole encoded message is written to the body as one byte array.
        outputMessage.getBody().write(codec.encode(protocol).toByteArray());
    }

    @Override
    protected void addDefaultHeaders(HttpHeaders headers, Protocol t, MediaType contentType) throws IOException {
        super.addDefaultHeaders(headers, t, contentType);
        // set replaces any existing value, so each response carries exactly one protocol name,
        // taken from the codec.
        headers.set(ProtobufConstants.X_PROTOCOL_NAME, codec.protocolName());
    }
}
