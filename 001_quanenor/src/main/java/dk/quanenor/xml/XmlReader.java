/*
 * Parses one XML file into a DOM once, at construction, and answers XPath queries against it.
 * Every typed getter goes through getString, which takes the first node selectNode finds and trims
 * its text. Variants with a default fall back to it only when nothing is selected, and otherwise
 * parse the text. readInt, readFloat and readBoolean only delegate to those defaulting getters.
 */
package dk.quanenor.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads values from an XML settings file by XPath. Getters without a default throw
 * IllegalArgumentException when the path selects nothing; getters with a default return it.
 */
public class XmlReader {
	private final Document document;
	private final XPath xpath = XPathFactory.newInstance().newXPath();

	public XmlReader(File file) throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		// A missing or malformed file makes the constructor throw, so a reader never exists
		// without a document.
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	public final Node selectNode(String path) {
		try {
			// NODE evaluation yields the first match in document order, or null when the path
			// selects nothing; the defaulting getters rely on that null.
			return (Node) xpath.evaluate(path, document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			// Malformed path syntax surfaces as the same unchecked exception type as a missing
			// value.
			throw new IllegalArgumentException("Bad XPath: " + path, e);
		}
	}

	public final List getNodes(String path) {
		List nodes = new ArrayList();
		try {
			// Nodes are copied in document order; a path that selects nothing gives an empty list.
			NodeList list = (NodeList) xpath.evaluate(path, document, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				nodes.add(list.item(i));
			}
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("Bad XPath: " + path, e);
		}
		return nodes;
	}

	public final String getString(String path) {
		Node node = selectNode(path);
		if (node == null) {
			throw new IllegalArgumentException("No value at " + path);
		}
		// For an attribute node the text is its value; trimming turns " 0.5 " into "0.5" before
		// parsing.
		return node.getTextContent().trim();
	}

	public final String getString(String path, String def) {
		Node node = selectNode(path);
		return node == null ? def : node.getTextContent().trim();
	}

	public final int getInt(String path) {
		return Integer.parseInt(getString(path));
	}

	public final int getInt(String path, int def) {
		String value = getString(path, null);
		// Only absence falls back: an attribute written as value="" is present, so "" reaches
		// Integer.parseInt and throws NumberFormatException.
		return value == null ? def : Integer.parseInt(value);
	}

	public final long getLong(String path) {
		return Long.parseLong(getString(path));
	}

	public final long getLong(String path, long def) {
		String value = getString(path, null);
		return value == null ? def : Long.parseLong(value);
	}

	public final double getDouble(String path, double def) {
		String value = getString(path, null);
		return value == null ? def : Double.parseDouble(value);
	}

	public final boolean getBoolean(String path) {
		// Boolean.parseBoolean never throws: any text other than "true", ignoring case, reads as
		// false.
		return Boolean.parseBoolean(getString(path));
	}

	public final boolean getBoolean(String path, boolean def) {
		String value = getString(path, null);
		return value == null ? def : Boolean.parseBoolean(value);
	}

	public final int readInt(String path, int def) {
		return getInt(path, def);
	}

	public final float readFloat(String path, float def) {
		// The float default widens to double and the result narrows back, so a stored 0.1 returns
		// as the nearest float.
		return (float) getDouble(path, def);
	}

	public final boolean readBoolean(String path, boolean def) {
		return getBoolean(path, def);
	}
}
