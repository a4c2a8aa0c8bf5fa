/*
 * Runs the real server once per class and checks it end to end: HTTP requests go to localhost:8080
 * and a Paho client on localhost:1883 receives the pushes, so push-server.properties must use
 * those ports. Pushes are sent in the query, in a POST body, and split between both. One test
 * skips the network and drives the handler through an EmbeddedChannel.
 */
package com.ai.ipu.push.server.http.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.push.server.mqtt.MqttServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

public class NettyHttpSeverHandlerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		MqttServer.main(new String[0]);
	}

	private static String request(String query, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080/" + query).openConnection();
		if (body != null) {
			// Enabling output makes HttpURLConnection send the request as a POST carrying the
			// body.
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// The \A delimiter makes next() return the whole response as one token. getInputStream
		// throws on a 4xx or 5xx status, so these tests expect even error replies with a success
		// status.
		return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static String push(String json) throws Exception {
		// Encoding keeps the JSON's quotes, braces and any '&' inside the single data parameter.
		return "action=push&data=" + URLEncoder.encode(json, "UTF-8");
	}

	@Test
	public void errorAnswers() throws Exception {
		assertEquals("{\"X_STATUS_CODE\":-1,\"X_RESULT_INFO\":\"异常错误:8080请求action缺失，请核实\"}", request("?data=1", null));
		assertEquals("{\"X_STATUS_CODE\":-1,\"X_RESULT_INFO\":\"异常错误:8080[nothing]数据接口配置异常\"}", request("?action=nothing", null));
		assertEquals("{\"X_STATUS_CODE\":-1,\"X_RESULT_INFO\":\"异常错误:推送参数topic或content缺失，请核实\"}", request("?" + push("{\"content\":\"hi\"}"), null));
		// A truncated JSON body must still give an error reply; only the prefix is checked, since
		// the parser's message is not fixed.
		assertTrue(request("", push("{\"topic\":")).startsWith("{\"X_STATUS_CODE\":-1,"));
	}

	@Test
	public void bodyIsReleased() {
		ByteBuf body = Unpooled.copiedBuffer("data=1", CharsetUtil.UTF_8);
		// With no aggregator in this pipeline, the request head and its body arrive as two
		// separate messages.
		new EmbeddedChannel(new NettyHttpSeverHandler()).writeInbound(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/"), new DefaultLastHttpContent(body));
		// A count of 0 shows the handler released the body buffer it received.
		assertEquals(0, body.refCnt());
	}

	@Test
	public void pushReachesSubscriber() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		MqttClient client = new MqttClient("tcp://localhost:1883", "sub", new MemoryPersistence());
		client.connect();
		// Subscribe before pushing, because QoS 0 messages published with no subscriber are not
		// kept for later.
		client.subscribe("news", (topic, message) -> received.add(new String(message.getPayload(), "UTF-8")));
		assertEquals("{\"X_STATUS_CODE\":1}", request("?" + push("{\"topic\":\"news\",\"content\":\"hi\"}"), null));
		// The action comes in the POST body this time; the Chinese content checks that UTF-8
		// survives the whole path.
		assertEquals("{\"X_STATUS_CODE\":1}", request("", push("{\"topic\":\"news\",\"content\":\"你好\"}")));
		// '+', '&' and '=' must survive form encoding, and the 9000 extra 'x' characters make a
		// large body; new char[9000] starts as '\0' characters that replace turns into 'x'.
		String content = "a+b&c=d" + new String(new char[9000]).replace('\0', 'x');
		assertEquals("{\"X_STATUS_CODE\":1}", request("?action=push", "data=" + URLEncoder.encode("{\"topic\":\"news\",\"content\":\"" + content + "\"}", "UTF-8")));
		// Messages must arrive in send order, each within 5 seconds; a timeout gives null, which
		// fails the comparison.
		assertEquals("hi", received.poll(5, TimeUnit.SECONDS));
		assertEquals("你好", received.poll(5, TimeUnit.SECONDS));
		assertEquals(content, received.poll(5, TimeUnit.SECONDS));
		client.disconnect();
	}
}
