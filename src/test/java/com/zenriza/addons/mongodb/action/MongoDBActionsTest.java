/*
 * Starts one stub MongoDB server for the whole class, seeded with three collections over two
 * databases, and runs each action against it on metadata nodes built by node. The node helper
 * hangs each child under its parent, so an action run on a database, collection or find node can
 * walk up the tree to its server settings. Results are checked through shape, which flattens a
 * node's children into one line of text. The server and its url are static and shared by every
 * test, so each test reads the same seeded data. The last tests call the settings checks and the
 * authorization filter with no reverse at all.
 */
package com.zenriza.addons.mongodb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoQueryException;
import com.mongodb.MongoSecurityException;
import com.mongodb.ServerAddress;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ExecuteException;
import com.stambia.md.custom.exception.ReverseException;
import com.stambia.md.util.MdFactoryHelper;
import com.zenriza.addons.mongodb.stub.StubMongoServer;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;

import de.bwaldvogel.mongo.MongoServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job run through its action against the stub MongoDB server, on nodes made as the host
 * makes them, then the rules that the jobs rest on.
 */
class MongoDBActionsTest {

	/**
	 * defType of database nodes; a server node holds them as children, and getNodeByName looks
	 * them up by it.
	 */
	private static final String DATABASE = "com.stambia.mongodb.database";

	/**
	 * defType of collection nodes under a database node.
	 */
	private static final String COLLECTION = "com.stambia.mongodb.collection";

	/** The first document of example/shop.orders.json, as reversed. */
	private static final String ORDER_FIELDS = "_id:objectId number:int customer:string paid:boolean total:double quantity:long ordered:date"
			+ " ratings:array(item:int) address:object(city:string zip:string)";

	/**
	 * Started once in startServer and shut down in stopServer; every test talks to this one
	 * instance.
	 */
	private static MongoServer mongoServer;

	/**
	 * A URL with no credentials: the stub server accepts unauthenticated commands, so tests using
	 * serverNode connect without logging in.
	 */
	private static String url;

	@BeforeAll
	static void startServer(@TempDir Path data) throws IOException {
		// Each file holds one JSON document per line; the driver gives each inserted document an
		// ObjectId, which is why every reversed shape starts with _id:objectId.
		Files.writeString(data.resolve("items.json"), "{\"sku\": \"A-1\", \"stock\": 3}");
		Files.writeString(data.resolve("customers.json"), "{\"name\": \"alice\"}");
		// Port 0 lets the system pick a free port, read back through getLocalAddress; the user and
		// password here are what connectAs must match.
		mongoServer = StubMongoServer.start(0, "app", "s3cret", List.of("shop.orders=example/shop.orders.json", "shop.customers=" + data.resolve("customers.json"),
				"stock.items=" + data.resolve("items.json")));
		url = "mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		mongoServer.shutdownNow();
	}

	@Test
	void connectsByUrlAndByUserPassword() throws ExecuteException {
		// A null result means the connection succeeded; a failed one comes back as
		// ExecuteException.
		assertNull(new ConnectToMongodb().run(serverNode(), null, Map.of()));
		// "s3cret" stored in Base64, with the default authentication type
		assertNull(connectAs("czNjcmV0"));
		// A different stored password fails the login, and the driver's MongoSecurityException
		// arrives as the cause of the ExecuteException.
		assertInstanceOf(MongoSecurityException.class, assertThrows(ExecuteException.class, () -> connectAs("d3Jvbmc=")).getCause());
	}

	/**
	 * Runs on a database node: the settings come from its server node.
	 */
	private static Object connectAs(String storedPassword) throws ExecuteException {
		// Host and port replace the URL here, and the password is given in its stored form, which
		// the connection decodes before it authenticates.
		final MdNode server = node(null, "com.stambia.mongodb.server", "local", MongoClientUtil.MONGO_CONNECTION_METHOD, "UserPassword", MongoClientUtil.MONGO_HOST,
				"127.0.0.1", MongoClientUtil.MONGO_PORT, String.valueOf(mongoServer.getLocalAddress().getPort()), MongoClientUtil.MONGO_USER, "app", MongoClientUtil.MONGO_PASSWORD,
				storedPassword);
		return new ConnectToMongodb().run(node(server, DATABASE, "shop"), null, Map.of());
	}

