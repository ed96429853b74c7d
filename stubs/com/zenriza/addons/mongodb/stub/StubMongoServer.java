package com.zenriza.addons.mongodb.stub;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a MongoDB server: the in-memory server of mongo-java-server, bound to 127.0.0.1,
 * with SASL authentication (PLAIN, SCRAM-SHA-1 and SCRAM-SHA-256) of the one user it was started
 * with. Nothing else about access is checked.
 *
 * Usage: PORT [USER PASSWORD] [DB.COLLECTION=FILE ...], each FILE holding one JSON document a line.
 */
public class StubMongoServer extends MemoryBackend {

	private static final int ITERATIONS = 4096;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String user;

	private final String password;

	/** The SCRAM exchange under way on each connection: mechanism, client-first-bare, server-first. */
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

	public StubMongoServer(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		final boolean withUser = args.length > 2 && !args[1].contains("=");
		final MongoServer server = start(Integer.parseInt(args[0]), withUser ? args[1] : null, withUser ? args[2] : null,
				Arrays.asList(args).subList(withUser ? 3 : 1, args.length));
		System.out.println("Stub MongoDB server listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}

	/**
	 * Starts the server on 127.0.0.1 (port 0 takes a free one) and loads each DB.COLLECTION=FILE.
	 */
	public static MongoServer start(int port, String user, String password, List<String> loads) throws IOException {
		final MongoServer server = new MongoServer(new StubMongoServer(user, password));
		server.bind("127.0.0.1", port);
		try (MongoClient client = new MongoClient(new ServerAddress(server.getLocalAddress()))) {
			for (String load : loads) {
				final int dot = load.indexOf('.');
				final int equals = load.indexOf('=');
				final MongoCollection<org.bson.Document> collection = client.getDatabase(load.substring(0, dot)).getCollection(load.substring(dot + 1, equals));
				for (String line : Files.readAllLines(Path.of(load.substring(equals + 1)))) {
					if (!line.isBlank()) {
						collection.insertOne(org.bson.Document.parse(line));
					}
				}
			}
		}
		return server;
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		try {
			if (command.equals("saslStart")) {
				return saslStart(channel, (String) query.get("mechanism"), payload(query));
			} else if (command.equals("saslContinue")) {
				return saslContinue(channel, payload(query));
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return super.handleCommand(channel, databaseName, command, query);
	}

	private Document saslStart(Channel channel, String mechanism, String payload) throws GeneralSecurityException {
		if (mechanism.equals("PLAIN")) {
			// authzid NUL authcid NUL password
			final String[] parts = payload.split("\0", -1);
			check(parts.length == 3 && parts[1].equals(user) && parts[2].equals(password));
			return reply(true, "");
		}
		check(mechanism.startsWith("SCRAM-SHA-"));
		// n,,n=USER,r=CLIENT-NONCE
		final String clientFirstBare = payload.substring(payload.indexOf("n=", 1));
		final Map<String, String> fields = fields(clientFirstBare);
		check(fields.get("n").equals(user));
		final byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		// A new random salt is drawn for each exchange and the iteration count is fixed, where a
		// real MongoDB server takes both from the user's stored credentials.
		final String serverFirst = "r=" + fields.get("r") + UUID.randomUUID() + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] { mechanism, clientFirstBare, serverFirst });
		return reply(false, serverFirst);
	}

	/**
	 * Checks the client proof of a SCRAM exchange and answers with the server signature.
	 */
	private Document saslContinue(Channel channel, String payload) throws GeneralSecurityException {
		final String[] conversation = conversations.remove(channel);
		check(conversation != null);
		final boolean sha1 = conversation[0].equals("SCRAM-SHA-1");
		final String hmac = sha1 ? "HmacSHA1" : "HmacSHA256";
		// MongoDB's SCRAM-SHA-1 takes the hex MD5 of "user:mongo:password" as the password
		final String scramPassword = sha1 ? HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)))
				: password;
		final int proofAt = payload.lastIndexOf(",p=");
		// The client-final message is taken as it comes: its nonce and channel binding are not
		// compared with the first messages, which a real server does before checking the proof.
		final String authMessage = conversation[1] + "," + conversation[2] + "," + payload.substring(0, proofAt);
		final byte[] salt = Base64.getDecoder().decode(fields(conversation[2]).get("s"));
		final byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2With" + hmac)
				.generateSecret(new PBEKeySpec(scramPassword.toCharArray(), salt, ITERATIONS, sha1 ? 160 : 256)).getEncoded();
		final byte[] storedKey = MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(hmac(hmac, saltedPassword, "Client Key"));
		final byte[] clientKey = Base64.getDecoder().decode(payload.substring(proofAt + 3));
		final byte[] clientSignature = hmac(hmac, storedKey, authMessage);
		for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
			clientKey[i] ^= clientSignature[i];
		}
		check(MessageDigest.isEqual(storedKey, MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(clientKey)));
		return reply(true, "v=" + Base64.getEncoder().encodeToString(hmac(hmac, hmac(hmac, saltedPassword, "Server Key"), authMessage)));
	}

	private static byte[] hmac(String algorithm, byte[] key, String text) throws GeneralSecurityException {
		final Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> fields(String message) {
		final Map<String, String> fields = new HashMap<>();
		for (String field : message.split(",")) {
			fields.put(field.substring(0, 1), field.substring(2));
		}
		return fields;
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private void check(boolean authenticated) {
		if (!authenticated || user == null) {
			throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
		}
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done).append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
				.append("ok", 1);
	}
}
