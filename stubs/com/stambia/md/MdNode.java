package com.stambia.md;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.UniqueEList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host designer's metadata node. XPath expressions are evaluated over a DOM view
 * of the node's tree, the same form that the model files of stubs/ take: one element a node, named
 * after the last segment of its defType, with the attributes defType, name and the node's own,
 * children nested.
 */
public class MdNode extends MinimalEObjectImpl.Container {

	/** Key under which each element of the DOM view holds its node. */
	private static final String NODE_KEY = MdNode.class.getName();

	private final String defType;

	private String name;

	private final Map<String, String> attributes = new LinkedHashMap<>();

	private EObject container;

	private EObject substituteContainer;

	/** Unique like the host's containment list, so adding a child twice keeps one entry. */
	private final EList<MdNode> node = new UniqueEList<>() {
		@Override
		protected void didAdd(int index, MdNode child) {
			child.container = MdNode.this;
		}
	};

	public MdNode(String defType) {
		this.defType = defType;
	}

	public String getDefType() {
		return defType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null value removes the attribute; this stand-in does not use the flag.
	 */
	public void setAttribute(String attributeName, String value, boolean unusedFlag) {
		if (value == null) {
			attributes.remove(attributeName);
		} else {
			attributes.put(attributeName, value);
		}
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	public void setPosition(BigInteger position) {
		setAttribute("position", position.toString(), false);
	}

	public EList<MdNode> getNode() {
		return node;
	}

	/**
	 * The container that this node resolves to while it is not (yet) added to one.
	 */
	public void setSubstituteContainer(EObject substituteContainer) {
		this.substituteContainer = substituteContainer;
	}

	@Override
	public EObject eContainer() {
		return container != null ? container : substituteContainer;
	}

	@Override
	public EList<EObject> eContents() {
		return new BasicEList<>(node);
	}

	/**
	 * The child of that type and name, or null.
	 */
	public MdNode getNodeByName(String childDefType, String childName) {
		for (MdNode child : node) {
			if (child.defType.equals(childDefType) && Objects.equals(childName, child.name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The string value of the selected node nearest to this one, or null when nothing is selected.
	 */
	public String evaluate(String xpath) throws XPathExpressionException {
		final NodeList selected = select(xpath);
		// Results come in document order, so on the ancestor axis the last one is the nearest
		return selected.getLength() == 0 ? null : selected.item(selected.getLength() - 1).getTextContent();
	}

	public List<MdNode> evaluateMdSet(String xpath) throws XPathExpressionException {
		final NodeList selected = select(xpath);
		final List<MdNode> nodes = new ArrayList<>();
		for (int i = 0; i < selected.getLength(); i++) {
			nodes.add((MdNode) selected.item(i).getUserData(NODE_KEY));
		}
		return nodes;
	}

	private NodeList select(String xpath) throws XPathExpressionException {
		final Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XPathExpressionException(e);
		}
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, toElement(document), XPathConstants.NODESET);
	}

	/**
	 * Adds the DOM view of this node's whole tree, from its root, to the empty document and returns
	 * this node's element. A node that is not (yet) added hangs under its substitute container.
	 */
	public Element toElement(Document document) {
		if (!(eContainer() instanceof MdNode)) {
			return (Element) document.appendChild(subtree(document));
		}
		final Element parent = ((MdNode) eContainer()).toElement(document);
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getUserData(NODE_KEY) == this) {
				return (Element) child;
			}
		}
		return (Element) parent.appendChild(subtree(document));
	}

	private Element subtree(Document document) {
		final Element element = document.createElement(defType.substring(defType.lastIndexOf('.') + 1));
		element.setUserData(NODE_KEY, this, null);
		element.setAttribute("defType", defType);
		if (name != null) {
			element.setAttribute("name", name);
		}
		attributes.forEach(element::setAttribute);
		for (MdNode child : node) {
			element.appendChild(child.subtree(document));
		}
		return element;
	}
}
