/*
 * Writes one library, with the element data of its version, to an .xlsx workbook using fastexcel.
 * exportLibraryXLSX opens the output file and creates twelve worksheets in a fixed tab order. It
 * then fills each worksheet on its own CompletableFuture task, waits for every task, and only then
 * finishes the workbook. Each sheet builder writes a coloured header in row 0 and one row per
 * element, alternating two fill shades, and most end by calling adjustHeightAndWidth. Use cases,
 * threats, weaknesses and controls are taken from the version but only for the UUIDs that the
 * library's relations name. References, standards, supported standards and categories come from
 * the version as a whole.
 */
package com.evnodor.editor.services.io;

import com.evnodor.editor.configuration.ExcelConstants;
import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only field is a static logger, so the twelve sheet tasks share no instance
 * state beyond the library and version objects they read.
 */
@Service
@NoArgsConstructor
public class XLSXExportService {

    private static final Logger logger = LogManager.getLogger(XLSXExportService.class);

    /**
     * Precondition: lib.getFilename() must be non-null, and the versionPath directory must already
     * exist, because Files.newOutputStream creates or truncates the file but not its parent
     * directories. Every failure, including one inside a sheet task, ends in the catch block
     * below.
     */
    public void exportLibraryXLSX(IRLibrary lib, ILEVersion version, String versionPath) {

        // The output file goes into versionPath, named after the library file with "xml" replaced
        // by "xlsx", or with ".xlsx" added where the name holds neither ".xml" nor ".xlsx" (a library
        // imported from a workbook keeps its name), as the XML export does.
        String fileName = lib.getFilename();
        // String.replace swaps every occurrence of "xml", not just the extension, so
        // "xmlrules.xml" becomes "xlsxrules.xlsx". A name such as "lib" becomes "lib.xlsx".
        String xlsxFilePath = versionPath + "/" + (fileName.contains(".xml") || fileName.contains(".xlsx") ? fileName.replace("xml", "xlsx") : fileName + ".xlsx");

        // The stream is a try-with-resources resource, so it is closed before the catch block
        // runs. That lets the catch block delete the partly written file.
        try (OutputStream fileOut = Files.newOutputStream(Paths.get(xlsxFilePath))) {

            // The second and third constructor arguments are the application name and version that
            // fastexcel writes into the workbook's document properties, not the file name on disk.
            Workbook wb = new Workbook(fileOut, lib.getFilename().replace("xml","xlsx"), "1.0");

            //tabs in XLSX
            Worksheet riskPatterns = wb.newWorksheet("Risk Patterns");
            Worksheet usecases = wb.newWorksheet("Use Cases");
            Worksheet threats = wb.newWorksheet("Threats");
            Worksheet weaknesses = wb.newWorksheet("Weaknesses");
            Worksheet controls = wb.newWorksheet("Controls");
            Worksheet references = wb.newWorksheet("References");
            Worksheet relations = wb.newWorksheet("Relations");
            Worksheet rules = wb.newWorksheet("Rules");
            Worksheet properties = wb.newWorksheet("Library properties");
            Worksheet components = wb.newWorksheet("Components");
            Worksheet standards = wb.newWorksheet("Standards");
            Worksheet supportedStandards = wb.newWorksheet("Supported standards");

            // runAsync without an executor runs on the common ForkJoinPool. Each task writes to
            // exactly one worksheet, while lib and version are read by several tasks at once, so
            // they must not be changed while an export runs.
            CompletableFuture<Void> cf1 = CompletableFuture.runAsync(() -> this.createRiskPatternsSheet(riskPatterns, lib));
            CompletableFuture<Void> cf2 = CompletableFuture.runAsync(() -> this.createRulesSheet(rules, lib));
            CompletableFuture<Void> cf3 = CompletableFuture.runAsync(() -> this.createLibraryPropertiesSheet(properties, lib));
            CompletableFuture<Void> cf4 = CompletableFuture.runAsync(() -> this.createRelationsSheet(relations, lib));
            CompletableFuture<Void> cf5 = CompletableFuture.runAsync(() -> this.createReferencesSheet(references, lib, version));
            CompletableFuture<Void> cf6 = CompletableFuture.runAsync(() -> this.createUsecasesSheet(usecases, lib, version));
            CompletableFuture<Void> cf7 = CompletableFuture.runAsync(() -> this.createThreatsSheet(threats, lib, version));
            CompletableFuture<Void> cf8 = CompletableFuture.runAsync(() -> this.createWeaknessesSheet(weaknesses, lib, version));
            CompletableFuture<Void> cf9 = CompletableFuture.runAsync(() -> this.createControlsSheet(controls, lib, version));
            CompletableFuture<Void> cf10 = CompletableFuture.runAsync(() -> this.createComponentsSheet(components, lib, version));
            CompletableFuture<Void> cf11 = CompletableFuture.runAsync(() -> this.createStandardsSheet(standards, lib, version));
            CompletableFuture<Void> cf12 = CompletableFuture.runAsync(() -> this.createSupportedStandardsSheet(supportedStandards, lib, version));

            // allOf completes only when all twelve tasks have completed. If any task threw, get()
            // throws an ExecutionException, which the catch below turns into an ILEException.
            CompletableFuture.allOf(cf1, cf2, cf3, cf4, cf5, cf6, cf7, cf8, cf9, cf10, cf11, cf12).get();

            // finish() writes out the workbook's remaining content, so it must come only after
            // every sheet task has completed. Called earlier, it would save sheets that are still
            // being filled.
            wb.finish();

            logger.info("Export process finished: {}", xlsxFilePath);

        } catch (final Exception e) {
            e.printStackTrace();
            logger.error("Exception while saving {} to XLSX", lib.getRef());
            // The result of delete() is ignored. If the file was never created, for example
            // because newOutputStream failed, the call simply returns false.
            Paths.get(xlsxFilePath).toFile().delete();
            // The exception message carries only the library ref; the details of the original
            // exception appear only in the stack trace printed above.
            throw new ILEException("Exception while saving " + lib.getRef() + " to XLSX");
        }
    }

