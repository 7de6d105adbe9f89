/*
 * Spring component that routes library import and export to a format-specific service: XML or XLSX
 * in each direction, four services in all. Each method forwards its arguments unchanged and adds
 * no state or logic, so what happens on bad input is up to the chosen service. Imports read a
 * named stream into a given version, and exports write one library of a version under a version
 * path.
 */
package com.evnodor.editor.facades;

import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.services.io.XLSXExportService;
import com.evnodor.editor.services.io.XLSXImportService;
import com.evnodor.editor.services.io.XMLExportService;
import com.evnodor.editor.services.io.XMLImportService;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
@AllArgsConstructor
public class IOFacade {

    /**
     * All four services are final and arrive through the constructor that Lombok generates, so
     * every one must be available when Spring builds this bean.
     */
    private final XMLImportService xmlImportService;
    private final XLSXImportService xlsxImportService;
    private final XMLExportService xmlExportService;
    private final XLSXExportService xlsxExportService;

    /**
     * The XML import declares the JAXP and SAX checked exceptions, so callers must handle parser
     * setup, I/O and malformed-document failures, while the XLSX import declares none.
     */
    public void importLibraryXML(String filename, InputStream library, ILEVersion versionElement) throws ParserConfigurationException, IOException, SAXException {
        xmlImportService.importLibraryXML(filename,library,versionElement);
    }

    public void importLibraryXLSX(String filename, InputStream library, ILEVersion versionElement) {
        xlsxImportService.importLibraryXLSX(filename,library,versionElement);
    }

    public void exportLibraryXML(IRLibrary lib, ILEVersion version, String versionPath) throws XMLStreamException, IOException {
        xmlExportService.exportLibraryXML(lib,version, versionPath);
    }

    public void exportLibraryXLSX(IRLibrary lib, ILEVersion version, String versionPath) {
        xlsxExportService.exportLibraryXLSX(lib,version, versionPath);
    }
}
