/*
 * Reverses the result of a stored find query rather than a whole collection. getNodes reads the
 * database from the selected node's parent, and reads the collection name, query text and
 * parameter values from the selected node. It builds a result array holding one document object
 * and fills that object from the first document the query returns. buildQuery substitutes the
 * parameter values into the query text before it is parsed into a BSON filter. No constructor is
 * declared, so the implicit one calls the parent's, which takes the resolver from the E4 injector.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.runtime.json.JsonUtils;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathExpressionException;

import org.bson.Document;

public class ReverseDocActionOnFind extends ReverseDocAction {
	
	private static final Logger LOGGER = Logger.getLogger( ReverseDocActionOnFind.class.getName() );

	private static final String UTF_8 = StandardCharsets.UTF_8.name();
	
	@Override
	protected List<MdNode> getNodes(final MongoClient mongoClient, final MdNode node)throws XPathExpressionException, ReverseException {
		MdNode databaseNode = (MdNode)node.eContainer();
		String databasePhysicalName = databaseNode.evaluate("@physicalName");
		
		MdNode result = null;
		
		try {
			MongoDatabase mongoDatabase = mongoClient.getDatabase(databasePhysicalName);
			
			// The collection and query attributes must both be present and non-empty; otherwise a
			// ReverseException is raised inside the try and reaches the same handler as connection
			// errors.
			String collectionPhysicalName = node.evaluate("@collection");
			if (collectionPhysicalName == null || collectionPhysicalName.isEmpty()) {
				throw new ReverseException( Messages.ReverseDocActionOnFind_2 ) ;
			}
			String findQuery = node.evaluate("@query");
			if (findQuery == null || findQuery.isEmpty()) {
				throw new ReverseException( Messages.ReverseDocActionOnFind_4 ) ;
			}
			// Parameters are the child value nodes other than the one named document, and only
			// those carrying a reverseValue attribute take part.
			final List<MdNode> nodes = (List<MdNode>)node.evaluateMdSet("*[name()='value' and @name!='document']");
			final Map<String, String> inputParams = new HashMap<>();
			for(MdNode param : nodes) {
				final String val = param.evaluate("@reverseValue");
				if(val != null) {
					String type = param.evaluate("@type");
					// String parameters are wrapped in double quotes so they stay JSON strings
					// after substitution: a string parameter city with reverseValue Paris becomes
					// "Paris", while an int parameter with 5 stays 5.
					if(type != null && type.equals("string")) {
						inputParams.put(param.getName(), "\"" + val + "\"");
					}else {
						inputParams.put(param.getName(), val);
					}
				}
			}
			
			// The result array and its document object are linked to the selected node through
			// substitute containers, and the returned list holds only this array.
			result = MdFactoryHelper.createMdNode("com.stambia.json.array");
			result.setSubstituteContainer(node);
			result.setName("result");
			final MdNode document = MdFactoryHelper.createMdNode("com.stambia.json.object");
			document.setSubstituteContainer(result);
			document.setName("document");
			result.getNode().add(document);
			
			Document documentQuery = buildQuery(findQuery, inputParams);
			
			// call reverse on properties
			reverseType(document, mongoDatabase.getCollection(collectionPhysicalName).find(documentQuery));
			
		} catch(Exception e){
			MongoClientUtil.manageAuthorizationErrorOnReverse(e);
		}
		return List.of(result);
	}

	/**
	 * Sends the query to XML and back to JSON text with UTF-8 on both sides, then parses that text
	 * as a Document; stream and I/O errors become a ReverseException.
	 */
	private Document buildQuery(String findQuery, Map<String, String> inputParams) throws ReverseException {
		try {
			// We use JsonUtils.convertJsonToXml to resolve unbounded variables
			// We have to:
			// - keep double quotes if it is a varchar
			// - ignore the substitution errors if any 
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			JsonUtils.convertJsonToXml(new ByteArrayInputStream(findQuery.getBytes(UTF_8)), os, UTF_8, UTF_8, false, inputParams);
			
			final ByteArrayOutputStream os2 = new ByteArrayOutputStream();
			JsonUtils.convertXmlToJson(new ByteArrayInputStream(os.toByteArray()), os2, UTF_8, UTF_8);
			
			String query = new String(os2.toByteArray(), StandardCharsets.UTF_8);
			
			return Document.parse(query);
		} catch (XMLStreamException | IOException e1) {
			throw new ReverseException(e1);
		}
	}

}
