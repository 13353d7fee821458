/*
 * Loads the "config" metadata XML resource into a static document when the class initializes and
 * answers XPath lookups against its root element. getInternalRelationships selects each
 * constraintSpace setting whose value is 'internal' and whose key has type 'relationship', and
 * returns the text of those keys.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.util.Resources;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Exposes configuration settings defined in the "config" metadata resource.
 */
final class ConfigSettings {

	private static final String METADATA_RES_NAMESPACE = "/metadata";
    static Document document = Resources.loadXmlResource(Resources.class, METADATA_RES_NAMESPACE,
			"config");

	static String[] getInternalRelationships() {
		return lookupNodesThatSatisfy(String.format(
				"./constraintSpace/setting[%1$s]/key",
				"value='internal' and key/@type='relationship'"));
	}


	/**
	 * Builds a new XPath object on every call and returns the matched nodes' text in document
	 * order; a null node set gives an empty array.
	 */
	private static String[] lookupNodesThatSatisfy(String expression) {
		XPath xPath = XPathFactory.newInstance().newXPath();

		NodeList resultNodes = null;

		try {
			resultNodes = (NodeList) xPath.evaluate(expression, document.getDocumentElement(),
					XPathConstants.NODESET);
			if (resultNodes == null) {
				return new String[0];
			}
		} catch (XPathExpressionException e) {
			// Ignored
		}

		String[] data = new String[resultNodes.getLength()];
		for (int i = 0; i < data.length; i++) {
			data[i] = resultNodes.item(i).getTextContent();
		}

		return data;
	}

}
