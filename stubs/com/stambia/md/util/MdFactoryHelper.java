package com.stambia.md.util;

import com.stambia.md.MdNode;

/**
 * Stand-in for the host designer's factory of metadata nodes.
 */
public final class MdFactoryHelper {

	private MdFactoryHelper() {}

	public static MdNode createMdNode(String defType) {
		return new MdNode(defType);
	}
}