	@Test
	void reversesTheWholeServerOnceHoweverOftenItRuns() throws ExecuteException {
		final MdNode server = serverNode();
		// Run twice: the second run must merge into the database nodes of the first rather than
		// add new ones.
		new ReverseDocAction().run(server, null, Map.of());
		new ReverseDocAction().run(server, null, Map.of());
		// Two children, shop and stock, each present once after both runs.
		assertEquals(2, server.getNode().size());
		assertEquals("orders:collection(" + ORDER_FIELDS + ") customers:collection(_id:objectId name:string)", shape(server.getNodeByName(DATABASE, "shop")));
		assertEquals("items:collection(_id:objectId sku:string stock:int)", shape(server.getNodeByName(DATABASE, "stock")));
	}

	@Test
	void reversesADatabaseThroughTheResolver() throws ExecuteException {
		// The URL setting holds a reference, not an address; only the resolver passed to the
		// action turns it into the live url.
		final MdNode server = node(null, "com.stambia.mongodb.server", "local", MongoClientUtil.MONGO_URL, "ref:stub");
		final MdNode stock = node(server, DATABASE, "stock", "physicalName", "stock");
		new ReverseDocActionOnDatabase(new IExternalValueResolver() {
			@Override
			public boolean needResolution(String value) {
				// Only the reference is resolved; any other value would be used as written.
				return "ref:stub".equals(value);
			}

			@Override
			public String resolve(String value) {
				return url;
			}

			@Override
			public <T> T executeSecured(SecuredRunnerWithResut<T> runner) throws Exception {
				return runner.runWithResult();
			}
		}).run(stock, null, Map.of());
		// Only the stock database is reversed, so its node gets items and nothing from shop.
		assertEquals("items:collection(_id:objectId sku:string stock:int)", shape(stock));
	}

	@Test
	void reversesOneCollectionAndKeepsTheOthers() throws ExecuteException {
		final MdNode shop = node(serverNode(), DATABASE, "shop", "physicalName", "shop");
		// An existing collection with no children, to show that reversing a sibling leaves it
		// alone.
		node(shop, COLLECTION, "customers", "physicalName", "customers");
		new ReverseDocActionOnCollection().run(node(shop, COLLECTION, "orders", "physicalName", "orders"), null, Map.of());
		// customers stays empty and in first place, and orders is filled where it stands.
		assertEquals("customers:collection() orders:collection(" + ORDER_FIELDS + ")", shape(shop));
	}

	@Test
	void reversesAFindQueryWithItsParameters() throws ExecuteException {
		final MdNode shop = node(serverNode(), DATABASE, "shop", "physicalName", "shop");
		// Only the string parameter tells order 1002 from order 1001
		final MdNode find = node(shop, "com.stambia.mongodb.find", "bigOrders", "collection", "orders", "query",
				"{\"number\": {\"$gte\": ${min}}, \"customer\": ${customer}}");
		// The expected shape lists min:int and customer:string, taken from these type attributes.
		node(find, "com.stambia.json.value", "min", "type", "int", "reverseValue", "1001");
		node(find, "com.stambia.json.value", "customer", "type", "string", "reverseValue", "bob");
		new ReverseDocActionOnFind().run(find, null, Map.of());
		// Parameters come first, then result, an array typed from the matched documents; total:int
		// and lines, which the first order lacks, show a different document matched.
		assertEquals("min:int customer:string result:array(document:object(_id:objectId number:int customer:string paid:boolean total:int"
				+ " lines:array(item:object(sku:string count:int))))", shape(find));

		// An empty collection setting must fail with its own message.
		final MdNode noCollection = node(shop, "com.stambia.mongodb.find", "noCollection", "collection", "", "query", "{}");
		Throwable error = assertThrows(ExecuteException.class, () -> new ReverseDocActionOnFind().run(noCollection, null, Map.of()));
		// The message may be wrapped in several layers of causes, so the loop walks to the
		// innermost one.
		while (error.getCause() != null) {
			error = error.getCause();
		}
		assertEquals(Messages.ReverseDocActionOnFind_2, error.getMessage());
	}

