/*
 * Narrows the reverse to one database. getNodes builds a single database node from the selected
 * node's name and physical name. It then adds one collection node per collection the server lists
 * in that database, each shaped from its first document. The inherited reverse merges the result
 * into the server node one level up.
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

public class ReverseDocActionOnDatabase extends ReverseDocAction {

	private static final Logger LOGGER = Logger.getLogger( ReverseDocActionOnDatabase.class.getName() );

	/** 
	 *  Default constructor for Injection mode
	 */
	public ReverseDocActionOnDatabase() { 
		super();
	}

	/** 
	 *  Constructor for Injection mode 
	 *  
	 *  @param resolver
	 */
	public ReverseDocActionOnDatabase( final IExternalValueResolver resolver ) { 
		super(resolver);
	}
	
	@Override
	protected List<MdNode> getNodes(MongoClient mongoClient, MdNode node) throws XPathExpressionException, ReverseException {
		List<MdNode> nodes = new ArrayList<>();
		try {
			// The database is opened by its physicalName attribute, while the logical name is only
			// copied onto the new node.
			MongoDatabase mongoDatabase = mongoClient.getDatabase(node.evaluate("@physicalName"));
			
			MdNode databaseElement = MdFactoryHelper.createMdNode("com.stambia.mongodb.database");
			// The new database node's substitute container is the selected node's parent, which is
			// the server node.
			databaseElement.setSubstituteContainer(node.eContainer());
			databaseElement.setName(node.getName());
			databaseElement.setAttribute("physicalName", node.evaluate("@physicalName"), false);
			
			// The database is added before the collection loop, so a failure partway still returns
			// it with the collections built so far, if the handler in the catch returns.
			nodes.add(databaseElement);
			
			for (String collectionNameInsideMongodb : mongoDatabase.listCollectionNames()) {
					
				MdNode collection = MdFactoryHelper.createMdNode("com.stambia.mongodb.collection");
				collection.setSubstituteContainer(databaseElement);
				collection.setName(collectionNameInsideMongodb);
				collection.setAttribute("physicalName", collectionNameInsideMongodb, false);
				
				databaseElement.getNode().add(collection);
				
				// call reverse on properties
				reverseType(collection, mongoDatabase.getCollection(collectionNameInsideMongodb));
			}
		} catch(Exception e){
			MongoClientUtil.manageAuthorizationErrorOnReverse(e);
		}
		return nodes;
	}

}
