/*
 * Stand-in for the maker's configuration library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath queries on a configuration. A path starting with '/' is taken from the document root, any
 * other path from the given element.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * @return the elements the path selects, in document order
     */
    public static List<Configuration> getConfigurations(Configuration config, String path) {
        List<Configuration> result = new ArrayList<>();
        NodeList nodes = select(config, path);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add(new Configuration((Element) nodes.item(i)));
            }
        }
        return result;
    }

    /**
     * @return the first element the path selects, or null
     */
    public static Configuration getConfiguration(Configuration config, String path) {
        List<Configuration> configurations = getConfigurations(config, path);
        return configurations.isEmpty() ? null : configurations.get(0);
    }

    /**
     * @return the text of the first node (element or attribute) the path selects, or the default
     */
    public static String getStringValue(Configuration config, String path, String defaultValue) {
        NodeList nodes = select(config, path);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : defaultValue;
    }

    private static NodeList select(Configuration config, String path) {
        Element element = config.getElement();
        Node context = path.startsWith("/") ? element.getOwnerDocument() : element;
        try {
            return (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, context, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid configuration path: " + path, e);
        }
    }
}
