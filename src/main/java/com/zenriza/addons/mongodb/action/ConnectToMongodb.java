/*
 * Checks that a MongoDB connection works for a metadata node. run casts the data to an MdNode and
 * builds a client from that node's settings through MongoClientUtil. It then makes one
 * database-listing round trip, closes the client and returns null on success.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.mongodb.MongoClient;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;
import com.stambia.md.custom.IExecute;
import com.stambia.md.custom.exception.ExecuteException;

import java.util.Map;

public class ConnectToMongodb implements IExecute {

	@Override
	public Object run(Object data, String target, Map<String, String> options) throws ExecuteException {

		final MdNode currentNode = (MdNode) data;

		try (final MongoClient client = MongoClientUtil.createMongoClient(currentNode, E4InjectorHelper.getService(IExternalValueResolver.class), ExecuteException::new)){
			// Any round trip to the server validates the connection
			client.listDatabaseNames().first();
		} catch (ExecuteException e) { // NOSONAR
			// The rethrow keeps an ExecuteException from the factory or from client creation from
			// being wrapped a second time; any other exception is wrapped below.
			throw e;
		} catch (Exception e) {
			throw new ExecuteException(e);
		}

		return null;
	}
}
