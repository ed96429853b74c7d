/*
 * Builds MongoDB clients from connection settings stored as attributes on a metadata node or its
 * ancestors, and sorts query errors raised during reverse engineering. A MongoConnection reads
 * every attribute once through MdNodeWrapper, applies defaults, parses the connection method and
 * auth type, runs the password through decryptPassword and validates required fields.
 * createMongoClient then resolves the string values through the external resolver and builds
 * either a URI-based client or a settings-based client with credentials. Errors come from a
 * caller-supplied exception factory, so each caller gets its own exception type.
 */
package com.zenriza.addons.mongodb.action;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.MongoQueryException;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.semarchy.xdi.designer.core.utils.StringUtils;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

public class MongoClientUtil {

	private static final Logger LOGGER = Logger.getLogger(MongoClientUtil.class.getName());
	
	static final String ANCESTOR_OR_SELF = "ancestor-or-self::*/@";

	/** Encrypted MongoDB Password in dataServer extension. */
	static final String MONGO_PASSWORD = "mongoPassword";
	/** MongoDB type of connection in dataServer extension. */
	static final String MONGO_CONNECTION_METHOD = "mongoConnectionMethod";
	/** MongoDB Authentication database in dataServer extension. */
	static final String MONGO_AUTH_DATABASE = "mongoAuthDatabase";
	/** MongoDB User in dataServer extension. */
	static final String MONGO_USER = "mongoUser";
	/** MongoDB Port in dataServer extension. */
	static final String MONGO_PORT = "mongoPort";
	/** MongoDB Host in dataServer extension. */
	static final String MONGO_HOST = "mongoHost";
	/** MongoDB URL in dataServer extension. */
	static final String MONGO_URL = "mongoUrl";
	/** Does the MongoDB connection use SSL in dataServer extension. */
	static final String MONGO_SSL = "mongoSsl";
	/** Does the MongoDB connection use DNS SRV in dataServer extension. */
	static final String MONGO_SRV = "mongoSrv";
	/** Type of authentication in dataServer extension. */
	static final String MONGO_AUTH_TYPE = "mongoAuthType";

	/**
	 * Used when the port attribute is blank; 27017 is MongoDB's standard port.
	 */
	static final String DEFAULT_PORT = "27017";

	/**
	 * The code and the name together identify the server's Unauthorized error, and both must match
	 * before the error is downgraded to a warning.
	 */
	private static final int UNAUTHORIZED_ERROR_CODE = 13;
	private static final String UNAUTHORIZED_ERROR_CODE_NAME = "Unauthorized";

	private MongoClientUtil() {}

	/**
	 * All settings are read and validated while MongoConnection is built, so a missing or invalid
	 * setting fails here before any resolver call or network access.
	 */
	static MongoClient createMongoClient(MdNode currentNode, IExternalValueResolver resolver, Function<String, ? extends Exception> exceptionFactory) throws Exception {
		return createMongoClient(new MongoConnection(new MdNodeWrapper(currentNode), exceptionFactory), resolver, exceptionFactory);
	}

	private static MongoClient createMongoClient(final MongoConnection connection, final IExternalValueResolver resolver, Function<String, ? extends Exception> exceptionFactory) throws Exception {
		// connectionMethod is never null here, because parse throws on unknown text; the default
		// branch is reached only by an enum constant that has no case below.
		switch (connection.connectionMethod) {
		case URL:
			// URL mode takes everything from the connection string, and host, port, user,
			// password, ssl, srv and auth type are ignored.
			final MongoClientURI uri = new MongoClientURI(ExternalValueResolverMongoDBHelper.resolve(connection.url, resolver));
			return new MongoClient(uri);
		case USER_PASSWORD:
			String database = "admin"; // This is the default authentication database in MongoDB
			// The auth database is resolved only when it is non-empty; otherwise it stays admin.
			if (connection.authDatabase != null && !connection.authDatabase.isEmpty()) {
				database = ExternalValueResolverMongoDBHelper.resolve(connection.authDatabase, resolver);
			}
			
			final String user = ExternalValueResolverMongoDBHelper.resolve(connection.user, resolver);
			// The password has already passed through decryptPassword in the constructor; it is
			// resolved and then turned into the char array the credential API expects.
			final char[] password = ExternalValueResolverMongoDBHelper.resolve(connection.password, resolver).toCharArray();
			final MongoCredential credential = createCredentials(connection.authType, user, database, password);
			// With SRV the address list is null and the port is unused. Without SRV exactly one
			// address is built, and a port such as "abc" throws NumberFormatException from
			// parseInt.
			final List<ServerAddress> hosts = connection.srv ? null : Collections.singletonList(new ServerAddress(ExternalValueResolverMongoDBHelper.resolve(connection.host, resolver), Integer.parseInt(ExternalValueResolverMongoDBHelper.resolve(connection.port, resolver))));
			final String srvHost = connection.srv ? ExternalValueResolverMongoDBHelper.resolve(connection.host, resolver) : null;
			// An SRV name can stand for several servers, so MULTIPLE mode is used; a single
			// explicit address uses SINGLE.
			final ClusterConnectionMode connectionMode = connection.srv ? ClusterConnectionMode.MULTIPLE : ClusterConnectionMode.SINGLE;
			// Only the SSL flag comes from the options builder; asMongoClientSettings combines it
			// with the address list or SRV host, the mode and the credential.
			final MongoClientSettings settings = MongoClientOptions.builder().sslEnabled(connection.ssl).build().asMongoClientSettings(hosts, srvHost, connectionMode, credential);
			return new MongoClient(settings);
		default:
			throw exceptionFactory.apply(Messages.MongoClientUtil_0);
		}
	}