	@Test
	void settingsErrorsStopTheConnectionWithTheirMessage() {
		// Each case gives a server node only the listed settings: an empty URL, UserPassword with
		// a user but no host, then with a host but no user, the method Kerberos, and last the
		// authentication type scram-sha-256 beside the live URL.
		assertConnectionFails(Messages.ReverseDocAction_0, MongoClientUtil.MONGO_URL, "");
		assertConnectionFails(Messages.ReverseDocAction_33, MongoClientUtil.MONGO_CONNECTION_METHOD, "UserPassword", MongoClientUtil.MONGO_USER, "app");
		assertConnectionFails(Messages.ReverseDocAction_35, MongoClientUtil.MONGO_CONNECTION_METHOD, "UserPassword", MongoClientUtil.MONGO_HOST, "127.0.0.1");
		assertConnectionFails(Messages.MongoClientUtil_0, MongoClientUtil.MONGO_CONNECTION_METHOD, "Kerberos");
		assertConnectionFails(Messages.MongoClientUtil_1, MongoClientUtil.MONGO_URL, url, MongoClientUtil.MONGO_AUTH_TYPE, "scram-sha-256");
	}

	private static void assertConnectionFails(String message, String... settings) {
		// A key missing from the message bundle gives a text starting NLS missing message;
		// refusing it keeps the test from passing on placeholder texts.
		assertFalse(message.startsWith("NLS missing message"), message);
		final MdNode server = node(null, "com.stambia.mongodb.server", "local", settings);
		// Only the top-level message is compared here, unlike the find test, which unwraps the
		// causes.
		assertEquals(message, assertThrows(ExecuteException.class, () -> new ConnectToMongodb().run(server, null, Map.of())).getMessage());
	}

	@Test
	void onlyUnauthorizedQueryErrorsAreSkippedDuringAReverse() throws ReverseException {
		// Only code 13 named Unauthorized is skipped, so this call returns without throwing.
		MongoClientUtil.manageAuthorizationErrorOnReverse(queryError(13, "Unauthorized"));
		assertThrows(ReverseException.class, () -> MongoClientUtil.manageAuthorizationErrorOnReverse(queryError(13, "Forbidden")));
		assertThrows(ReverseException.class, () -> MongoClientUtil.manageAuthorizationErrorOnReverse(queryError(18, "Unauthorized")));
		// An exception that is not a Mongo query error is rethrown even with that text.
		assertThrows(ReverseException.class, () -> MongoClientUtil.manageAuthorizationErrorOnReverse(new IllegalStateException("Unauthorized")));
	}

	private static MongoQueryException queryError(int code, String codeName) {
		// Built from a server reply document, so code and codeName are read just as the driver
		// reads them from a real error.
		return new MongoQueryException(BsonDocument.parse("{ok: 0, code: " + code + ", codeName: '" + codeName + "', errmsg: 'denied'}"), new ServerAddress());
	}

	private static MdNode serverNode() {
		return node(null, "com.stambia.mongodb.server", "local", MongoClientUtil.MONGO_URL, url);
	}

	private static MdNode node(MdNode parent, String defType, String name, String... attributes) {
		final MdNode node = MdFactoryHelper.createMdNode(defType);
		node.setName(name);
		// attributes come as name, value pairs; an odd count fails at attributes[i + 1].
		for (int i = 0; i < attributes.length; i += 2) {
			node.setAttribute(attributes[i], attributes[i + 1], false);
		}
		if (parent != null) {
			// Adding to the parent's list also sets the child's container, which lets an action
			// walk up to its server node.
			parent.getNode().add(node);
		}
		return node;
	}

	/**
	 * The children as name:type, a node without a type as name:kind(its children).
	 */
	private static String shape(MdNode node) {
		// A child with a type attribute prints as name:type; any other prints the last segment of
		// its defType and recurses, so a collection without children gives customers:collection().
		return node.getNode().stream().map(child -> child.getName() + ":" + Objects.requireNonNullElseGet(child.getAttributes().get("type"),
				() -> child.getDefType().substring(child.getDefType().lastIndexOf('.') + 1) + "(" + shape(child) + ")")).collect(Collectors.joining(" "));
	}
}
