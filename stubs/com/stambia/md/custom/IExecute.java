package com.stambia.md.custom;

import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

/**
 * Stand-in for the host designer's action interface: the metadata editor calls run on the node
 * that the user picked the action on.
 */
public interface IExecute {

	Object run(Object data, String target, Map<String, String> options) throws ExecuteException;
}
