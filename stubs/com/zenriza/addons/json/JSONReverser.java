package com.zenriza.addons.json;

import com.stambia.md.MdNode;

/**
 * Stand-in for the host's JSON reverser; the MongoDB add-on only hands it the node that it
 * reverses into.
 */
public class JSONReverser {

	private MdNode parentNode;

	public void setParentNode(MdNode parentNode) {
		this.parentNode = parentNode;
	}
}
