/*
 * Narrows the reverse to the collection the action runs on. Instead of listing the whole server,
 * getNodes rebuilds one database node holding one collection node, taken from the selected
 * collection and its parent database. It then fills that collection from its first document. The
 * inherited reverse merges this single-branch tree into the server node two levels up.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

public class ReverseDocActionOnCollection extends ReverseDocAction {
	
	private static final Logger LOGGER = Logger.getLogger( ReverseDocActionOnCollection.class.getName() );

	/** 
	 *  Default constructor for Injection mode
	 */
	public ReverseDocActionOnCollection() { 
		super();
	}

	/** 
	 *  Constructor for Injection mode 
	 *  
	 *  @param resolver
	 */
	public ReverseDocActionOnCollection( final IExternalValueResolver resolver ) { 
		super(resolver);
	}
	
	@Override
	protected List<MdNode> getNodes(MongoClient mongoClient, MdNode node) throws XPathExpressionException, ReverseException {
		// The selected node must sit under a database node, which in turn sits under the server
		// node.
		final MdNode databaseNode = (MdNode)node.eContainer();
		final MdNode serverNode = (MdNode)databaseNode.eContainer();
		String databaseName = databaseNode.getName();
		// The logical names label the new nodes, while the physicalName attributes are what the
		// client actually queries.
		String databasePhysicalName = databaseNode.evaluate("@physicalName");
		
		List<MdNode> nodes = new ArrayList<>();
		try {

			final MongoDatabase mongoDatabase = mongoClient.getDatabase(databasePhysicalName);
			String collectionName = node.getName();
			String collectionPhysicalName = node.evaluate("@physicalName");

			final MdNode databaseElement = MdFactoryHelper.createMdNode("com.stambia.mongodb.database");
			databaseElement.setSubstituteContainer(serverNode);
			databaseElement.setName(databaseName);
			databaseElement.setAttribute("physicalName", databasePhysicalName, false);
			
			final MdNode collection = MdFactoryHelper.createMdNode("com.stambia.mongodb.collection");
			// The collection's substitute container is the existing database node rather than the
			// new databaseElement it is added to.
			collection.setSubstituteContainer(databaseNode);
			collection.setName(collectionName);
			collection.setAttribute("physicalName", collectionPhysicalName, false);
			
			databaseElement.getNode().add(collection);
			
			// The database node is listed before reverseType runs, so if reading fails and the
			// handler returns, the list still holds the database with an empty collection.
			nodes.add(databaseElement);
			
			// call reverse on properties
			reverseType(collection, mongoDatabase.getCollection(collectionPhysicalName));
		
		} catch(Exception e){
			MongoClientUtil.manageAuthorizationErrorOnReverse(e);
		}
		return nodes;
	}
	
}
