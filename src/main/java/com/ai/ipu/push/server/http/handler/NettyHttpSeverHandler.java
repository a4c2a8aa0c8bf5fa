/*
 * Runs configured push actions from HTTP requests and answers with their results as plain text.
 * The first message of a request stores the request head on the channel and clears a per-channel
 * response buffer. GET requests, and requests without a body, run their action at once from the
 * query parameters. Other requests run the action when body content arrives, with the body joined
 * to the URI as extra query parameters. Each action appends its result to the buffer, and the last
 * content chunk sends one response built from that buffer.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Marked sharable, so one instance can serve many channels; all per-request state lives in the
 * REQUEST_KEY and RESPONSE_KEY channel attributes, not in fields.
 */
@ChannelHandler.Sharable
public class NettyHttpSeverHandler extends ChannelInboundHandlerAdapter {
	private static final Logger logger = Logger.getLogger(NettyHttpSeverHandler.class);
	public static final String ACTION = "action";
	public static final String DATA = "data";
	private static final AttributeKey<HttpRequest> REQUEST_KEY = AttributeKey.valueOf(NettyHttpSeverHandler.class, "request");
	private static final AttributeKey<StringBuilder> RESPONSE_KEY = AttributeKey.valueOf(NettyHttpSeverHandler.class, "responseBuff");

	/**
	 * Creates the builder on first use and stores it on the channel, so every later call on that
	 * channel appends to the same buffer.
	 */
	private static StringBuilder responseBuff(ChannelHandlerContext ctx) {
		Attribute<StringBuilder> attr = ctx.channel().attr(RESPONSE_KEY);
		StringBuilder buff = attr.get();
		if (buff == null) {
			buff = new StringBuilder();
			attr.set(buff);
		}
		return buff;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		// Responses are only written in channelRead; this flush sends them when a read batch ends.
		ctx.flush();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			// Kept so that later content chunks and sendResponse can reach the request head, which
			// only comes with this first message.
			ctx.channel().attr(REQUEST_KEY).set(request);
			if (HttpUtil.is100ContinueExpected(request)) {
				send100Continue(ctx);
			}
			StringBuilder responseBuff = responseBuff(ctx);
			// Drops text left from the previous request on a kept-alive connection.
			responseBuff.setLength(0);
			Map<String, String> params;
			if (request.method().equals(HttpMethod.GET)) {
				params = NettyHttpUtil.parseQuery(request);
				// On a decode failure the error text goes into the buffer and no action runs.
				if (checkDecoderResult(responseBuff, request)) {
					executeAction(ctx, params);
				}
			} else {
				params = NettyHttpUtil.parseQuery(request);
				// a request with a body runs its action once the body is read
				if (checkDecoderResult(responseBuff, request) && HttpUtil.getContentLength(request, 0) == 0 && !HttpUtil.isTransferEncodingChunked(request)) {
					executeAction(ctx, params);
				}
			}
		}
		if (msg instanceof HttpContent) {
			HttpContent httpContent = (HttpContent) msg;
			HttpRequest request = ctx.channel().attr(REQUEST_KEY).get();
			Map<String, String> params;
			String bodyString = httpContent.content().toString(CharsetUtil.UTF_8);
			// The bytes are already copied into bodyString, so the buffer is released before
			// parsing.
			httpContent.release();
			// Empty chunks, such as a bare last chunk, run nothing. Each non-empty chunk runs the
			// action again and appends its own result. Example: URI "/push?x=1" with body
			// "action=a" is parsed as "/push?x=1&action=a".
			if (!bodyString.isEmpty()) {
				// the body is parsed as a query string; escaped angle brackets become braces
				params = NettyHttpUtil.parseQuery(request.uri() + (request.uri().contains("?") ? "&" : "?") + bodyString.replaceAll("&lt;", "\\{").replaceAll("&gt;", "\\}"));
				executeAction(ctx, params);
			}
			if (msg instanceof LastHttpContent) {
				// A false return means the client did not ask for keep-alive, so an empty write
				// flushes the queued response and then closes the channel.
				if (!sendResponse(ctx, httpContent.decoderResult().isSuccess() ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST)) {
					logger.error(".................CLOSE HTTP...............");
					ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
				}
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}

	/**
	 * Content-Length and the keep-alive header are set only for keep-alive; otherwise the closed
	 * connection marks the end of the body.
	 */
	private boolean sendResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {
		HttpRequest request = ctx.channel().attr(REQUEST_KEY).get();
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(responseBuff(ctx).toString(), CharsetUtil.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
		if (keepAlive) {
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
		}
		NettyHttpUtil.setCookies(request, response);
		ctx.write(response);
		return keepAlive;
	}

	private void executeAction(ChannelHandlerContext ctx, Map<String, String> params) {
		// Empty parameters leave the buffer unchanged, so the response body may be empty.
		if (params.isEmpty()) {
			return;
		}

		String action = params.get(ACTION);
		String data = params.get(DATA);

		IData result = null;

		try {
			// A missing action or an unmapped action name is reported through IpuUtility.error,
			// with the HTTP port in the message.
			if (action == null) {
				IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
			} else {
				String className = PushActionConfig.getClass(action);
				IpUtil.getRemoteHost(ctx.channel());
				if (className == null) {
					IpuUtility.error(MqttServer.getHttpPort() + "[" + action + "]" + "数据接口配置异常");
				} else {
					Class<?> clazz = Class.forName(className);
					IData param = data == null ? new DataMap() : new DataMap(data);
					IPushAction pushAction = PushActionManager.createPushAction((Class) clazz);
					result = pushAction.doAction(param);
					// Only a non-null result is marked with X_STATUS_CODE 1. If result stays null,
					// append(Object) writes the text "null".
					if (result != null) {
						result.put("X_STATUS_CODE", 1);
					}
				}
			}
		} catch (Exception e) {
			// Failures in class lookup, class loading or the action all become a result with
			// X_STATUS_CODE -1 and the innermost exception message.
			logger.error(MqttServer.getHttpPort(), e);
			result = new DataMap();
			result.put("X_STATUS_CODE", -1);
			result.put("X_RESULT_INFO", "异常错误:" + IpuUtility.getBottomMessage(e));
		}
		responseBuff(ctx).append(result);
	}

	private static boolean checkDecoderResult(StringBuilder buf, HttpObject o) {
		DecoderResult result = o.decoderResult();
		if (result.isSuccess()) {
			return true;
		}
		buf.append("decoder failure: ");
		buf.append(result.cause());
		return false;
	}

	/**
	 * Tells a client that sent "Expect: 100-continue" to go on with its body; channelReadComplete
	 * flushes it.
	 */
	private static void send100Continue(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		ctx.write(response);
	}
}
