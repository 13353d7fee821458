package com.vmware.vise.search.metadata;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Indexes the child nodes of some root node by each mapped child node name.
 */
final class ChildNodeIndex {

	private final Node _rootNode;
	/**
	 * LinkedHashMultimap keeps insertion order for each name, so the first value for a name is the
	 * first matching child in document order. Only direct element children are indexed; text and
	 * comment nodes are skipped.
	 */
	private final Multimap<String, Node> _nodesByName = LinkedHashMultimap.create();

	/**
	 * @param rootNode not {@code null}
	 */
	ChildNodeIndex(Node rootNode) {
		assert rootNode != null;
		_rootNode = rootNode;

		NodeList nodeList = rootNode.getChildNodes();
		for (int nodeIdx = 0; nodeIdx < nodeList.getLength(); nodeIdx++) {
			Node node = nodeList.item(nodeIdx);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				_nodesByName.put(nodeName, node);
			}
		}
	}

	/**
	 * @return the root node which was passed to the constructor.
	 */
	Node getRootNode() {
		return _rootNode;
	}

	/**
	 * @param fieldName not {@code null}
	 * @return a collection with zero or more nodes; empty if no child nodes exist for
	 *         the given field name.
	 */
	Collection<Node> getNodes(String fieldName) {
		assert fieldName != null;
		return _nodesByName.get(fieldName);
	}

	String getStringValueFor(String nodeName, String defaultValue) {
		// The default applies only when the element is absent. A present but empty element yields
		// "".
		String stringValue = getStringValueFor(nodeName, true);
		if (stringValue == null) {
			stringValue = defaultValue;
		}
		return stringValue;
	}

	boolean getBooleanValueFor(String nodeName, boolean optional) {
		// Only the exact text "true" counts as true. "TRUE", " true" and an absent optional
		// element all give false.
		return "true".equals(getStringValueFor(nodeName, optional));
	}

	/**
	 * Retrieves nested text (as String) for a field.
	 *
	 * @param fieldName not {@code null}
	 * @throws IllegalStateException
	 *             thrown if the field is not optional and there is no field found by that name
	 */
	String getStringValueFor(String fieldName, boolean optional) {
		assert fieldName != null;

		Collection<Node> nestedCollection = _nodesByName.get(fieldName);
		if (nestedCollection.isEmpty()) {
			if (!optional) {
				throw new IllegalStateException("Required element not found: " + fieldName);
			} else {
				return null;
			}
		}

		// Get first value
		return nestedCollection.iterator().next().getTextContent();
	}

	String[] getStringValuesFor(String fieldName, boolean optional) {
		assert fieldName != null;

		Collection<Node> nestedCollection = _nodesByName.get(fieldName);
		if (nestedCollection.isEmpty()) {
			if (!optional) {
				throw new IllegalStateException("Required element not found: " + fieldName);
			} else {
				// An absent optional field gives an empty array, never null.
				return new String[0];
			}
		}

		// Return all values
		String[] data = new String[nestedCollection.size()];
		int idx = 0;
		for (Node node : nestedCollection) {
			data[idx++] = node.getTextContent();
		}

		return data;
	}
}
