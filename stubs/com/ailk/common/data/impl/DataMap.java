// Stand-in for the outside library's DataMap, which no registry serves: parses and writes JSON with fastjson.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;

public class DataMap extends LinkedHashMap<String, Object> implements IData {
	public DataMap() {
	}

	public DataMap(String json) {
		putAll(JSON.parseObject(json));
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
