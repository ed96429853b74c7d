package com.zenriza.runtime.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Stand-in for the host's JSON/XML conversion. Each JSON value becomes an element named after its
 * JSON type (object, array, string, number, boolean, null), an object's member carrying its name in
 * the attribute name, and converting back gives the same JSON.
 */
public final class JsonUtils {

	/** A JSON string, left as it is, or a ${name} placeholder outside one. */
	private static final Pattern STRING_OR_PLACEHOLDER = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\$\\{([^}]*)\\}");

	private static final JsonFactory JSON = new JsonFactory();

	private JsonUtils() {}

	/**
	 * Replaces each ${name} placeholder outside a string by that parameter's text first; a
	 * placeholder without a parameter is an error when failOnMissingParameter is set, else it stays
	 * as the string "${name}".
	 */
	public static void convertJsonToXml(InputStream in, OutputStream out, String inEncoding, String outEncoding, boolean failOnMissingParameter,
			Map<String, String> parameters) throws IOException, XMLStreamException {
		final Matcher matcher = STRING_OR_PLACEHOLDER.matcher(new String(in.readAllBytes(), inEncoding));
		final StringBuilder json = new StringBuilder();
		while (matcher.find()) {
			String value = matcher.group(1) == null ? matcher.group() : parameters.get(matcher.group(1));
			if (value == null) {
				if (failOnMissingParameter) {
					throw new IOException("No value for the parameter " + matcher.group(1));
				}
				value = "\"" + matcher.group() + "\"";
			}
			matcher.appendReplacement(json, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(json);

		final XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, outEncoding);
		try (JsonParser parser = JSON.createParser(json.toString())) {
			writer.writeStartDocument(outEncoding, "1.0");
			String name = null;
			for (JsonToken token = parser.nextToken(); token != null; token = parser.nextToken()) {
				if (token == JsonToken.FIELD_NAME) {
					name = parser.currentName();
				} else if (token.isStructEnd()) {
					writer.writeEndElement();
				} else {
					writer.writeStartElement(token == JsonToken.START_OBJECT ? "object" : token == JsonToken.START_ARRAY ? "array"
							: token.isNumeric() ? "number" : token.isBoolean() ? "boolean" : token == JsonToken.VALUE_NULL ? "null" : "string");
					if (name != null) {
						writer.writeAttribute("name", name);
						name = null;
					}
					if (token.isScalarValue()) {
						if (token != JsonToken.VALUE_NULL) {
							writer.writeCharacters(parser.getText());
						}
						writer.writeEndElement();
					}
				}
			}
			writer.writeEndDocument();
		} finally {
			writer.close();
		}
	}

	public static void convertXmlToJson(InputStream in, OutputStream out, String inEncoding, String outEncoding) throws IOException, XMLStreamException {
		final XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in, inEncoding);
		try (JsonGenerator generator = JSON.createGenerator(new OutputStreamWriter(out, outEncoding))) {
			while (reader.hasNext()) {
				final int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					final String name = reader.getAttributeValue(null, "name");
					if (name != null) {
						generator.writeFieldName(name);
					}
					switch (reader.getLocalName()) {
					case "object":
						generator.writeStartObject();
						break;
					case "array":
						generator.writeStartArray();
						break;
					case "number":
						generator.writeNumber(reader.getElementText());
						break;
					case "boolean":
						generator.writeBoolean(Boolean.parseBoolean(reader.getElementText()));
						break;
					case "null":
						reader.getElementText();
						generator.writeNull();
						break;
					default:
						generator.writeString(reader.getElementText());
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					// Scalars were read to their end above, so only objects and arrays end here
					if ("object".equals(reader.getLocalName())) {
						generator.writeEndObject();
					} else {
						generator.writeEndArray();
					}
				}
			}
		} finally {
			reader.close();
		}
	}
}
