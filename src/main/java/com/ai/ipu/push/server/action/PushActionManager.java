/*
 * Creates a push action reflectively through the given class's no-argument constructor, passing on
 * any failure.
 */
package com.ai.ipu.push.server.action;

public class PushActionManager {
	public static IPushAction createPushAction(Class<? extends IPushAction> clazz) throws Exception {
		return clazz.newInstance();
	}
}
