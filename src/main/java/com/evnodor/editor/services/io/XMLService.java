package com.evnodor.editor.services.io;

/**
 * Checks exported library files against the schema shipped as a resource.
 */
public class XMLService {

    public static boolean validateXMLSchema(String path) {
        throw new UnsupportedOperationException("XML schema validation: issue 4");
    }
}