    /**
     * Header colours group the columns: blue for the rule's own fields, orange for conditions,
     * purple for actions. These match the light and dark shade pairs that createRulesSheet uses
     * for each group's data cells. Column positions come from ExcelConstants.
     */
    private void setRulesExcelHeaders(Worksheet rules) {
        setValueAndColor(rules, 0, ExcelConstants.RULES_NAME, "Rule Name", "2a6099", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_MODULE, "Module", "2a6099", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_GUI, "Generated by GUI", "2a6099", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_CONDITION_NAME, "Condition Name", "ff9900", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_CONDITION_VALUE, "Condition Value", "ff9900", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_CONDITION_FIELD, "Condition Field", "ff9900", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_ACTION_NAME, "Action Name", "800080", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_ACTION_VALUE, "Action Value", "800080", true);
        setValueAndColor(rules, 0, ExcelConstants.RULES_ACTION_PROJECT, "Action Project", "800080", true);
    }

    /**
     * Lists every reference in the version, not only those tied to this library, in the iteration
     * order of the version's reference map. It sizes itself directly instead of through
     * adjustHeightAndWidth.
     */
    private void createReferencesSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Name", "2A6099", true);
        setValueAndColor(sheet, workingRow, 1, "URL", "2A6099", true);
        setValueAndColor(sheet, workingRow, 2, "UUID", "2A6099", true);
        // Starting at true makes the first data row the lighter shade "DEE6EF". Each row flips the
        // flag, so rows 1, 3, 5 are light and rows 2, 4 are dark.
        boolean alternatingColor = true;
        workingRow++;
        for (IRReference reference : version.getReferences().values()) {
            String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
            setValueAndColor(sheet, workingRow, 0, reference.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, reference.getUrl(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, reference.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        sheet.width(0, 100);
        sheet.width(1, 100);
        // Starts at 1, so only data rows get height 15 and the header row keeps the default
        // height.
        for (int i = 1; i < workingRow; i++) {
            sheet.rowHeight(i, 15);
        }
    }

    /**
     * Risk patterns are read from the library itself, one row each, in the order of its risk
     * pattern map.
     */
    private void createRiskPatternsSheet(Worksheet sheet, IRLibrary lib) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Ref", "2A6099", true);
        setValueAndColor(sheet, workingRow, 1, "Name", "2A6099", true);
        setValueAndColor(sheet, workingRow, 2, "Desc", "2A6099", true);
        setValueAndColor(sheet, workingRow, 3, "UUID", "2A6099", true);
        boolean alternatingColor = true;
        workingRow++;
        for (IRRiskPattern riskPattern : lib.getRiskPatterns().values()) {
            String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
            setValueAndColor(sheet, workingRow, 0, riskPattern.getRef(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, riskPattern.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, riskPattern.getDesc(), rpColor, false);
            setValueAndColor(sheet, workingRow, 3, riskPattern.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        // Column count comes from ExcelConstants.RISK_PATTERNS_LAST_HEADER, where the other
        // element sheets use a fixed 34.
        adjustHeightAndWidth(sheet, workingRow, ExcelConstants.RISK_PATTERNS_LAST_HEADER);
    }

    /**
     * Rows hold the use cases whose UUIDs appear in the library's relations, looked up in the
     * version. Rows follow the iteration order of the returned set.
     */
    private void createUsecasesSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Ref", "800080", true);
        setValueAndColor(sheet, workingRow, 1, "Name", "800080", true);
        setValueAndColor(sheet, workingRow, 2, "Desc", "800080", true);
        setValueAndColor(sheet, workingRow, 3, "UUID", "800080", true);
        boolean alternatingColor = true;
        workingRow++;
        Set<String> usecases = getListFromRelations(lib, "usecases");
        for (String uuid : usecases) {
            // A UUID with no entry in the version gives null here, and the next getter throws.
            // That fails this task and so the whole export, and the partial file is deleted.
            IRUseCase usecase = version.getUsecases().get(uuid);
            String rpColor = alternatingColor ? "e0c2cd" : "bf819e";
            setValueAndColor(sheet, workingRow, 0, usecase.getRef(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, usecase.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, usecase.getDesc(), rpColor, false);
            setValueAndColor(sheet, workingRow, 3, usecase.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        // Sets width 30 on columns 0 to 33 and height 15 on rows 0 to workingRow-1. That covers
        // the header and every data row, though only four columns hold data.
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * Threats are picked by the UUIDs in the library's relations and looked up in the version.
     * Multi-valued fields are flattened into single cells using "##IRIUS##" as the separator.
     */
    private void createThreatsSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Ref", "ff0000", true);
        setValueAndColor(sheet, workingRow, 1, "Name", "ff0000", true);
        setValueAndColor(sheet, workingRow, 2, "Desc", "ff0000", true);
        setValueAndColor(sheet, workingRow, 3, "Confidentiality", "ff0000", true);
        setValueAndColor(sheet, workingRow, 4, "Integrity", "ff0000", true);
        setValueAndColor(sheet, workingRow, 5, "Availability", "ff0000", true);
        setValueAndColor(sheet, workingRow, 6, "Ease Of Exploitation", "ff0000", true);
        setValueAndColor(sheet, workingRow, 7, "References", "ff0000", true);
        setValueAndColor(sheet, workingRow, 8, "Mitre", "ff0000", true);
        setValueAndColor(sheet, workingRow, 9, "STRIDE", "ff0000", true);
        setValueAndColor(sheet, workingRow, 10, "UUID", "ff0000", true);
        boolean alternatingColor = true;
        workingRow++;
        Set<String> threats = getListFromRelations(lib, "threats");
        for (String uuid : threats) {
            IRThreat threat = version.getThreats().get(uuid);
            // Each reference map entry becomes "key:value". For example, entries A→1 and B→2 give
            // "A:1##IRIUS##B:2", in the map's iteration order; an empty map gives an empty cell.
            List<String> threatReferences = threat.getReferences().entrySet().stream().map(x->x.getKey()+":"+x.getValue()).collect(Collectors.toList());
            String refs = String.join("##IRIUS##", threatReferences);
            String rpColor = alternatingColor ? "ffd7d7" : "ffa6a6";
            setValueAndColor(sheet, workingRow, 0, threat.getRef(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, threat.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, threat.getDesc(), rpColor, false);
            // getRiskRating() must be non-null for every exported threat. Its four ratings go to
            // columns 3 to 6 as strings.
            setValueAndColor(sheet, workingRow, 3, threat.getRiskRating().getConfidentiality(), rpColor, false);
            setValueAndColor(sheet, workingRow, 4, threat.getRiskRating().getIntegrity(), rpColor, false);
            setValueAndColor(sheet, workingRow, 5, threat.getRiskRating().getAvailability(), rpColor, false);
            setValueAndColor(sheet, workingRow, 6, threat.getRiskRating().getEaseOfExploitation(), rpColor, false);
            setValueAndColor(sheet, workingRow, 7, refs, rpColor, false);
            // A null MITRE or STRIDE list becomes an empty string, so the cell is always written
            // and styled.
            setValueAndColor(sheet, workingRow, 8, threat.getMitre()!=null? String.join("##IRIUS##", threat.getMitre()) : "", rpColor, false);
            setValueAndColor(sheet, workingRow, 9, threat.getStride()!=null? String.join("##IRIUS##", threat.getStride()) : "", rpColor, false);
            setValueAndColor(sheet, workingRow, 10, threat.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * getTest() must be non-null for every exported weakness, since both the test steps and the
     * test references are read from it.
     */
    private void createWeaknessesSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Ref", "38761d", true);
        setValueAndColor(sheet, workingRow, 1, "Name", "38761d", true);
        setValueAndColor(sheet, workingRow, 2, "Desc", "38761d", true);
        setValueAndColor(sheet, workingRow, 3, "Impact", "38761d", true);
        setValueAndColor(sheet, workingRow, 4, "Test Steps", "38761d", true);
        setValueAndColor(sheet, workingRow, 5, "Test References", "38761d", true);
        setValueAndColor(sheet, workingRow, 6, "UUID", "38761d", true);
        boolean alternatingColor = true;
        workingRow++;
        Set<String> weaknesses = getListFromRelations(lib, "weaknesses");
        for (String uuid : weaknesses) {
            IRWeakness weakness = version.getWeaknesses().get(uuid);
            // Test references are flattened the same way as threat references: "key:value" pairs
            // joined with "##IRIUS##".
            List<String> weaknessReferences = weakness.getTest().getReferences().entrySet().stream().map(x->x.getKey()+":"+x.getValue()).collect(Collectors.toList());
            String tRefs = String.join("##IRIUS##", weaknessReferences);
            String rpColor = alternatingColor ? "dde8cb" : "afd095";
            setValueAndColor(sheet, workingRow, 0, weakness.getRef(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, weakness.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, weakness.getDesc(), rpColor, false);
            setValueAndColor(sheet, workingRow, 3, weakness.getImpact(), rpColor, false);
            setValueAndColor(sheet, workingRow, 4, weakness.getTest().getSteps(), rpColor, false);
            setValueAndColor(sheet, workingRow, 5, tRefs, rpColor, false);
            setValueAndColor(sheet, workingRow, 6, weakness.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * Controls are picked by the UUIDs in the library's relations and looked up in the version,
     * producing fifteen columns per row. getTest(), getReferences(), getStandards() and
     * getImplementations() must be non-null, while the four list fields below tolerate null.
     */
    private void createControlsSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        int workingRow = 0;
        setValueAndColor(sheet, workingRow, 0, "Ref", "ff9900", true);
        setValueAndColor(sheet, workingRow, 1, "Name", "ff9900", true);
        setValueAndColor(sheet, workingRow, 2, "Desc", "ff9900", true);
        setValueAndColor(sheet, workingRow, 3, "State", "ff9900", true);
        setValueAndColor(sheet, workingRow, 4, "Cost", "ff9900", true);
        setValueAndColor(sheet, workingRow, 5, "References", "ff9900", true);
        setValueAndColor(sheet, workingRow, 6, "Test Steps", "ff9900", true);
        setValueAndColor(sheet, workingRow, 7, "Test References", "ff9900", true);
        setValueAndColor(sheet, workingRow, 8, "Standards", "ff9900", true);
        setValueAndColor(sheet, workingRow, 9, "Implementations", "ff9900", true);
        setValueAndColor(sheet, workingRow, 10, "Base Standard", "ff9900", true);
        setValueAndColor(sheet, workingRow, 11, "Base Standard Section", "ff9900", true);
        setValueAndColor(sheet, workingRow, 12, "Scope", "ff9900", true);
        setValueAndColor(sheet, workingRow, 13, "MITRE", "ff9900", true);
        setValueAndColor(sheet, workingRow, 14, "UUID", "ff9900", true);
        boolean alternatingColor = true;
        workingRow++;
        Set<String> controls = getListFromRelations(lib, "controls");
        for (String uuid : controls) {
            IRControl control = version.getControls().get(uuid);
            List<String> controlReferences = control.getReferences().entrySet().stream().map(x->x.getKey()+":"+x.getValue()).collect(Collectors.toList());
            String refs = String.join("##IRIUS##", controlReferences);
            List<String> controlTestReferences = control.getTest().getReferences().entrySet().stream().map(x->x.getKey()+":"+x.getValue()).collect(Collectors.toList());
            String tRefs = String.join("##IRIUS##", controlTestReferences);
            // Standards are a map as well, so each entry is written as "key:value" and the entries
            // are joined with the same separator.
            List<String> standardList = control.getStandards().entrySet().stream().map(x->x.getKey()+":"+x.getValue()).collect(Collectors.toList());
            String sts = String.join("##IRIUS##", standardList);
            // The first flag puts the separator only between items. For ["a","b"] it yields
            // "a##IRIUS##b"; an empty list yields "".
            boolean first = true;
            StringBuilder impl = new StringBuilder();
            for (String imp :control.getImplementations()) {
                if (!first) {
                    impl.append("##IRIUS##");
                } else {
                    first = false;
                }
                impl.append(imp);
            }
            String rpColor = alternatingColor ? "ffdbb6" : "ffb66c";
            setValueAndColor(sheet, workingRow, 0, control.getRef(), rpColor, false);
            setValueAndColor(sheet, workingRow, 1, control.getName(), rpColor, false);
            setValueAndColor(sheet, workingRow, 2, control.getDesc(), rpColor, false);
            setValueAndColor(sheet, workingRow, 3, control.getState(), rpColor, false);
            setValueAndColor(sheet, workingRow, 4, control.getCost(), rpColor, false);
            setValueAndColor(sheet, workingRow, 5, refs, rpColor, false);
            setValueAndColor(sheet, workingRow, 6, control.getTest().getSteps(), rpColor, false);
            setValueAndColor(sheet, workingRow, 7, tRefs, rpColor, false);
            setValueAndColor(sheet, workingRow, 8, sts, rpColor, false);
            setValueAndColor(sheet, workingRow, 9, impl.toString(), rpColor, false);
            // A null list is replaced by an empty ArrayList, so String.join yields "" instead of
            // throwing.
            setValueAndColor(sheet, workingRow, 10, String.join("##IRIUS##", control.getBaseStandard() != null ? control.getBaseStandard() : new ArrayList<>()), rpColor, false);
            setValueAndColor(sheet, workingRow, 11, String.join("##IRIUS##", control.getBaseStandardSection() != null ? control.getBaseStandardSection() : new ArrayList<>()), rpColor, false);
            setValueAndColor(sheet, workingRow, 12, String.join("##IRIUS##", control.getScope() != null ? control.getScope() : new ArrayList<>()), rpColor, false);
            setValueAndColor(sheet, workingRow, 13, String.join("##IRIUS##", control.getMitre() != null ? control.getMitre() : new ArrayList<>()), rpColor, false);
            setValueAndColor(sheet, workingRow, 14, control.getUuid(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * Writes one row per library relation, made of the UUIDs it links plus its mitigation value,
     * in the order of the relation map. No lookup into the version is made.
     */
    private void createRelationsSheet(Worksheet relations, IRLibrary lib) {
        int workingRow = 0;
        setValueAndColor(relations, workingRow, 0, "Risk Pattern", "2A6099", true);
        setValueAndColor(relations, workingRow, 1, "Use Case", "2A6099", true);
        setValueAndColor(relations, workingRow, 2, "Threat", "2A6099", true);
        setValueAndColor(relations, workingRow, 3, "Weakness", "2A6099", true);
        setValueAndColor(relations, workingRow, 4, "Control", "2A6099", true);
        setValueAndColor(relations, workingRow, 5, "Mitigation", "2A6099", true);
        boolean alternatingColor = true;
        workingRow++;
        for (IRRelation rel : lib.getRelations().values()) {
            String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
            setValueAndColor(relations, workingRow, 0, rel.getRiskPatternUuid(), rpColor, false);
            setValueAndColor(relations, workingRow, 1, rel.getUsecaseUuid(), rpColor, false);
            setValueAndColor(relations, workingRow, 2, rel.getThreatUuid(), rpColor, false);
            setValueAndColor(relations, workingRow, 3, rel.getWeaknessUuid(), rpColor, false);
            setValueAndColor(relations, workingRow, 4, rel.getControlUuid(), rpColor, false);
            setValueAndColor(relations, workingRow, 5, rel.getMitigation(), rpColor, false);
            alternatingColor = !alternatingColor;
            workingRow++;
        }
        adjustHeightAndWidth(relations, workingRow, 34);
    }

    /**
     * Each rule takes a block of rows. Its conditions and actions are listed downward side by side
     * from the rule's first row, and the rule's first three columns are merged over the block. The
     * condition and action colour flags are not reset per rule, so their shades keep alternating
     * across the whole sheet.
     */
    private void createRulesSheet(Worksheet rules, IRLibrary lib) {

        setRulesExcelHeaders(rules);
        boolean ruleColor = true;
        boolean conditionColor = true;
        boolean actionColor = true;
        // Data starts at row 1 because setRulesExcelHeaders filled row 0.
        int workingRow = 1;
        for (IRRule r : lib.getRules()) {
            // ruleWorkingRow remembers where this rule's block begins. Conditions, actions and the
            // merge below all start from it.
            int ruleWorkingRow = workingRow;
            String rColor = ruleColor ? "dee6ef" : "b4c7dc";

            setValueAndColor(rules,workingRow, ExcelConstants.RULES_NAME, r.getName(), rColor, false);
            setValueAndColor(rules,workingRow, ExcelConstants.RULES_MODULE, r.getModule(), rColor, false);
            setValueAndColor(rules,workingRow, ExcelConstants.RULES_GUI, r.getGui(), rColor, false);
            //Conditions
            int condWorkingRow = ruleWorkingRow;
            for (IRRuleCondition cond : r.getConditions()) {
                String cColor = conditionColor ? "ffdbb6" : "ffb66c";

                setValueAndColor(rules, condWorkingRow, ExcelConstants.RULES_CONDITION_NAME, cond.getName(), cColor, false);
                setValueAndColor(rules, condWorkingRow, ExcelConstants.RULES_CONDITION_VALUE, cond.getValue(), cColor, false);
                setValueAndColor(rules, condWorkingRow, ExcelConstants.RULES_CONDITION_FIELD, cond.getField(), cColor, false);

                conditionColor = !conditionColor;
                condWorkingRow++;
            }
            //Actions
            int actWorkingRow = ruleWorkingRow;
            for (IRRuleAction act : r.getActions()) {
                String aColor = actionColor ? "e0c2cd" : "bf819e";

                setValueAndColor(rules, actWorkingRow, ExcelConstants.RULES_ACTION_NAME, act.getName(), aColor, false);
                setValueAndColor(rules, actWorkingRow, ExcelConstants.RULES_ACTION_VALUE, act.getValue(), aColor, false);
                setValueAndColor(rules, actWorkingRow, ExcelConstants.RULES_ACTION_PROJECT, act.getProject(), aColor, false);
                actionColor = !actionColor;
                actWorkingRow++;
            }
            if (!r.getActions().isEmpty() || !r.getConditions().isEmpty()) {
                // Worked example: a rule starting at row 1 with 2 conditions and 3 actions leaves
                // condWorkingRow at 3 and actWorkingRow at 4, so workingRow becomes 3 and then 4
                // below. Its name, module and GUI cells are merged over rows 1 to 3, and the next
                // rule starts at row 4. A rule with no conditions and no actions takes exactly one
                // row.
                workingRow = (condWorkingRow > actWorkingRow ? condWorkingRow : actWorkingRow) - 1;
            }
            workingRow++;
            // Merges columns 0, 1 and 2 from the rule's first row to its last. For a rule taking
            // one row, the range is a single cell.
            for (int i = 0; i < 3; i++) {
                mergeCells(rules, ruleWorkingRow, i, workingRow - 1, i);
            }
            ruleColor = !ruleColor;
        }
        // Column count for this sheet comes from ExcelConstants.RULES_LAST_HEADER. workingRow
        // already points past the last rule's block, so every rule row is covered.
        adjustHeightAndWidth(rules, workingRow, ExcelConstants.RULES_LAST_HEADER);
    }

    /**
     * Fixed two-column layout: labels in column 0 and the library's values in column 1 on rows 1
     * to 5. Shades alternate by hand because there is no loop. The row limit 6 covers the header
     * plus those five rows.
     */
    private void createLibraryPropertiesSheet(Worksheet properties, IRLibrary lib) {

        setValueAndColor(properties, 0, 0, "General", "2a6099", true);
        setValueAndColor(properties, 0, 1, "Values", "2a6099", true);
        setValueAndColor(properties, 1, 0, "Library Name", "dee6ef", false);
        setValueAndColor(properties, 2, 0, "Library Ref", "b4c7dc", false);
        setValueAndColor(properties, 3, 0, "Library Desc", "dee6ef", false);
        setValueAndColor(properties, 4, 0, "Revision", "b4c7dc", false);
        setValueAndColor(properties, 5, 0, "Enabled", "dee6ef", false);
        setValueAndColor(properties, 1, 1, lib.getName(), "dee6ef", false);
        setValueAndColor(properties, 2, 1, lib.getRef(), "b4c7dc", false);
        setValueAndColor(properties, 3, 1, lib.getDesc(), "dee6ef", false);
        setValueAndColor(properties, 4, 1, lib.getRevision(), "b4c7dc", false);
        setValueAndColor(properties, 5, 1, lib.getEnabled(), "dee6ef", false);
        adjustHeightAndWidth(properties, 6, 34);

    }

    /**
     * Lists the library's component definitions. Category name and UUID are resolved from the
     * version's categories by the component's category ref.
     */
    private void createComponentsSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_COMPONENT_NAME, "Component Definition Name", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_COMPONENT_REF, "Component Definition Ref", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_COMPONENT_DESC, "Component Definition Desc", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_CATEGORY_NAME, "Category Name", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_CATEGORY_REF, "Category Ref", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_CATEGORY_UUID, "Category UUID", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_RISK_PATTERNS, "Risk Patterns", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_VISIBLE, "Visible", "ff9900", true);
        setValueAndColor(sheet, 0, ExcelConstants.COMPONENTS_COMPONENT_UUID, "Component UUID", "ff9900", true);

        // Index of the version's categories by ref. If two categories share a ref, the later one
        // in iteration order replaces the earlier. A TreeMap with natural ordering rejects a null
        // ref with an exception.
        TreeMap<String, IRCategoryComponent> categoriesByRef = new TreeMap<>();
        for (IRCategoryComponent category : version.getCategories().values()) {
            categoriesByRef.put(category.getRef(), category);
        }

        boolean componentColor = true;
        int workingRow = 1;
        for (IRComponentDefinition component : lib.getComponentDefinitions().values()) {
            String cColor = componentColor ? "ffdbb6" : "ffb66c";
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_COMPONENT_NAME, component.getName(), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_COMPONENT_REF, component.getRef(), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_COMPONENT_DESC, component.getDesc(), cColor, false);
            // A component whose category ref is not in categoriesByRef makes get() return null and
            // throws here. That fails the whole export.
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_CATEGORY_NAME, categoriesByRef.get(component.getCategoryRef()).getName(), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_CATEGORY_REF, component.getCategoryRef(), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_CATEGORY_UUID, categoriesByRef.get(component.getCategoryRef()).getUuid(), cColor, false);
            // Risk pattern refs are joined with ExcelConstants.CSV_SEPARATOR, not the "##IRIUS##"
            // separator used on the other sheets.
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_RISK_PATTERNS, String.join(ExcelConstants.CSV_SEPARATOR, component.getRiskPatternRefs()), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_VISIBLE, component.getVisible(), cColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.COMPONENTS_COMPONENT_UUID, component.getUuid(), cColor, false);
            workingRow++;
            componentColor = !componentColor;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * Lists every standard in the version, whether or not the library uses it, in the order of the
     * version's standard map.
     */
    private void createStandardsSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        setValueAndColor(sheet, 0, 0, "Supported Standard Ref", "800080", true);
        setValueAndColor(sheet, 0, 1, "Standard Ref","800080",  true);
        setValueAndColor(sheet, 0, 2, "Standard UUID","800080",  true);

        boolean standardColor = true;
        int workingRow = 1;
        for (IRStandard standard : version.getStandards().values()) {
            String sColor = standardColor ? "e0c2cd" : "bf819e";
            setValueAndColor(sheet, workingRow, 0, standard.getSupportedStandardRef(), sColor, false);
            setValueAndColor(sheet, workingRow, 1, standard.getStandardRef(), sColor, false);
            setValueAndColor(sheet, workingRow, 2, standard.getUuid(), sColor, false);
            workingRow++;
            standardColor = !standardColor;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * Lists every supported standard in the version. Columns are placed by ExcelConstants
     * positions and rows use the same purple shades as the standards sheet.
     */
    private void createSupportedStandardsSheet(Worksheet sheet, IRLibrary lib, ILEVersion version) {
        setValueAndColor(sheet, 0, ExcelConstants.SUPPORTED_STANDARD_NAME, "Supported Standard Name","800080", true);
        setValueAndColor(sheet, 0, ExcelConstants.SUPPORTED_STANDARD_REF, "Supported Standard Ref", "800080", true);
        setValueAndColor(sheet, 0, ExcelConstants.SUPPORTED_STANDARD_UUID, "Supported Standard UUID", "800080", true);

        boolean standardColor = true;
        int workingRow = 1;
        for (IRSupportedStandard supportedStandard : version.getSupportedStandards().values()) {
            String sColor = standardColor ? "e0c2cd" : "bf819e";
            setValueAndColor(sheet, workingRow, ExcelConstants.SUPPORTED_STANDARD_NAME, supportedStandard.getSupportedStandardName(), sColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.SUPPORTED_STANDARD_REF, supportedStandard.getSupportedStandardRef(), sColor, false);
            setValueAndColor(sheet, workingRow, ExcelConstants.SUPPORTED_STANDARD_UUID, supportedStandard.getUuid(), sColor, false);
            workingRow++;
            standardColor = !standardColor;
        }
        adjustHeightAndWidth(sheet, workingRow, 34);
    }

    /**
     * top/left and bottom/right are inclusive cell corners. After merging, the same rectangle gets
     * a thin white border, matching the borders that setValueAndColor gives single cells.
     */
    private void mergeCells(Worksheet sheet, int top, int left, int bottom, int right) {
        sheet.range(top, left, bottom, right).merge();
        sheet.range(top, left, bottom, right).style().borderStyle("thin").borderColor("FFFFFF").set();
    }

    /**
     * Gives columns 0 to limitCol-1 width 30 and rows 0 to limitRow-1 height 15. Callers pass the
     * next free row, so three data rows give workingRow 4 and rows 0 to 3 are set.
     */
    private void adjustHeightAndWidth(Worksheet sheet, int limitRow, int limitCol) {
        for (int i = 0 ; i < limitCol ; i++) {
            sheet.width(i, 30);
        }

        for (int i = 0 ; i < limitRow ; i++) {
            sheet.rowHeight(i, 15);
        }
    }

    /**
     * Writes one string cell and styles it with a thin white border and the given fill, a hex RGB
     * string such as "2A6099". Headers get bold white centred text; data cells get black,
     * vertically centred, wrapped text.
     */
    private void setValueAndColor(Worksheet sheet, int r, int c, String value, String color, boolean header) {
        sheet.value(r, c, value);
        if (header) {
            sheet.style(r, c).borderStyle("thin")
                    .borderColor("FFFFFF")
                    .fontColor("FFFFFF")
                    .fillColor(color)
                    .horizontalAlignment("center").bold().set();
        } else {
            sheet.style(r, c).borderStyle("thin")
                    .borderColor("FFFFFF")
                    .fontColor("000000")
                    .fillColor(color)
                    .verticalAlignment("center")
                    .wrapText(true)
                    .set();
        }
    }

    /**
     * Passes straight through to the library. The sheet builders call it with "usecases",
     * "threats", "weaknesses" or "controls" to get the UUIDs whose rows they write.
     */
    public Set<String> getListFromRelations(IRLibrary library, String attrib) {
        return library.getListFromRelations(attrib);
    }
}
