package com.zenriza.addons.mongodb.stub;

import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;
import com.stambia.md.util.MdFactoryHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the host designer's metadata editor: reads a model file into metadata nodes, runs
 * an action on one node as the editor does, then writes the model back and prints it.
 *
 * Usage: MODEL.xml NODE-PATH ACTION-CLASS, NODE-PATH being the node names from the root joined by
 * "/".
 */
public class HostStart {

	public static void main(String[] args) throws Exception {
		final File modelFile = new File(args[0]);
		final MdNode root = read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(modelFile).getDocumentElement());
		MdNode node = null;
		List<MdNode> candidates = List.of(root);
		for (String name : args[1].split("/")) {
			node = candidates.stream().filter(candidate -> name.equals(candidate.getName())).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No node " + name + " in " + args[1]));
			candidates = node.getNode();
		}

		final IExecute action = (IExecute) Class.forName(args[2]).getDeclaredConstructor().newInstance();
		try {
			action.run(node, null, new HashMap<>());
		} catch (ExecuteException e) {
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				System.err.println(cause.getMessage());
			}
			System.exit(1);
		}

		final Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		root.toElement(model);
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(model), new StreamResult(modelFile));
		transformer.transform(new DOMSource(model), new StreamResult(System.out));
	}

	/**
	 * One element a node: its defType and name attributes, the others as the node's own, children
	 * nested.
	 */
	private static MdNode read(Element element) {
		final MdNode node = MdFactoryHelper.createMdNode(element.getAttribute("defType"));
		final NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			final Node attribute = attributes.item(i);
			if (attribute.getNodeName().equals("name")) {
				node.setName(attribute.getNodeValue());
			} else if (!attribute.getNodeName().equals("defType")) {
				node.setAttribute(attribute.getNodeName(), attribute.getNodeValue(), false);
			}
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				node.getNode().add(read((Element) child));
			}
		}
		return node;
	}
}
