// Stand-in for the xDI Designer's action interface: the Designer runs it on a metadata node.
package com.stambia.md.custom;

import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

public interface IExecute {

	Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException;
}
