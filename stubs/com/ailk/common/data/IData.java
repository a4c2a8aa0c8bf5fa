// Stand-in for the outside library's IData, which no registry serves: a map of the request's data.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
}