	/**
	 * Maps the auth type to the matching driver credential factory. AWS ignores the database, and
	 * AUTO creates a credential with no fixed mechanism. Every MongoAuthType constant has a case,
	 * so a parsed type never yields the initial null.
	 */
	private static MongoCredential createCredentials(MongoAuthType authType, String user, String database, char[] password) {
		MongoCredential credential = null;
		switch (authType) {
		case SCRAM_SHA_1:
			credential = MongoCredential.createScramSha1Credential(user, database, password);
			break;
		case SCRAM_SHA_256:
			credential = MongoCredential.createScramSha256Credential(user, database, password);
			break;
		case PLAIN:
			credential = MongoCredential.createPlainCredential(user, database, password);
			break;
		case AWS:
			credential = MongoCredential.createAwsCredential(user, password);
			break;
		case AUTO:
			credential = MongoCredential.createCredential(user, database, password);
			break;
		}
		return credential;
	}
	
	/**
	 * A MongoQueryException with code 13 whose name equals "Unauthorized" ignoring case is logged
	 * as a warning, and the method returns normally. Any other exception, including code 13 under
	 * a different name, is logged as severe and rethrown wrapped in ReverseException.
	 */
	protected static void manageAuthorizationErrorOnReverse(Exception e) throws ReverseException {
    	String errorMessage = e.getMessage();
    	if(e instanceof MongoQueryException) {
	    	MongoQueryException mongoQueryException = (MongoQueryException)e;
	        int errorCode = mongoQueryException.getCode();
	        String errorCodeName = mongoQueryException.getErrorCodeName();
	        if(UNAUTHORIZED_ERROR_CODE == errorCode && UNAUTHORIZED_ERROR_CODE_NAME.equalsIgnoreCase(errorCodeName)) {
	        	LOGGER.warning(errorMessage);
	        	return;
	        } 
	    }
	    LOGGER.severe(errorMessage);
	    throw new ReverseException(e);    	
	}

	/**
	 * A snapshot of the node's settings whose final fields are set only by the constructor, which
	 * ends by calling validate.
	 */
	private static class MongoConnection {
		// MongoDB connection type
		final MongoConnectionMethod connectionMethod;
		// MongoDB connection string
		final String url;
		// MongoDB user to authenticate with
		final String user;
		// MongoDB password for the 'user'
		final String password;
		// MongoDB database to authenticate against
		final String authDatabase;
		// MongoDB hostname to connect to
		final String host;
		// MongoDB port to connect to
		final String port;
		// Is TLS support required for the connection
		final boolean ssl;
		// Is DNS SRV support required for the connection
		final boolean srv;
		// SASL Authentication mechanism
		final MongoAuthType authType;

