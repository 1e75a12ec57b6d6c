/*
 * Converts between Protobuf messages and Protocol objects inside a Netty pipeline. On reads the
 * codec can decode, the decoded object is passed on instead of the message, and on writes it can
 * encode, the encoded message is written instead. Anything else passes through unchanged.
 */
package com.belnovik.protocol.protobuf;

import com.google.protobuf.MessageLite;
import com.belnovik.protocol.Protocol;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * The handler's only state is the final codec, so one instance can be added to many pipelines.
 */
@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelHandlerAdapter {

    private final ProtocolCodec codec;

    public ProtocolHandler(ProtocolCodec codec) {
        this.codec = codec;
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (codec.canDecode(msg.getClass())) {
            // The cast relies on canDecode returning true only for MessageLite classes.
            ctx.fireChannelRead(codec.decode((MessageLite) msg));
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (codec.canEncode(msg.getClass())) {
            ctx.write(codec.encode((Protocol) msg), promise);
        } else {
            ctx.write(msg, promise);
        }
    }
}
