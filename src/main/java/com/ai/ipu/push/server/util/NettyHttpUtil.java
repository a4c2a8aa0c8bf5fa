/*
 * Small Netty HTTP helpers: flatten a request URI's query string into a map, and copy the
 * request's cookies back onto the response.
 */
package com.ai.ipu.push.server.util;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NettyHttpUtil {
	public static Map<String, String> parseQuery(HttpRequest request) {
		return parseQuery(request.uri());
	}

	public static Map<String, String> parseQuery(String uri) {
		Map<String, String> params = new HashMap<String, String>();
		// QueryStringDecoder percent-decodes names and values and turns '+' into a space.
		for (Map.Entry<String, List<String>> entry : new QueryStringDecoder(uri).parameters().entrySet()) {
			// Only the first value of a repeated name is kept, so "?a=1&a=2" gives a=1.
			params.put(entry.getKey(), entry.getValue().get(0));
		}
		return params;
	}

	public static void setCookies(HttpRequest request, HttpResponse response) {
		String cookies = request.headers().get(HttpHeaderNames.COOKIE);
		// With no Cookie header, nothing is added to the response.
		if (cookies != null) {
			// STRICT decoding skips cookies it finds invalid; each remaining cookie becomes its
			// own Set-Cookie header.
			for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookies)) {
				response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
			}
		}
	}
}
