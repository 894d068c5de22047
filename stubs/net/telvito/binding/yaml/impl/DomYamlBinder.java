// Stand-in for the maker's binding library, which can't be had: only what DbDescribe calls.
package net.telvito.binding.yaml.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathEvaluationResult;
import javax.xml.xpath.XPathEvaluationResult.XPathResultType;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathNodes;

import net.telvito.binding.BindConfiguration;
import net.telvito.binding.annotation.XPath;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Binds YAML, parsed into maps, lists and scalars, to interfaces: the YAML is turned into a DOM, and
 * each method of an interface evaluates its {@link XPath}, or its property name, against the node
 * that the interface is bound to.
 */
public class DomYamlBinder {

	/** User data key that marks an element holding a YAML list. */
	private static final String LIST = "list";

	public Object bind(final BindConfiguration config, final Object yaml, final Class<?> type) {

		final Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (final ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		append(document, document, yaml);

		final XPath xpath = type.getAnnotation(XPath.class);
		return xpath == null ? proxy(config, type, document) : value(config, type, evaluate(xpath.value(), document));
	}

	/**
	 * Each map key with a non-null value becomes an element of that name, each list item an "item"
	 * child element of its list's element, and each scalar its element's text.
	 */
	private static void append(final Document document, final Node parent, @Nullable final Object yaml) {

		if (yaml instanceof Map) {
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) yaml).entrySet()) {
				if (entry.getValue() != null) {
					final Element element = document.createElement(String.valueOf(entry.getKey()));
					parent.appendChild(element);
					append(document, element, entry.getValue());
				}
			}
		} else if (yaml instanceof List) {
			parent.setUserData(LIST, Boolean.TRUE, null);
			for (final Object item : (List<?>) yaml) {
				final Element element = document.createElement("item");
				parent.appendChild(element);
				append(document, element, item);
			}
		} else if (yaml != null) {
			parent.appendChild(document.createTextNode(String.valueOf(yaml)));
		}
	}

	private static XPathEvaluationResult<?> evaluate(final String expression, final Node node) {

		try {
			return XPathFactory.newInstance().newXPath().evaluateExpression(expression, node);
		} catch (final XPathExpressionException e) {
			throw new IllegalArgumentException("Cannot evaluate: " + expression, e);
		}
	}

	private static List<Node> nodes(final XPathEvaluationResult<?> result) {

		final List<Node> nodes = new ArrayList<Node>();
		if (result.type() == XPathResultType.NODESET) {
			for (final Node node : (XPathNodes) result.value()) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	private static Object value(final BindConfiguration config, final Class<?> type,
			final XPathEvaluationResult<?> result) {

		final List<Node> nodes = nodes(result);

		if (type.isArray()) {
			final List<Node> entries;
			if (config.isNodesElementsEverywhere() && nodes.size() == 1 && nodes.get(0).getUserData(LIST) != null) {
				entries = new ArrayList<Node>();
				for (Node child = nodes.get(0).getFirstChild(); child != null; child = child.getNextSibling()) {
					entries.add(child);
				}
			} else {
				entries = nodes;
			}
			final Object array = Array.newInstance(type.getComponentType(), entries.size());
			for (int i = 0; i < entries.size(); ++i) {
				Array.set(array, i, convert(config, type.getComponentType(), entries.get(i)));
			}
			return array;
		}

		return convert(config, type, result.type() == XPathResultType.NODESET
				? (nodes.isEmpty() ? null : nodes.get(0)) : result.value());
	}

	/**
	 * The value of a selected node, or of an expression's boolean, number or string, as the given type.
	 */
	@Nullable
	private static Object convert(final BindConfiguration config, final Class<?> type, @Nullable final Object value) {

		if (type.isInterface()) {
			return value == null ? null : proxy(config, type, (Node) value);
		}

		final String text = value instanceof Node ? ((Node) value).getTextContent()
				: value == null ? null : value.toString();

		if (type == String.class) {
			return text;
		}
		if (type == int.class) {
			return text == null ? 0 : Double.valueOf(text).intValue();
		}
		if (type == boolean.class) {
			return value instanceof Boolean ? value : Boolean.parseBoolean(text);
		}
		throw new UnsupportedOperationException("Cannot bind: " + type.getName());
	}

	private static Object proxy(final BindConfiguration config, final Class<?> type, final Node node) {

		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			final String name = method.getName();
			final XPath xpath = method.getAnnotation(XPath.class);
			final XPathEvaluationResult<?> result = evaluate(xpath != null ? xpath.value()
					: StringUtils.uncapitalize(name.replaceFirst("^(isNull|get|is)", "")), node);
			// isNullX() tells whether its expression selects nothing.
			if (name.startsWith("isNull")) {
				return nodes(result).isEmpty();
			}
			return value(config, method.getReturnType(), result);
		});
	}
}
