/*
 * Starts an embedded Moquette MQTT broker and a Netty HTTP server beside it, both configured from
 * push-server.properties on the classpath. Each HTTP connection gets a codec, an aggregator and
 * one shared NettyHttpSeverHandler. publish sends messages through the same broker in-process.
 * main must run first: it starts the broker and sets httpPort, which stays 0 until then.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;

import io.moquette.broker.Server;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.CharsetUtil;

import java.util.Properties;

import org.apache.log4j.Logger;

public class MqttServer {
	private static final Logger logger = Logger.getLogger(MqttServer.class);
	private static final Server broker = new Server();
	private static int httpPort;

	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		config.load(MqttServer.class.getResourceAsStream("/push-server.properties"));
		// The broker takes its own settings, such as the MQTT "port" logged below, from these same
		// properties.
		broker.startServer(config);
		// A missing or non-numeric http_port throws here, after the broker has already started.
		httpPort = Integer.parseInt(config.getProperty("http_port"));
		// This one handler instance is added to every connection's pipeline, so it is shared
		// across channels.
		final NettyHttpSeverHandler handler = new NettyHttpSeverHandler();
		ServerBootstrap bootstrap = new ServerBootstrap();
		// One thread accepts connections; the default-sized group does the I/O on them.
		bootstrap.group(new NioEventLoopGroup(1), new NioEventLoopGroup()).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				// The aggregator hands the handler a single full request; Integer.MAX_VALUE sets
				// no practical body size limit.
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(Integer.MAX_VALUE), handler);
			}
		});
		// sync waits only for the bind, so main returns while Netty's threads keep serving.
		bootstrap.bind(httpPort).sync();
		logger.info("MQTT端口:" + config.getProperty("port") + "，HTTP端口:" + httpPort);
	}

	public static int getHttpPort() {
		return httpPort;
	}

	public static void publish(String topic, String content) {
		// QoS 0 means no delivery guarantee or retry; content is sent as UTF-8 bytes, and
		// "push-server" is the client id given to the broker.
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(content, CharsetUtil.UTF_8)).build(), "push-server");
	}
}
