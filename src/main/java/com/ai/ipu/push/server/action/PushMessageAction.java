/*
 * Publishes the request's topic and content through the embedded MQTT broker and answers with an
 * empty data map.
 */
package com.ai.ipu.push.server.action;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

public class PushMessageAction implements IPushAction {
	@Override
	public IData doAction(IData param) throws Exception {
		Object topic = param.get("topic");
		Object content = param.get("content");
		if (topic == null || content == null) {
			IpuUtility.error("推送参数topic或content缺失，请核实");
		}
		// Any value type is accepted here: both are published by their toString form.
		MqttServer.publish(topic.toString(), content.toString());
		return new DataMap();
	}
}
