package com.evnodor.editor.services.io;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Checks exported library files against the schema shipped as a resource.
 */
public class XMLService {

    private static final Logger logger = LogManager.getLogger(XMLService.class);

    /**
     * True when the file matches library.xsd; a file that breaks it, or cannot be read, logs why
     * and answers false.
     */
    public static boolean validateXMLSchema(String path) {
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            factory.newSchema(XMLService.class.getResource("/library.xsd")).newValidator().validate(new StreamSource(new File(path)));
            return true;
        } catch (SAXException | IOException e) {
            logger.error("{} does not match the library schema: {}", path, e.getMessage());
            return false;
        }
    }
}
