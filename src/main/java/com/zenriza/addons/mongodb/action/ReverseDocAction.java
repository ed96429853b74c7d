/*
 * Reads a MongoDB server through a client, turns the shape of its stored documents into a metadata
 * tree of database, collection and JSON nodes, and merges that tree into the existing model. run
 * hands the selected node to reverse. reverse opens a client, works out the server node, asks
 * getNodes for freshly built database nodes and passes them to an IncrementalReverser that matches
 * them by name. getNodes calls reverseType for each collection. reverseType takes the first
 * document and walks it through getFieldNameAndType, getDatatype and addDataTypeToJson, which
 * recurse into nested documents and arrays. Subclasses narrow the scope by overriding getNodes
 * alone.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.addons.json.JSONReverser;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.IncrementalReverser;
import com.stambia.md.custom.exception.ExecuteException;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

public class ReverseDocAction implements IExecute{

	private static final Logger LOGGER = Logger.getLogger( ReverseDocAction.class.getName() );
	
	/**
	 * Resolver handed to MongoClientUtil.createMongoClient when reverse opens the connection; the
	 * no-argument constructor fetches it from the E4 injector.
	 */
	private IExternalValueResolver resolver;
	
	public ReverseDocAction() {
		this( E4InjectorHelper.getService(IExternalValueResolver.class) );
	}

	public ReverseDocAction( IExternalValueResolver resolver ) {
		this.resolver = resolver;
	}

	@Override
	public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
		MdNode node = (MdNode)object;
		// Every exception thrown by reverse, checked or not, is wrapped in an ExecuteException,
		// and a successful run always returns null.
		try {
			reverse(node);
		} catch(Exception e) {
			throw new ExecuteException(e);
		}
		return null;
	}
	
	/**
	 * Visits each top-level field in the document's own order and delegates it to getDatatype, so
	 * the children of resultingDoc follow the field order of the document.
	 */
	private void getFieldNameAndType(Document document, MdNode resultingDoc) {
		Iterator<Map.Entry<String, Object>> it = document.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            getDatatype(pair.getKey(),pair.getValue(), resultingDoc);
        }
	}

	/**
	 * Nested documents become object nodes and are walked recursively, while every other value
	 * becomes a typed leaf or an array; for example {a:{b:1}} gives an object a holding an int
	 * leaf b.
	 */
	private void getDatatype(String key,Object val, MdNode resultingJson) {
		if(val instanceof Document) {
			MdNode subObject = createNodeObject(resultingJson, key);
			resultingJson.getNode().add(subObject);
			getFieldNameAndType(((Document)val), subObject);
		}else {
			addDataTypeToJson(key, val, resultingJson);
		}
	}
	  
	/**
	 * Maps the Java class of a BSON value to a type attribute, with checks in the order shown;
	 * anything unmatched, null included, is typed "string", and an int32 value gives "int" while
	 * an int64 value gives "long".
	 */
	private void addDataTypeToJson(String key,Object val, MdNode resultingJson) {
		if(val instanceof ObjectId) {
			MdNode subObject = createNode(resultingJson, "objectId", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof Boolean) {
			MdNode subObject = createNode(resultingJson, "boolean", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof Integer) {
			MdNode subObject = createNode(resultingJson,"int", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof Long) {
			MdNode subObject = createNode(resultingJson, "long", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof Double) {
			MdNode subObject = createNode(resultingJson, "double", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof Date) {
			MdNode subObject = createNode(resultingJson,"date", key);
			resultingJson.getNode().add(subObject);
		}else if(val instanceof ArrayList<?>) {
			// Only the first element of an array is inspected, under the name "item", so [1,"x"]
			// yields an array with one int item and an empty list yields an array with no
			// children.
			MdNode subObject = createNodeArray(resultingJson, key);
			((ArrayList<?>) val).stream().findFirst().ifPresent(el -> getDatatype("item", el, subObject));
			resultingJson.getNode().add(subObject);
		}else {
			MdNode subObject = createNode(resultingJson, "string", key);
			resultingJson.getNode().add(subObject);
		}
	}
	
	protected void reverseType(MdNode collection, MongoCollection<Document> documents) throws ReverseException {
		reverseType(collection, documents.find());
	}
	
	/**
	 * Only the first document the cursor returns shapes the nodes, so an empty collection or an
	 * empty find leaves collection without children; the try-with-resources closes the cursor even
	 * when the walk fails.
	 */
	protected void reverseType(MdNode collection, FindIterable<Document> documents) throws ReverseException {
		JSONReverser jr = new JSONReverser();
		jr.setParentNode(collection);
		try (MongoCursor<Document> iterator = documents.iterator()) {
			if (iterator.hasNext()) { // read the first document and consider this to be the schema for all of them (risk!)
				getFieldNameAndType(iterator.next(), collection);
			}
		} catch( Exception e ) {
			// Errors from the query or the walk are passed to
			// MongoClientUtil.manageAuthorizationErrorOnReverse rather than thrown from here
			// directly.
			MongoClientUtil.manageAuthorizationErrorOnReverse( e );
		}
	}
	
	/**
	 * Builds a JSON value leaf named after the field, attaches it under collection, stores its
	 * type attribute and sets its position to one; createNodeObject and createNodeArray follow the
	 * same steps without a type.
	 */
	protected MdNode createNode(MdNode collection,String typeVal, String name) {
		MdNode exchattr = MdFactoryHelper.createMdNode("com.stambia.json.value");
		exchattr.setName(name);
		collection.getNode().add(exchattr);
		exchattr.setAttribute("type",typeVal,false);
		exchattr.setPosition(BigInteger.ONE);
		return exchattr;
	}
	
	protected MdNode createNodeObject(MdNode collection, String name) {
		MdNode exchattr = MdFactoryHelper.createMdNode("com.stambia.json.object");
		exchattr.setName(name);
		collection.getNode().add(exchattr);
		exchattr.setPosition(BigInteger.ONE);
		return exchattr;
	}
	
	protected MdNode createNodeArray(MdNode collection, String name) {
		MdNode exchattr = MdFactoryHelper.createMdNode("com.stambia.json.array");
		exchattr.setName(name);
		collection.getNode().add(exchattr);
		exchattr.setPosition(BigInteger.ONE);
		return exchattr;
	}	

	/**
	 * Enumerates every database and every collection the client lists and builds a detached tree
	 * for each database, whose substitute containers point at node and at the new database node.
	 * If the handler in the catch returns, the databases built up to that point are returned.
	 */
	protected List<MdNode> getNodes(final MongoClient mongoClient, final MdNode node) throws XPathExpressionException, ReverseException{
		
		List<MdNode> nodes = new ArrayList<>();
		try {
			MongoIterable<String> databases = mongoClient.listDatabaseNames();
			for (String databaseNameInsideMongodb : databases) {
				MdNode databaseElement = MdFactoryHelper.createMdNode("com.stambia.mongodb.database");
				databaseElement.setSubstituteContainer(node);
				databaseElement.setName(databaseNameInsideMongodb);
				databaseElement.setAttribute("physicalName", databaseNameInsideMongodb, false);
				
				MongoDatabase mongoDatabase = mongoClient.getDatabase(databaseNameInsideMongodb);
				for (String collectionNameInsideMongodb : mongoDatabase.listCollectionNames()) {
						
					MdNode collection = MdFactoryHelper.createMdNode("com.stambia.mongodb.collection");
					collection.setSubstituteContainer(databaseElement);
					collection.setName(collectionNameInsideMongodb);
					collection.setAttribute("physicalName", collectionNameInsideMongodb, false);
					
					databaseElement.getNode().add(collection);
					
					// call reverse on properties
					reverseType(collection, mongoDatabase.getCollection(collectionNameInsideMongodb));
				}
				
				nodes.add(databaseElement);
			}
		} catch(Exception e){
			MongoClientUtil.manageAuthorizationErrorOnReverse(e);
		}
		return nodes;
	}
	
	protected void reverse(final MdNode currentNode) throws ReverseException {
		
		// The client is closed when reverse ends, whether it succeeds or fails.
		try (MongoClient mongoClient = MongoClientUtil.createMongoClient( currentNode, resolver, ReverseException::new );) {

			// beware : server is this node or parent depending on how this action is configured on root or collection or database
			MdNode server = currentNode;
			// if on a collection, the server node is two times up
			if ( currentNode.getDefType().contains("com.stambia.mongodb.collection")) {
				server = (MdNode)((MdNode)currentNode.eContainer()).eContainer();
			}
			
			if ( currentNode.getDefType().contains("com.stambia.mongodb.database")) {
				// if on a database, the server node is one time up
				server = (MdNode)currentNode.eContainer();
			}
			
			// getNodes receives the node the action ran on, not server, so overrides can read the
			// selected collection or database directly.
			List<MdNode> nodeToReverse = getNodes(mongoClient, currentNode);
			
			// special case : reverse and matching uses the target files or virtual source. 
			// We need to cheat and reinsert the new nodes inside a "server" copy of the possibly existing one
			
			Map<MdNode, MdNode> reverseNodes = new HashMap<>();
			
			for( MdNode n : nodeToReverse ) {
				
				// need to deep copy this one, so removing all substitutes
				TreeIterator<EObject> it = n.eAllContents();
				// Only the descendants are cleared here, and n itself keeps its substitute
				// container.
				while( it.hasNext() ) {
					EObject content = it.next();
					if( content instanceof MdNode) {
						((MdNode)content).setSubstituteContainer(null);
					}
				}
				
				// Pairs each new database node with the server's existing child of the same
				// definition type and name, which the incremental reverser uses as its match
				// target.
				reverseNodes.put( n, server.getNodeByName( n.getDefType(), n.getName() ) );
			}
			
			// Matching between the new nodes and the server's children is done by name.
			final IncrementalReverser ir = new IncrementalReverser(server, reverseNodes, Collections.emptyList(), false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
			ir.reverse();
		} catch (final ReverseException e) {
			// A ReverseException is rethrown as is so it is not wrapped twice, and any other
			// exception becomes one.
			throw e;
		} catch (final Exception e) {
			throw new ReverseException(e);
		}
	}
	
	/**
	 * Looks only at the entry named "key" of the given document and turns each of its fields into
	 * nodes under resultingJson.
	 */
	private void getIndexKeys(final Document doc, final MdNode resultingJson) {
		doc.forEach((key, val) -> {
			if (key.equals("key")) {
				getKeysElements(((Document) val), resultingJson);
			}
		});
	}
	
	private void getKeysElements(final Document doc, final MdNode resultingJson) {
		doc.forEach((key, val) -> {
			// A nested document adds an object node, but that document's own "key" entry is then
			// walked with resultingJson as parent, so its fields are placed beside the object node
			// rather than inside it.
			if (val instanceof Document) {
				final MdNode subObject = createNodeObject(resultingJson, key);
				resultingJson.getNode().add(subObject);
				getIndexKeys(((Document) val), resultingJson);
			} else {
				addDataTypeToJson(key, val, resultingJson);
			}
		});
	}
}
