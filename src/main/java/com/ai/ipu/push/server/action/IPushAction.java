/*
 * Contract for one push action: receives the request data and returns result data.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

public interface IPushAction {
	IData doAction(IData param) throws Exception;
}
