package com.stambia.md.custom;

import com.stambia.md.MdNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host designer's incremental reverse: merges reversed nodes into the existing
 * tree by type and name, removing nothing.
 */
public class IncrementalReverser {

	/** Ways of matching a reversed node to an existing one; this stand-in matches by name. */
	public enum DefaulteverseMatchingStrategy {
		ByName
	}

	private final MdNode rootNode;

	private final Map<MdNode, MdNode> reversedNodes;

	/**
	 * Only the root node and the map of each reversed node to its existing twin (null for a new one)
	 * are used; the other arguments are taken as the add-on passes them.
	 */
	public IncrementalReverser(MdNode rootNode, Map<MdNode, MdNode> reversedNodes, List<?> unusedList, boolean unusedFlag, Object unused1, Object unused2,
			DefaulteverseMatchingStrategy strategy, Object unused3, boolean unusedFlag2) {
		this.rootNode = rootNode;
		this.reversedNodes = reversedNodes;
	}

	public void reverse() {
		reversedNodes.forEach((reversed, existing) -> {
			if (existing == null) {
				rootNode.getNode().add(reversed);
			} else {
				merge(reversed, existing);
			}
		});
	}

	/**
	 * The reversed attributes go onto the existing node, and each reversed child is merged into the
	 * existing child of the same type and name, or added when there is none.
	 */
	private static void merge(MdNode reversed, MdNode existing) {
		reversed.getAttributes().forEach((name, value) -> existing.setAttribute(name, value, false));
		for (MdNode child : new ArrayList<>(reversed.getNode())) {
			final MdNode twin = existing.getNodeByName(child.getDefType(), child.getName());
			if (twin == null) {
				existing.getNode().add(child);
			} else {
				merge(child, twin);
			}
		}
	}
}
