// Stand-in for the test agent's class (the agent is not in this repo): XML parsing and XPath.
package com.zenrano.xcommon;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CXmlDocumentFactory {

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/** @return the parsed document, or an empty one when the text is not XML */
	public static Document createXMLDoc(String xml) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return emptyDocument();
		}
	}

	/** @return the parsed document, or an empty one when the file cannot be read as XML */
	public static Document createXMLDoc(File file) {
		try {
			return newBuilder().parse(file);
		} catch (Exception e) {
			return emptyDocument();
		}
	}

	private static Document emptyDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object evaluate(Node node, String xpath, javax.xml.namespace.QName type) {
		try {
			return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("invalid XPath " + xpath, e);
		}
	}

	public static Node getNodeFromXPath(Node node, String xpath) {
		return (Node) evaluate(node, xpath, XPathConstants.NODE);
	}

	public static NodeList getNodeObjListFromXPath(Node node, String xpath) {
		return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
	}

	public static String getNodeStringValueFromXPath(Node node, String xpath) {
		return (String) evaluate(node, xpath, XPathConstants.STRING);
	}

	/** @throws NumberFormatException when the value is missing or not an integer */
	public static int getNodeIntegerValueFromXPath(Node node, String xpath) {
		return Integer.parseInt(getNodeStringValueFromXPath(node, xpath).trim());
	}

	public static String getNodeTextOrCDataContent(Node node) {
		return node.getTextContent();
	}
}
