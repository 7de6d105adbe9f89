package com.evnodor.editor.services.io;

import com.evnodor.editor.models.ILEVersion;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * Reads a library in the format XMLExportService writes into a version.
 */
@Service
public class XMLImportService {

    public void importLibraryXML(String filename, InputStream library, ILEVersion version) throws ParserConfigurationException, IOException, SAXException {
        throw new UnsupportedOperationException("XML import: issue 4");
    }
}
