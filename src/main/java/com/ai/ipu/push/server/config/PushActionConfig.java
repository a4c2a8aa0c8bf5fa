/*
 * Looks up an action name's implementing class name from push-action.properties, which is loaded
 * once when the class initializes.
 */
package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.util.Properties;

public class PushActionConfig {
	private static final Properties actions = new Properties();

	static {
		try {
			actions.load(PushActionConfig.class.getResourceAsStream("/push-action.properties"));
		} catch (IOException e) {
			// A read failure fails class initialization, so every later use of this class throws.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getClass(String action) {
		// Gives null for an action with no entry.
		return actions.getProperty(action);
	}
}
