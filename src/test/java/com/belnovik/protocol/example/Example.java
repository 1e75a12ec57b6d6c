/*
 * Runs the link codec end to end in one process. First, over TCP, a Netty server and client share
 * one event loop group and the same pipeline, and a latch waits for one reply per tag before both
 * channels close. Then, over HTTP, the JDK HttpServer decodes the request body with the codec, and
 * Spring's RestTemplate sends and reads through the protocol message converter. The HTTP request
 * carries only the first tag.
 */
package com.belnovik.protocol.example;

import com.belnovik.protocol.protobuf.NettyProtocolSetup;
import com.belnovik.protocol.protobuf.ProtobufConstants;
import com.belnovik.protocol.protobuf.ProtocolMessageConverter;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.web.client.RestTemplate;

/**
 * Sends an Attach for each tag given to a Netty server over TCP and one Attach over HTTP through
 * Spring, printing each Attached that comes back.
 */
public class Example {

    /**
     * Needs at least one tag, because tags[0] is read for the HTTP request; with no tags the TCP
     * part awaits zero replies and the HTTP part then fails on the index.
     */
    public static void main(String[] tags) throws Exception {
        LinkCodec codec = new LinkCodec();
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // Binding to port 0 lets the system pick a free port, and the client finds it through
            // server.localAddress().
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(pipeline(codec, () -> new SimpleChannelInboundHandler<LinkCodec.Attach>() {
                        @Override
                        protected void messageReceived(ChannelHandlerContext ctx, LinkCodec.Attach attach) {
                            // The server echoes the tag back as an Attached, which goes out
                            // through the same pipeline.
                            ctx.writeAndFlush(new LinkCodec.Attached(attach.tag));
                        }
                    }))
                    .bind("127.0.0.1", 0).sync().channel();

            // One count per tag, and each Attached the client gets counts down, so await returns
            // true once every tag has been answered.
            CountDownLatch replies = new CountDownLatch(tags.length);
            Channel client = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(pipeline(codec, () -> new SimpleChannelInboundHandler<LinkCodec.Attached>() {
                        @Override
                        protected void messageReceived(ChannelHandlerContext ctx, LinkCodec.Attached attached) {
                            System.out.println("TCP reply: Attached " + attached.tag);
                            replies.countDown();
                        }
                    }))
                    .connect(server.localAddress()).sync().channel();
            for (String tag : tags) {
                client.writeAndFlush(new LinkCodec.Attach(tag));
            }
            // Waits at most ten seconds; on timeout the message gives the remaining count, so 3
            // tags with 1 reply report 2.
            if (!replies.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("missing TCP replies: " + replies.getCount());
            }
            client.close().sync();
            server.close().sync();
        } finally {
            // A quiet period of 0 and a one-second timeout let the shared group stop quickly, and
            // the finally block runs even when the wait has failed.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).sync();
        }

        // A backlog of 0 asks for the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/link", exchange -> {
            // The body is a bare Struct with no varint prefix, since HTTP already bounds the body;
            // the cast expects the client to have sent an Attach.
            LinkCodec.Attach attach = (LinkCodec.Attach) codec.decode(exchange.getRequestBody());
            byte[] body = codec.encode(new LinkCodec.Attached(attach.tag)).toByteArray();
            exchange.getResponseHeaders().set("Content-Type", ProtobufConstants.PROTOBUF_VALUE);
            // The length is taken from the encoded bytes and must be sent before the body is
            // written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            // The RestTemplate has only this converter, so both the Attach request body and the
            // Attached response go through the codec.
            RestTemplate rest = new RestTemplate(List.of(new ProtocolMessageConverter(codec)));
            LinkCodec.Attached reply = rest.postForObject("http://127.0.0.1:" + http.getAddress().getPort() + "/link",
                    new LinkCodec.Attach(tags[0]), LinkCodec.Attached.class);
            System.out.println("HTTP reply: Attached " + reply.tag);
        } finally {
            http.stop(0);
        }
    }

    /**
     * The setup's decoder and handler are reused by every channel that this initializer sets up,
     * while last.get() runs once per channel, so each channel gets a new final handler.
     */
    private static ChannelInitializer<SocketChannel> pipeline(LinkCodec codec, Supplier<ChannelHandler> last) {
        NettyProtocolSetup setup = new NettyProtocolSetup(codec);
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // Order matters. Inbound bytes are first split on their varint length prefix
                // before the protobuf decoder sees a frame. Outbound runs from tail to head, so a
                // value is encoded first, and the prepender then adds the length prefix.
                ch.pipeline().addLast(new ProtobufVarint32FrameDecoder(), new ProtobufVarint32LengthFieldPrepender(),
                        setup.protobufDecoder, NettyProtocolSetup.PROTOBUF_ENCODER, setup.handler, last.get());
            }
        };
    }
}
