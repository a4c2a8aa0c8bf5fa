// Stand-in for the outside library's IpuUtility, which no registry serves: the error helpers the handler calls.
package com.ai.ipu.basic.util;

public class IpuUtility {
	public static void error(String message) {
		throw new RuntimeException(message);
	}

	public static String getBottomMessage(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.getMessage();
	}
}
