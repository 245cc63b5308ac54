/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML configuration file into its root {@link Configuration}.
 */
public class XMLConfigurationReader {

    public Configuration readConfiguration(InputSource source) throws ConfigurationException {
        return readConfiguration(source, null);
    }

    /**
     * Reads a file from the working directory, or else from the class path.
     */
    public Configuration readConfiguration(String location) throws ConfigurationException {
        Path path = Paths.get(location);
        try {
            InputStream stream = Files.exists(path) ? Files.newInputStream(path)
                    : getClass().getClassLoader().getResourceAsStream(location);
            if (stream == null) {
                throw new ConfigurationException("Configuration " + location + " not found");
            }
            try (InputStream in = stream) {
                return readConfiguration(new InputSource(in));
            }
        } catch (IOException e) {
            throw new ConfigurationException("Could not read " + location, e);
        }
    }

    /**
     * @param schema class path resource of the XSD the document must be valid against, or null
     */
    public Configuration readConfiguration(InputSource source, String schema) throws ConfigurationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            if (schema != null) {
                URL schemaUrl = getClass().getClassLoader().getResource(schema);
                if (schemaUrl == null) {
                    throw new ConfigurationException("Schema " + schema + " not found");
                }
                factory.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl));
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            Document document = builder.parse(source);
            return new Configuration(document.getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ConfigurationException("Invalid configuration: " + e.getMessage(), e);
        }
    }
}
