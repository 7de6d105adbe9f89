/*
 * Turns an uploaded workbook into a library and the version-level elements it depends on, then
 * merges them into a version. importLibraryXLSX reads each sheet through rows, which drops the
 * header row, and through elements, which keys one built object per row by a uuid column. Builders
 * such as component, threat and control turn a row into a model, using text for plain cells, list
 * for separated values and links for key:value maps. The Rules sheet is walked row by row because
 * one rule spans several rows. Sheets are found by fixed names and cells by fixed column
 * positions, partly held in ExcelConstants, so both must match the workbook's layout.
 */
package com.evnodor.editor.services.io;

import com.evnodor.editor.configuration.ExcelConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskRating;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRTest;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dhatim.fastexcel.reader.CellType;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.springframework.stereotype.Service;

/**
 * Reads a library in the workbook format XLSXExportService writes into a version.
 */
@Service
public class XLSXImportService {

    private static final Logger logger = LogManager.getLogger(XLSXImportService.class);

    /**
     * Everything is read before anything goes into the version, so a workbook that fails half way
     * (a missing sheet, an unreadable file) leaves the version as it was. The library replaces one
     * of the same ref; version-level elements replace those of the same uuid. Relations and tests
     * get new uuids, since the workbook does not carry theirs.
     */
    public void importLibraryXLSX(String filename, InputStream library, ILEVersion version) {
        // Try-with-resources closes the workbook on every path. An IOException leaves as
        // UncheckedIOException, while the IllegalArgumentException for a missing sheet passes
        // through unchanged.
        try (ReadableWorkbook wb = new ReadableWorkbook(library)) {
            // Each property sits in column 1 of its own row, and properties.get(0) is the first
            // row below the header. The constructor takes the rows in the order 1, 0, 2, 3, then
            // the filename, then 4, so a sheet with fewer than five such rows throws
            // IndexOutOfBoundsException.
            List<Row> properties = rows(wb, "Library properties");
            IRLibrary lib = new IRLibrary(text(properties.get(1), 1), text(properties.get(0), 1), text(properties.get(2), 1),
                    text(properties.get(3), 1), filename, text(properties.get(4), 1));
            lib.setRiskPatterns(elements(wb, "Risk Patterns", 3, r -> new IRRiskPattern(text(r, 0), text(r, 1), text(r, 2), text(r, 3))));
            // Component definitions are keyed by the component uuid column, and the same sheet is
            // read again below for categories.
            lib.setComponentDefinitions(elements(wb, "Components", ExcelConstants.COMPONENTS_COMPONENT_UUID, this::component));
            // Relations are keyed by the uuid each new relation object reports, so a map key
            // always matches its relation's own uuid.
            for (Row r : rows(wb, "Relations")) {
                IRRelation rel = new IRRelation(text(r, 0), text(r, 1), text(r, 2), text(r, 3), text(r, 4), text(r, 5));
                lib.getRelations().put(rel.getUuid(), rel);
            }
            // A rule's name, module and GUI cells are merged over its block, so only its first row
            // holds them; its conditions and actions fill the rows below side by side.
            IRRule rule = null;
            for (Row r : rows(wb, "Rules")) {
                if (filled(r, ExcelConstants.RULES_NAME, ExcelConstants.RULES_GUI)) {
                    rule = new IRRule(text(r, ExcelConstants.RULES_NAME), text(r, ExcelConstants.RULES_MODULE), text(r, ExcelConstants.RULES_GUI));
                    lib.getRules().add(rule);
                }
                // Conditions and actions are tested independently, so a row may add one, both or
                // neither, and a blank separator row adds nothing.
                if (filled(r, ExcelConstants.RULES_CONDITION_NAME, ExcelConstants.RULES_CONDITION_FIELD)) {
                    rule.getConditions().add(new IRRuleCondition(text(r, ExcelConstants.RULES_CONDITION_NAME),
                            text(r, ExcelConstants.RULES_CONDITION_FIELD), text(r, ExcelConstants.RULES_CONDITION_VALUE)));
                }
                if (filled(r, ExcelConstants.RULES_ACTION_NAME, ExcelConstants.RULES_ACTION_PROJECT)) {
                    rule.getActions().add(new IRRuleAction(text(r, ExcelConstants.RULES_ACTION_NAME),
                            text(r, ExcelConstants.RULES_ACTION_VALUE), text(r, ExcelConstants.RULES_ACTION_PROJECT)));
                }
            }
            // Use cases keep their uuid in column 3 and pass it to the constructor first. The
            // sheets below follow the same pattern with their own uuid column: 10 for threats, 6
            // for weaknesses, 14 for controls, and 2 for references and standards.
            TreeMap<String, IRUseCase> usecases = elements(wb, "Use Cases", 3, r -> new IRUseCase(text(r, 3), text(r, 0), text(r, 1), text(r, 2)));
            TreeMap<String, IRThreat> threats = elements(wb, "Threats", 10, this::threat);
            // A weakness's test takes its steps from column 4 and its references from column 5, as
            // control does with columns 6 and 7.
            TreeMap<String, IRWeakness> weaknesses = elements(wb, "Weaknesses", 6,
                    r -> new IRWeakness(text(r, 6), text(r, 0), text(r, 1), text(r, 2), text(r, 3), test(text(r, 4), text(r, 5))));
            TreeMap<String, IRControl> controls = elements(wb, "Controls", 14, this::control);
            TreeMap<String, IRReference> references = elements(wb, "References", 2, r -> new IRReference(text(r, 2), text(r, 0), text(r, 1)));
            // Every component row repeats its category, so several rows give the same category
            // uuid and the last one read is kept.
            TreeMap<String, IRCategoryComponent> categories = elements(wb, "Components", ExcelConstants.COMPONENTS_CATEGORY_UUID,
                    r -> new IRCategoryComponent(text(r, ExcelConstants.COMPONENTS_CATEGORY_UUID), text(r, ExcelConstants.COMPONENTS_CATEGORY_REF),
                            text(r, ExcelConstants.COMPONENTS_CATEGORY_NAME)));
            TreeMap<String, IRStandard> standards = elements(wb, "Standards", 2, r -> new IRStandard(text(r, 2), text(r, 0), text(r, 1)));
            TreeMap<String, IRSupportedStandard> supportedStandards = elements(wb, "Supported standards", ExcelConstants.SUPPORTED_STANDARD_UUID,
                    r -> new IRSupportedStandard(text(r, ExcelConstants.SUPPORTED_STANDARD_UUID), text(r, ExcelConstants.SUPPORTED_STANDARD_REF),
                            text(r, ExcelConstants.SUPPORTED_STANDARD_NAME)));

            // Nothing is written to the version until every sheet above has been read. putAll
            // replaces entries with matching uuids and keeps the rest, so elements the workbook
            // does not list stay in the version.
            version.getUsecases().putAll(usecases);
            version.getThreats().putAll(threats);
            version.getWeaknesses().putAll(weaknesses);
            version.getControls().putAll(controls);
            version.getReferences().putAll(references);
            version.getCategories().putAll(categories);
            version.getStandards().putAll(standards);
            version.getSupportedStandards().putAll(supportedStandards);
            // The library goes in last, keyed by ref, after the elements its relations point to
            // are already in place.
            version.getLibraries().put(lib.getRef(), lib);
            logger.info("Import process finished: {}", filename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private IRComponentDefinition component(Row r) {
        IRComponentDefinition component = new IRComponentDefinition(text(r, ExcelConstants.COMPONENTS_COMPONENT_UUID),
                text(r, ExcelConstants.COMPONENTS_COMPONENT_REF), text(r, ExcelConstants.COMPONENTS_COMPONENT_NAME),
                text(r, ExcelConstants.COMPONENTS_COMPONENT_DESC), text(r, ExcelConstants.COMPONENTS_CATEGORY_REF),
                text(r, ExcelConstants.COMPONENTS_VISIBLE));
        // Risk pattern refs are split on CSV_SEPARATOR, not on the SEPARATOR used by the other
        // list cells, so the two constants are not interchangeable here.
        component.setRiskPatternRefs(list(text(r, ExcelConstants.COMPONENTS_RISK_PATTERNS), ExcelConstants.CSV_SEPARATOR));
        return component;
    }

    private IRThreat threat(Row r) {
        // The uuid is in the last column, 10. Columns 3 to 6 form the risk rating, column 7 holds
        // the references map, and columns 8 and 9 hold the mitre and stride lists.
        IRThreat threat = new IRThreat(text(r, 10), text(r, 0), text(r, 1), text(r, 2));
        threat.setRiskRating(new IRRiskRating(text(r, 3), text(r, 4), text(r, 5), text(r, 6)));
        threat.setReferences(links(text(r, 7)));
        threat.setMitre(list(text(r, 8), ExcelConstants.SEPARATOR));
        threat.setStride(list(text(r, 9), ExcelConstants.SEPARATOR));
        return threat;
    }

    private IRControl control(Row r) {
        // Column 14 holds the uuid. Columns 5 and 8 are key:value maps read by links, columns 6
        // and 7 make the test, and columns 9 to 13 are plain lists split on SEPARATOR.
        IRControl control = new IRControl(text(r, 14), text(r, 0), text(r, 1), text(r, 2));
        control.setState(text(r, 3));
        control.setCost(text(r, 4));
        control.setReferences(links(text(r, 5)));
        control.setTest(test(text(r, 6), text(r, 7)));
        control.setStandards(links(text(r, 8)));
        control.setImplementations(list(text(r, 9), ExcelConstants.SEPARATOR));
        control.setBaseStandard(list(text(r, 10), ExcelConstants.SEPARATOR));
        control.setBaseStandardSection(list(text(r, 11), ExcelConstants.SEPARATOR));
        control.setScope(list(text(r, 12), ExcelConstants.SEPARATOR));
        control.setMitre(list(text(r, 13), ExcelConstants.SEPARATOR));
        return control;
    }

    /**
     * Builds the tests of both controls and weaknesses, and an empty references cell gives an
     * empty map.
     */
    private IRTest test(String steps, String references) {
        IRTest test = new IRTest();
        test.setSteps(steps);
        test.setReferences(links(references));
        return test;
    }

    /**
     * The rows of a sheet below its header row. A workbook without the sheet is no export.
     */
    private List<Row> rows(ReadableWorkbook wb, String sheet) throws IOException {
        // Rows are numbered from 1, so the filter skips only row 1, the header. Each call reads
        // the whole sheet afresh, which is why the Components sheet can be read twice.
        return wb.findSheet(sheet).orElseThrow(() -> new IllegalArgumentException("Not a library workbook: no sheet " + sheet))
                .read().stream().filter(r -> r.getRowNum() > 1).collect(Collectors.toList());
    }

    /**
     * The elements of a sheet, one per row, keyed by the uuid in the given column.
     */
    private <T> TreeMap<String, T> elements(ReadableWorkbook wb, String sheet, int uuidColumn, Function<Row, T> element) throws IOException {
        TreeMap<String, T> elements = new TreeMap<>();
        for (Row r : rows(wb, sheet)) {
            // A later row with the same uuid replaces an earlier one, and the TreeMap orders
            // entries by uuid, not by row.
            elements.put(text(r, uuidColumn), element.apply(r));
        }
        return elements;
    }

    /**
     * A cell the export left without a value (null) reads as "".
     */
    private String text(Row r, int column) {
        return r.getCellText(column);
    }

    /**
     * Whether any cell of the columns from..to holds a value; the empty cells of a merged block and
     * the blank row after a block hold none, while an empty string is a value.
     */
    private boolean filled(Row r, int from, int to) {
        for (int i = from; i <= to; i++) {
            // getOptionalCell is empty for a column past the row's last cell, and a present cell
            // of type EMPTY also counts as unfilled.
            if (r.getOptionalCell(i).filter(c -> c.getType() != CellType.EMPTY).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private List<String> list(String cell, String separator) {
        // Pattern.quote makes the separator match literally even if it holds regex characters, and
        // limit -1 keeps trailing empties. If the separator were ";", the cell "a;;b;" would give
        // four items, a, "", b and "", while "" gives an empty list rather than one empty item.
        // The result is a mutable ArrayList.
        return cell.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(cell.split(Pattern.quote(separator), -1)));
    }

    /**
     * Reads "key:value" entries joined with the separator; the value (a uuid) follows the last ':'.
     */
    private TreeMap<String, String> links(String cell) {
        TreeMap<String, String> links = new TreeMap<>();
        for (String entry : list(cell, ExcelConstants.SEPARATOR)) {
            // Splitting at the last colon lets keys contain colons, so "x:y:u1" gives key "x:y"
            // and value "u1". An entry with no colon gives index -1, and substring throws
            // StringIndexOutOfBoundsException. A repeated key keeps its last value.
            int colon = entry.lastIndexOf(':');
            links.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
        return links;
    }
}
