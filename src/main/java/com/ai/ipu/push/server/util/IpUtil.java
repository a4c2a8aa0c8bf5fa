/*
 * Returns a channel's remote host as a string; the cast assumes an InetSocketAddress.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class IpUtil {
	public static String getRemoteHost(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getHostString();
	}
}
