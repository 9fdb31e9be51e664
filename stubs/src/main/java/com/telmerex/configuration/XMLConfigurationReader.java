/*
 * Stand-in for the maker's configuration library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.configuration;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;

/**
 * Reads an XML configuration file from the class path and validates it against its schema.
 */
public class XMLConfigurationReader {

    /**
     * @param file class path resource of the configuration, read through the thread's context class loader
     * @param xsd  class path resource of the schema the file must follow
     * @return the root element of the file
     * @throws ConfigurationException when the file or schema cannot be read, or the file is not valid
     */
    public Configuration readConfiguration(String file, String xsd) throws ConfigurationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream(file)) {
            if (in == null) {
                throw new ConfigurationException("Configuration file not found on the class path: " + file);
            }
            URL schema = loader.getResource(xsd);
            if (schema == null) {
                throw new ConfigurationException("Schema " + xsd + " for configuration file " + file + " not found on the class path");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
                    .validate(new DOMSource(document));
            return new Configuration(document.getDocumentElement());
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("Unable to read configuration file " + file + ": " + e.getMessage(), e);
        }
    }
}
