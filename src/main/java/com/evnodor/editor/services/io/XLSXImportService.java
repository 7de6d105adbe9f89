package com.evnodor.editor.services.io;

import com.evnodor.editor.models.ILEVersion;

import java.io.InputStream;

import org.springframework.stereotype.Service;

/**
 * Reads a library in the workbook format XLSXExportService writes into a version.
 */
@Service
public class XLSXImportService {

    public void importLibraryXLSX(String filename, InputStream library, ILEVersion version) {
        throw new UnsupportedOperationException("XLSX import: issue 5");
    }
}