		/**
		 * connectionMethod must be parsed before the password, because the password goes through
		 * decryptPassword only in USER_PASSWORD mode. A blank method defaults to URL, a blank port
		 * to 27017 and a blank auth type to AUTO. Unknown text for the method or auth type becomes
		 * a factory exception with its own message.
		 */
		private MongoConnection(MdNodeWrapper node, Function<String, ? extends Exception> exceptionFactory) throws Exception {
			url = node.evaluate(MONGO_URL);
			host = node.evaluate(MONGO_HOST);
			port = StringUtils.defaultIfBlank(node.evaluate(MONGO_PORT), DEFAULT_PORT);
			user = node.evaluate(MONGO_USER);
			authDatabase = node.evaluate(MONGO_AUTH_DATABASE);
			try {
				final String connectionMethodAsString = StringUtils.defaultIfBlank(node.evaluate(MONGO_CONNECTION_METHOD), MongoConnectionMethod.URL.value);
				connectionMethod = MongoConnectionMethod.parse(connectionMethodAsString);
			} catch (IllegalArgumentException e) {
				throw exceptionFactory.apply(Messages.MongoClientUtil_0);
			}
			final String nullablePassword = node.evaluate(MONGO_PASSWORD);
			// For example, in URL mode a stored password attribute is kept exactly as stored.
			if (connectionMethod == MongoConnectionMethod.USER_PASSWORD && nullablePassword != null && !nullablePassword.isEmpty()) {
				password = decryptPassword(nullablePassword);
			} else {
				password = nullablePassword;
			}
			// parseBoolean returns false for null or any text other than "true" ignoring case, so
			// a missing flag means no SSL and no SRV.
			ssl = Boolean.parseBoolean(node.evaluate(MONGO_SSL));
			srv = Boolean.parseBoolean(node.evaluate(MONGO_SRV));
			try {
				final String authTypeAsString = StringUtils.defaultIfBlank(node.evaluate(MONGO_AUTH_TYPE), MongoAuthType.AUTO.value);
				authType = MongoAuthType.parse(authTypeAsString);
			} catch (IllegalArgumentException e) {
				throw exceptionFactory.apply(Messages.MongoClientUtil_1);
			}
			validate(exceptionFactory);
		}

		/**
		 * Checks only that values are present. URL mode needs a non-empty url; user/password mode
		 * checks host before user and reports only the first one missing. Password and port are
		 * not checked.
		 */
		private void validate(Function<String, ? extends Exception> exceptionFactory) throws Exception {
			if (connectionMethod == MongoConnectionMethod.URL && (url == null || url.isEmpty())) {
				throw exceptionFactory.apply(Messages.ReverseDocAction_0);
			}

			if (connectionMethod == MongoConnectionMethod.USER_PASSWORD) {
				if (host == null || host.isEmpty()) {
					throw exceptionFactory.apply(Messages.ReverseDocAction_33);
				} else if (user == null || user.isEmpty()) {
					throw exceptionFactory.apply(Messages.ReverseDocAction_35);
				}
			}
		}
		
	    /**
	     * Any exception is logged as a warning and the stored value is returned unchanged, so a
	     * value that cannot be converted is used as it is.
	     */
	    private String decryptPassword(String mongoPassword) {
	    	try {
	            SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
	            semaphoreManager.getIsSemaphore("Incorrect Semaphore");
	            return semaphoreManager.getStringAsciiInfo(mongoPassword);
	        } catch (Exception e) {
	        	LOGGER.warning(e.getMessage());
	        	return mongoPassword;
	        }
	    }
	}

	/**
	 * Adds ANCESTOR_OR_SELF to every lookup, so callers pass bare attribute names.
	 */
	private static class MdNodeWrapper {
		private MdNode currentNode;

		public MdNodeWrapper(final MdNode currentNode) {
			this.currentNode = currentNode;
		}

		public String evaluate(String value) throws XPathExpressionException {
			return currentNode.evaluate(ANCESTOR_OR_SELF + value);
		}
	}
	
	/**
	 * value is the text stored on the node, and parse matches it exactly and case-sensitively:
	 * "UserPassword" gives USER_PASSWORD, while "userpassword" throws IllegalArgumentException.
	 */
	private enum MongoConnectionMethod {
		URL("URL"), USER_PASSWORD("UserPassword");
		
		private String value;

		private MongoConnectionMethod(String value) {
			this.value = value;
		}
		
		private static MongoConnectionMethod parse(final String value) {
			for (MongoConnectionMethod method : MongoConnectionMethod.values()) {
				if (Objects.equals(value, method.value)) {
					return method;
				}
			}
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Parsed by the same exact match, so "SCRAM-SHA-256" gives SCRAM_SHA_256 and any other
	 * spelling throws IllegalArgumentException.
	 */
	private enum MongoAuthType {
		SCRAM_SHA_1("SCRAM-SHA-1"), SCRAM_SHA_256("SCRAM-SHA-256"), PLAIN("PLAIN"), AWS("AWS"), AUTO("AUTO");
		
		private String value;

		private MongoAuthType(String value) {
			this.value = value;
		}
		
		private static MongoAuthType parse(final String value) {
			for (MongoAuthType authType : MongoAuthType.values()) {
				if (Objects.equals(value, authType.value)) {
					return authType;
				}
			}
			throw new IllegalArgumentException();
		}
	}
}
