package externalInterface;

import IO.QISIOServer;

import command.CmdStruct;

import application.qpsMainData;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The automation (telnet) interface: a line-based text server on 127.0.0.1:PORT. Each line a client
 * sends goes to EICommandHandler ("$" commands are handled here, anything else is passed to QIS) and the
 * reply lines go back, each ended by CRLF, followed by the ">" prompt.
 */
public class TelnetServer implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TelnetServer.class);
    private static final String LINE_END = "\r\n";
    private static final String PROMPT = ">";

    public static int PORT = 9922;

    private static EventLoopGroup bossGroup = null;
    private static EventLoopGroup workerGroup = null;
    private static EventExecutorGroup commandGroup = null;
    private static Channel serverChannel = null;

    private final EICommandHandler commandHandler;

    public TelnetServer(QISIOServer qisIO) {
        commandHandler = new EICommandHandler();
        commandHandler.setQisServer(qisIO);
    }

    /**
     * Waits for the command line (it may set PORT), binds the port and lets the QIS connection go ahead,
     * then serves clients until shutdownServer().
     */
    @Override
    public void run() {
        try {
            qpsMainData.cmdLineArgsProcessedLatch.await();
        } catch (InterruptedException exception) {
            LOGGER.error("Telnet server interrupted waiting for the command line", exception);
            qpsMainData.controlServerProcessedLatch.countDown();
            return;
        }

        Channel channel = null;
        synchronized (TelnetServer.class) {
            bossGroup = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
            workerGroup = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
            commandGroup = new DefaultEventExecutorGroup(4);
            try {
                ServerBootstrap bootstrap = new ServerBootstrap()
                        .group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel socketChannel) {
                                socketChannel.pipeline()
                                        .addLast(new LineBasedFrameDecoder(65536))
                                        .addLast(new StringDecoder(StandardCharsets.UTF_8))
                                        .addLast(new StringEncoder(StandardCharsets.UTF_8))
                                        .addLast(commandGroup, new CommandLineHandler());
                            }
                        });
                channel = bootstrap.bind("127.0.0.1", PORT).sync().channel();
                serverChannel = channel;
                LOGGER.info("Telnet server listening on 127.0.0.1:{}", PORT);
            } catch (Exception exception) {
                LOGGER.error("Unable to start the telnet server on port " + PORT, exception);
            }
        }

        // QIS is contacted once the control server is up (or has failed to start)
        qpsMainData.controlServerProcessedLatch.countDown();

        if (channel == null) {
            shutdownServer(false);
            return;
        }
        channel.closeFuture().syncUninterruptibly();
    }

    /**
     * Closes the server and its client connections; with wait, returns once all is shut down.
     */
    public static synchronized void shutdownServer(boolean wait) {
        if (serverChannel != null) {
            serverChannel.close();
            serverChannel = null;
        }
        for (EventExecutorGroup group : new EventExecutorGroup[]{bossGroup, workerGroup, commandGroup}) {
            if (group != null) {
                if (wait)
                    group.shutdownGracefully().syncUninterruptibly();
                else
                    group.shutdownGracefully();
            }
        }
        bossGroup = null;
        workerGroup = null;
        commandGroup = null;
    }

    /**
     * The reply text of a command: its lines each ended by CRLF, then the prompt.
     */
    static String replyText(CmdStruct cmdStruct) {
        StringBuilder sb = new StringBuilder();
        if (cmdStruct != null) {
            for (String line : cmdStruct.response) {
                // the prompt is written once, at the end
                if (line.endsWith(LINE_END + PROMPT))
                    line = line.substring(0, line.length() - LINE_END.length() - PROMPT.length());
                if (line.equals(PROMPT))
                    continue;
                sb.append(line);
                if (!line.endsWith(LINE_END))
                    sb.append(LINE_END);
            }
        }
        sb.append(PROMPT);
        return sb.toString();
    }

    private class CommandLineHandler extends SimpleChannelInboundHandler<String> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.writeAndFlush(PROMPT);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            String command = line.trim();
            CmdStruct reply = command.isEmpty() ? null : commandHandler.execute(command);
            ctx.writeAndFlush(replyText(reply));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.error("Telnet client connection error", cause);
            ctx.close();
        }
    }
}
