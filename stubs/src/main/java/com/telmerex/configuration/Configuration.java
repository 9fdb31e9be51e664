/*
 * Stand-in for the maker's configuration library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of an XML configuration: its attributes, text content and child elements.
 */
public class Configuration {

    private final Element element;

    public Configuration(Element element) {
        this.element = element;
    }

    Element getElement() {
        return element;
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    /**
     * @throws ConfigurationException when the element has no such attribute
     */
    public String getAttribute(String name) throws ConfigurationException {
        if (!hasAttribute(name)) {
            throw new ConfigurationException("Attribute '" + name + "' is missing on element " + element.getTagName());
        }
        return element.getAttribute(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    /**
     * @return the text content of the element
     */
    public String getContent() throws ConfigurationException {
        return element.getTextContent();
    }

    public boolean hasChild(String name) {
        return !getChildrenByName(name).isEmpty();
    }

    /**
     * @return the first child element with the given name
     * @throws ConfigurationException when there is none
     */
    public Configuration getChild(String name) throws ConfigurationException {
        List<Configuration> children = getChildrenByName(name);
        if (children.isEmpty()) {
            throw new ConfigurationException("Child '" + name + "' is missing on element " + element.getTagName());
        }
        return children.get(0);
    }

    public List<Configuration> getChildren() {
        return getChildrenByName(null);
    }

    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                result.add(new Configuration((Element) node));
            }
        }
        return result;
    }
}
