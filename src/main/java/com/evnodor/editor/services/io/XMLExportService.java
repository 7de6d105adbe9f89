/*
 * Serializes one library, together with the catalogue objects it points to in an ILEVersion, into
 * an indented XML document, then writes it to disk, sets its file permissions, rewrites its line
 * endings and runs schema validation. exportLibraryXML opens the document and calls the section
 * writers in a fixed order: category and component definitions, supported standards, risk
 * patterns, then rules. Each risk pattern in turn writes its weaknesses, countermeasures and use
 * cases, and setTest nests a test inside each weakness and countermeasure. Every writer shares one
 * XMLStreamWriter that buffers into memory, and each opens and closes its own wrapping element, so
 * the writers must run in sequence while the library element is open. Library-side UUIDs are
 * resolved through the version maps, and most lists are sorted by ref or name so repeated exports
 * give the same order.
 */
package com.evnodor.editor.services.io;

import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRiskPatternItem;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRTest;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRThreatItem;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRUseCaseItem;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.elements.IRWeaknessItem;
import com.evnodor.editor.services.DataService;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Lombok's generated constructor takes the final dataService field, so Spring supplies the
 * DataService when it builds this bean.
 */
@Service
@AllArgsConstructor
public class XMLExportService {

	private static final Logger logger = LogManager.getLogger(XMLExportService.class);

	/**
	 * Used only for getRelationsInTree, which builds the nested map of risk pattern to use case to
	 * threat to weakness to control that both fillControlsAndWeaknesses and setUsecases walk.
	 */
	private final DataService dataService;

    /**
     * Builds the whole document in memory, writes it to ilVersionPath, post-processes the file,
     * and logs the validation result; stream and IO failures propagate to the caller, so an
     * exception during building leaves no new file behind.
     */
    public void exportLibraryXML(IRLibrary irLibrary, ILEVersion ilVer, String ilVersionPath) throws XMLStreamException, IOException {

	    String xmlFilePath = ilVersionPath + "/" + irLibrary.getFilename();
	    // The test runs on the whole path string, so "dir/lib" becomes "dir/lib.xml" and
	    // "dir/lib.xml" is kept as is; a ".xml" anywhere in the path, directory part included,
	    // also suppresses the suffix.
	    xmlFilePath = (xmlFilePath.contains(".xml")) ? xmlFilePath : xmlFilePath + ".xml";

	    File xml = new File(xmlFilePath);
        XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The indenting wrapper adds the newlines and indentation; the bytes stay in outputStream
        // until the write to disk further down, after every section has been closed.
        XMLStreamWriter writer = new IndentingXMLStreamWriter(outputFactory.createXMLStreamWriter(outputStream));
        writer.writeStartDocument("UTF-8", "1.0");

        // The comment's year range is built from the current clock year, so it changes with each
        // export year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        writer.writeComment("Copyright (c) 2012-" + year + " Acme Modeler Co. All rights reserved." +
                "The content of this library is the property of Acme Modeler Co. and may only be used in whole or in part with a valid license for Acme Modeler.");
        // Puts the root element on its own line after the comment.
        writer.writeCharacters("\n");

        writer.writeStartElement("library");
        writer.writeAttribute("ref", irLibrary.getRef());
        writer.writeAttribute("name", irLibrary.getName());
        writer.writeAttribute("enabled", irLibrary.getEnabled());
        writer.writeAttribute("revision", irLibrary.getRevision());
        // The library's tags are always written as an empty attribute, whatever the model holds.
        writer.writeAttribute("tags", "");
        writer.writeStartElement("desc");
        writer.writeCharacters(irLibrary.getDesc());
        writer.writeEndElement();

        // The order of these four calls is the order of the sections under library; swapping them
        // reorders the output that the schema check at the end validates.
        setComponentDefinitionsAndCategories(writer, irLibrary, ilVer);

        setSupportedStandards(writer, irLibrary, ilVer);

        setRiskPatterns(writer, irLibrary, ilVer);

        setRules(writer, irLibrary);

        // Closes library; the writer must be closed before toByteArray so that everything it
        // buffered reaches outputStream.
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.close();
        // Creates the file, or truncates an existing one, with the indented bytes.
        Files.write(xml.toPath(), outputStream.toByteArray());

        // Writes XML file with POSIX permissions 644 on UNIX systems, sets executable file to false for other systems:
        if (xml.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // Owner read/write and read-only for group and others, i.e. mode 644.
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
            Files.setPosixFilePermissions(xml.toPath(), perms);
        } else {
            // On file systems without POSIX attributes, only the executable flag is cleared, and a
            // failure is logged rather than thrown.
            boolean success = xml.setExecutable(false);
            if (!success) {
                logger.error("Couldn't set XML executable to false");
            }
        }

        // Reads the file back and replaces every CRLF or lone CR with LF, e.g. "a\r\nb\rc" becomes
        // "a\nb\nc", so line endings do not depend on the platform.
        byte[] encoded = Files.readAllBytes(Paths.get(xmlFilePath));
        String s = new String(encoded, StandardCharsets.UTF_8);
        String outputXmlString = s.replaceAll("\\r\\n?", "\n");
        // Opening the existing file truncates it in place, so the permissions set above stay on
        // the rewritten file.
        FileOutputStream outputXml = new FileOutputStream(xml);
        outputXml.write(outputXmlString.getBytes(StandardCharsets.UTF_8));
        outputXml.close();

        // The validation result is only logged; an invalid document still stays on disk and the
        // method returns normally.
        logger.info("XSD Validation of {}: {}", irLibrary.getRef(), XMLService.validateXMLSchema(xmlFilePath));

    }

    /**
     * Derives which supported standards the library needs: collects the control UUIDs from the
     * relations of the library's risk patterns, follows each control's standard UUIDs to their
     * standards, and maps each standard to a supported standard by matching supportedStandardRef.
     */
    private void setSupportedStandards(XMLStreamWriter writer, IRLibrary lib, ILEVersion ilver) throws XMLStreamException {
        writer.writeStartElement("supportedStandards");

        Set<String> supportedStandardUuids = new HashSet<>();

        // A TreeSet drops duplicates, so a control shared by several relations is resolved only
        // once.
        TreeSet<String> controlUuids = new TreeSet<>();
        for (IRRiskPattern rp : lib.getRiskPatterns().values()) {
            // Scans every relation of the library once per risk pattern, keeping those whose
            // riskPatternUuid equals this pattern's UUID.
            Set<IRRelation> riskPatternRelations = lib.getRelations().values().stream().filter(x -> x.getRiskPatternUuid().equals(rp.getUuid()))
                    .collect(Collectors.toSet());

            for (IRRelation rel : riskPatternRelations) {
                controlUuids.add(rel.getControlUuid());
            }
        }

        controlUuids.remove("");

        // Controls or standards missing from the version catalogue are skipped silently, so they
        // add no supported standard.
        for (String controlUuid : controlUuids) {
            IRControl control = ilver.getControls().get(controlUuid);
            if (control != null) {
                for (String standardUuid : control.getStandards().values()) {
                    IRStandard standard = ilver.getStandards().get(standardUuid);
                    if (standard != null) {
                        // Matching is by supportedStandardRef, not UUID; the break keeps only the
                        // first catalogue entry with that ref, in the catalogue map's iteration
                        // order.
                        for (IRSupportedStandard supportedStandard : ilver.getSupportedStandards().values()) {
                            if (supportedStandard.getSupportedStandardRef().equals(standard.getSupportedStandardRef())) {
                                supportedStandardUuids.add(supportedStandard.getUuid());
                                break;
                            }
                        }
                    }
                }
            }
        }

        // With no matches the wrapping supportedStandards element is still written, just empty.
        if (!supportedStandardUuids.isEmpty()) {
            // Collected UUIDs are turned back into objects and sorted by ref so the output order
            // does not depend on HashSet order.
            List<IRSupportedStandard> sortedSupportedStandards = supportedStandardUuids.stream()
                    .map(uuid -> ilver.getSupportedStandards().get(uuid))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(IRSupportedStandard::getSupportedStandardRef))
                    .collect(Collectors.toList());

            for (IRSupportedStandard supportedStandard : sortedSupportedStandards) {
                writer.writeStartElement("supportedStandard");
                writer.writeAttribute("uuid", supportedStandard.getUuid());
                writer.writeAttribute("ref", supportedStandard.getSupportedStandardRef());
                writer.writeAttribute("name", supportedStandard.getSupportedStandardName());
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();
    }

    /**
     * Writes categoryComponents, holding only the catalogue categories used by this library's
     * component definitions, and then the componentDefinitions themselves, each sorted by ref.
     */
    private void setComponentDefinitionsAndCategories(XMLStreamWriter writer, IRLibrary lib, ILEVersion ilver) throws XMLStreamException {
        // Holds category refs, used only for membership tests below.
        TreeSet<String> categories = new TreeSet<>();

        for (IRComponentDefinition cd : lib.getComponentDefinitions().values()) {
            categories.add(cd.getCategoryRef());
        }

        writer.writeStartElement("categoryComponents");

        // A categoryRef with no catalogue category yields no categoryComponent, but the definition
        // below still carries that categoryRef attribute.
        List<IRCategoryComponent> sortedCategories = ilver.getCategories().values().stream()
                .filter(category -> categories.contains(category.getRef()))
                .sorted(Comparator.comparing(IRBaseElement::getRef))
                .collect(Collectors.toList());

        for (IRCategoryComponent cat : sortedCategories) {
            writer.writeStartElement("categoryComponent");
            writer.writeAttribute("uuid", cat.getUuid());
            writer.writeAttribute("ref", cat.getRef());
            writer.writeAttribute("name", cat.getName());
            writer.writeEndElement();
        }

        writer.writeEndElement();

        writer.writeStartElement("componentDefinitions");

        List<IRComponentDefinition> sortedComponentDefinitions = lib.getComponentDefinitions().values().stream()
                .sorted(Comparator.comparing(IRBaseElement::getRef))
                .collect(Collectors.toList());

        for (IRComponentDefinition cd : sortedComponentDefinitions) {
            writer.writeStartElement("componentDefinition");
            writer.writeAttribute("uuid", cd.getUuid());
            writer.writeAttribute("ref", cd.getRef());
            writer.writeAttribute("name", cd.getName());
            writer.writeAttribute("desc", cd.getDesc());
            writer.writeAttribute("categoryRef", cd.getCategoryRef());
            writer.writeAttribute("visible", cd.getVisible());

            writer.writeStartElement("riskPatterns");
            // Risk pattern refs are written in the order the definition's list holds them, without
            // sorting or de-duplication.
            for (String rp : cd.getRiskPatternRefs()) {
                writer.writeStartElement("riskPattern");
                writer.writeAttribute("ref", rp);
                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeEndElement();
        }

        writer.writeEndElement();
    }

	/**
	 * Writes each of the library's risk patterns, sorted by ref, with its tags, weaknesses,
	 * countermeasures and use cases in that order.
	 */
	private void setRiskPatterns(XMLStreamWriter writer, IRLibrary lib, ILEVersion ilver) throws XMLStreamException {
		writer.writeStartElement("riskPatterns");

        List<IRRiskPattern> sortedRiskPatterns = lib.getRiskPatterns().values().stream()
                .sorted(Comparator.comparing(IRBaseElement::getRef))
                .collect(Collectors.toList());

        for (IRRiskPattern rp : sortedRiskPatterns) {
            writer.writeStartElement("riskPattern");
            writer.writeAttribute("uuid", rp.getUuid());
            writer.writeAttribute("ref", rp.getRef());
            writer.writeAttribute("name", rp.getName());
            writer.writeAttribute("desc", rp.getDesc());

            // Despite their names, setWeaknesses and setControls compare these strings with
            // getUuid, so they hold UUIDs; the TreeSet drops duplicates gathered across threats.
            TreeSet<String> controlRefs = new TreeSet<>();
            TreeSet<String> weaknessRefs = new TreeSet<>();

            // Tags
            writer.writeEmptyElement("tags");

            //fills control refs and weakness refs of the given Risk Pattern
            fillControlsAndWeaknesses(rp, lib, controlRefs, weaknessRefs);

            // Both sets must be filled before these calls, and each call only writes the catalogue
            // entries whose UUIDs were collected for this pattern.
            setWeaknesses(writer, ilver, weaknessRefs);

            setControls(writer, ilver, controlRefs);

            setUsecases(writer, ilver, rp, lib);

            writer.writeEndElement();
        }
        writer.writeEndElement();
	}

    /**
     * Walks the relation tree below one risk pattern and adds the key of each weakness and each
     * control it reaches, from weaknesses and from a threat's orphaned controls alike, into the
     * caller's sets.
     */
    private void fillControlsAndWeaknesses(IRRiskPattern rp, IRLibrary lib,
                                                  TreeSet<String> controlRefs, TreeSet<String> weaknessRefs) {

        // The tree is rebuilt from the library on every call, once per risk pattern here and again
        // in setUsecases.
        HashMap<String, IRRiskPatternItem> riskPatternTree = dataService.getRelationsInTree(lib);
        IRRiskPatternItem rpItem = riskPatternTree.get(rp.getUuid());

        // A pattern with no entry in the tree leaves both sets empty, which gives empty weaknesses
        // and countermeasures sections.
        if (rpItem != null) {
            for (IRUseCaseItem uc : rpItem.getUsecases().values()) {

                HashMap<String, IRThreatItem> threatMap = uc.getThreats();
                for (Map.Entry<String, IRThreatItem> t : threatMap.entrySet()) {

                    HashMap<String, IRWeaknessItem> weaknessMap = t.getValue().getWeaknesses();
                    for (Map.Entry<String, IRWeaknessItem> w : weaknessMap.entrySet()) {
                        weaknessRefs.add(w.getKey());

                        HashMap<String, IRControlItem> controlMap = w.getValue().getControls();
                        for (Map.Entry<String, IRControlItem> c : controlMap.entrySet()) {
                            controlRefs.add(c.getKey());
                        }
                    }

                    HashMap<String, IRControlItem> orphanedControlMap = t.getValue().getOrphanedControls();
                    for (Map.Entry<String, IRControlItem> c : orphanedControlMap.entrySet()) {
                        controlRefs.add(c.getKey());
                    }
                }
            }
        }
    }

    /**
     * Writes the use cases of one risk pattern from the relation tree, and for each use case its
     * threats with rating, references, weaknesses with their countermeasures, threat-level
     * countermeasures and custom fields.
     */
    private void setUsecases(XMLStreamWriter writer, ILEVersion ilver, IRRiskPattern rp, IRLibrary lib) throws XMLStreamException {

        HashMap<String, IRRiskPatternItem> riskPatternTree = dataService.getRelationsInTree(lib);
        IRRiskPatternItem rpItem = riskPatternTree.get(rp.getUuid());

        writer.writeStartElement("usecases");
        if (rpItem != null) {

            // Each item's ref is used as the key into the catalogue's use cases; items with no
            // catalogue entry drop out, and the rest are sorted by catalogue ref.
            List<IRUseCase> sortedUsecases = rpItem.getUsecases().values().stream()
                    .map(useCaseItem -> ilver.getUsecases().get(useCaseItem.getRef()))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(IRBaseElement::getRef))
                    .collect(Collectors.toList());

            for (IRUseCase usecase : sortedUsecases) {

                // Finds the tree item again by comparing its ref with the use case's UUID, so a
                // use case is written only when its catalogue key equals its UUID; otherwise uc
                // stays null and the use case is skipped.
                IRUseCaseItem uc = rpItem.getUsecases().values().stream()
                        .filter(item -> item.getRef().equals(usecase.getUuid()))
                        .findFirst()
                        .orElse(null);

                if (uc == null) {
                    continue;
                }

                writer.writeStartElement("usecase");
                writer.writeAttribute("uuid", usecase.getUuid());
                writer.writeAttribute("ref", usecase.getRef());
                writer.writeAttribute("name", usecase.getName());
                writer.writeAttribute("desc", usecase.getDesc());
                // The use case's library attribute is always empty.
                writer.writeAttribute("library", "");

                HashMap<String,IRThreatItem> threatMap = uc.getThreats();
                writer.writeStartElement("threats");

                // Threat keys from the tree are looked up in the catalogue; unknown keys are
                // dropped and the rest are sorted by ref.
                List<IRThreat> sortedThreats = threatMap.keySet().stream()
                        .map(threatUuid -> ilver.getThreats().get(threatUuid))
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(IRBaseElement::getRef))
                        .collect(Collectors.toList());

                for(IRThreat th : sortedThreats) {

                    // Matches the tree item back by resolving each item's ref to a catalogue
                    // threat and comparing UUIDs; if several items resolve to the same threat, the
                    // first in HashMap order wins.
                    IRThreatItem threatItem = threatMap.values().stream()
                            .filter(item -> ilver.getThreats().get(item.getRef()) != null &&
                                    ilver.getThreats().get(item.getRef()).getUuid().equals(th.getUuid()))
                            .findFirst()
                            .orElse(null);

                    if (threatItem == null) {
                        continue;
                    }

                    writer.writeStartElement("threat");
                    writer.writeAttribute("uuid", th.getUuid());
                    writer.writeAttribute("ref", th.getRef());
                    writer.writeAttribute("name", th.getName());
                    // state, source and library are fixed values, not taken from the threat.
                    writer.writeAttribute("state", "Expose");
                    writer.writeAttribute("source", "MANUAL");
                    writer.writeAttribute("library", "");

                    writer.writeStartElement("desc");
                    writer.writeCharacters(th.getDesc());
                    writer.writeEndElement();

                    // riskRating is always present; without a rating its four attributes are
                    // written as empty strings so the element keeps the same shape.
                    writer.writeStartElement("riskRating");
                    if (th.getRiskRating() != null) {
                        writer.writeAttribute("confidentiality", th.getRiskRating().getConfidentiality());
                        writer.writeAttribute("integrity", th.getRiskRating().getIntegrity());
                        writer.writeAttribute("availability", th.getRiskRating().getAvailability());
                        writer.writeAttribute("easeOfExploitation", th.getRiskRating().getEaseOfExploitation());
                    } else {
                        writer.writeAttribute("confidentiality", "");
                        writer.writeAttribute("integrity", "");
                        writer.writeAttribute("availability", "");
                        writer.writeAttribute("easeOfExploitation", "");
                    }
                    writer.writeEndElement();

                    writer.writeStartElement("references");
                    // Each reference entry maps a key, written as the uuid attribute, to a
                    // catalogue reference key; unresolved entries are dropped, and the TreeMap by
                    // key followed by a stable sort by name breaks name ties by key, e.g.
                    // b→"Alpha", a→"Beta" gives b before a.
                    TreeMap<String, String> refs = th.getReferences();
                    TreeMap<String, IRReference> sortedRefs = new TreeMap<>();
                    for (Map.Entry<String, String> r : refs.entrySet()) {
                        IRReference reference = ilver.getReferences().get(r.getValue());
                        if (reference != null) {
                            sortedRefs.put(r.getKey(), reference);
                        }
                    }
                    sortedRefs.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue(Comparator.comparing(IRReference::getName)))
                            .forEach(refEntry -> {
                                // The lambda cannot throw the checked XMLStreamException, so a
                                // failing reference is logged and rethrown unchecked, and the
                                // export fails instead of writing a half-open element.
                                try {
                                    writer.writeStartElement("reference");
                                    writer.writeAttribute("uuid", refEntry.getKey());
                                    writer.writeAttribute("name", refEntry.getValue().getName());
                                    writer.writeAttribute("url", refEntry.getValue().getUrl());
                                    writer.writeEndElement();
                                } catch (XMLStreamException e) {
                                    logger.error("Error writing reference to XML", e);
                                    throw new IllegalStateException("Error writing reference to XML", e);
                                }
                            });
                    writer.writeEndElement();

                    // Gathers every control reached through this threat's weaknesses, keyed by
                    // control key with its mitigation; a control under two weaknesses appears
                    // once, holding the mitigation seen last.
                    HashMap<String, String> controlRefsThreat = new HashMap<>();
                    HashMap<String, IRWeaknessItem> weaknessMap = threatItem.getWeaknesses();

                    writer.writeStartElement("weaknesses");
                    // Weaknesses and their controls are written in HashMap iteration order, not
                    // sorted.
                    for (Map.Entry<String, IRWeaknessItem> w : weaknessMap.entrySet()) {

                        writer.writeStartElement("weakness");
                        writer.writeAttribute("ref", ilver.getWeaknesses().get(w.getKey()).getRef());

                        HashMap<String, IRControlItem> controlMap = w.getValue().getControls();

                        writer.writeStartElement("countermeasures");
                        for (Map.Entry<String, IRControlItem> c : controlMap.entrySet()) {
                            writer.writeStartElement("countermeasure");
                            // Records the control for the threat-level countermeasures list
                            // written after the weaknesses.
                            controlRefsThreat.put(c.getKey(), c.getValue().getMitigation());
                            writer.writeAttribute("ref", ilver.getControls().get(c.getValue().getRef()).getRef());
                            writer.writeAttribute("mitigation", c.getValue().getMitigation());
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();

                        writer.writeEndElement();

                    }
                    writer.writeEndElement();

                    // The threat-level list holds the controls gathered above, in HashMap order,
                    // followed by the threat's orphaned controls.
                    writer.writeStartElement("countermeasures");
                    for (Map.Entry<String, String> s : controlRefsThreat.entrySet()) {
                        writer.writeStartElement("countermeasure");
                        writer.writeAttribute("ref", ilver.getControls().get(s.getKey()).getRef());
                        writer.writeAttribute("mitigation", s.getValue());
                        writer.writeEndElement();
                    }

                    HashMap<String, IRControlItem> orphanedControlMap = threatItem.getOrphanedControls();
                    for (Map.Entry<String, IRControlItem> c : orphanedControlMap.entrySet()) {
                        writer.writeStartElement("countermeasure");
                        writer.writeAttribute("ref", ilver.getControls().get(c.getValue().getRef()).getRef());
                        writer.writeAttribute("mitigation", c.getValue().getMitigation());
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();

                    // Custom fields
                    writer.writeStartElement("customFields");
                    writer.writeStartElement("customField");
                    writer.writeAttribute("ref", "SF-T-MITRE");
                    // List values are joined with "|", e.g. ["A","B"] becomes "A|B"; an empty list
                    // gives an empty value.
                    writer.writeAttribute("value", String.join("|", th.getMitre()));
                    writer.writeEndElement();
                    writer.writeStartElement("customField");
                    writer.writeAttribute("ref", "SF-T-STRIDE-LM");
                    writer.writeAttribute("value", String.join("|", th.getStride()));
                    writer.writeEndElement();
                    writer.writeEndElement();

                    writer.writeEndElement();

                }
                writer.writeEndElement();

                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    /**
     * Writes the catalogue entry of each collected control UUID, sorted by ref, with its
     * description, implementations, references, standards, custom fields and test.
     */
    private void setControls(XMLStreamWriter writer, ILEVersion ilver, TreeSet<String> controlRefs) throws XMLStreamException {
        writer.writeStartElement("countermeasures");

        // Each UUID is found by scanning all catalogue controls for a matching getUuid rather than
        // by a map key lookup; UUIDs with no match are dropped.
        List<IRControl> sortedControls = controlRefs.stream()
                .map(ref -> ilver.getControls().values().stream()
                        .filter(control -> control.getUuid().equals(ref))
                        .findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(IRBaseElement::getRef))
                .collect(Collectors.toList());

        for (IRControl ctr : sortedControls) {
            writer.writeStartElement("countermeasure");
            writer.writeAttribute("uuid", ctr.getUuid());
            writer.writeAttribute("ref", ctr.getRef());
            writer.writeAttribute("name", ctr.getName());
            // platform, risk, library and source are fixed values; cost and state come from the
            // control.
            writer.writeAttribute("platform", "");
            writer.writeAttribute("cost", ctr.getCost());
            writer.writeAttribute("risk", "0");
            writer.writeAttribute("state", ctr.getState());
            writer.writeAttribute("library", "");
            writer.writeAttribute("source", "MANUAL");

            // desc
            writer.writeStartElement("desc");
            writer.writeCharacters(ctr.getDesc());
            writer.writeEndElement();

            // implementations
            writer.writeStartElement("implementations");
            for (String imp : ctr.getImplementations()) {
                // Each implementation string has the form platform, then "_::_", then description:
                // "Web_::_Use TLS" gives platform "Web" and desc "Use TLS", a string without the
                // separator gives an empty desc, and the limit of 2 keeps later separators in
                // desc, e.g. "A_::_b_::_c" gives desc "b_::_c".
                String[] implParts = imp.split("_::_", 2);
                String platform = implParts.length > 0 ? implParts[0] : "";
                String desc = implParts.length > 1 ? implParts[1] : "";

                writer.writeStartElement("implementation");
                writer.writeAttribute("platform", platform);
                writer.writeStartElement("desc");
                writer.writeCharacters(desc);
                writer.writeEndElement();
                writer.writeEndElement();
            }
            writer.writeEndElement();

            // references
            writer.writeStartElement("references");
            // Same reference resolution as in threats: key as uuid, value looked up in the
            // catalogue, unresolved entries dropped, sorted by reference name.
            TreeMap<String, String> refs = ctr.getReferences();
            TreeMap<String, IRReference> sortedRefs = new TreeMap<>();
            for (Map.Entry<String, String> r : refs.entrySet()) {
                IRReference reference = ilver.getReferences().get(r.getValue());
                if (reference != null) {
                    sortedRefs.put(r.getKey(), reference);
                }
            }
            sortedRefs.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.comparing(IRReference::getName)))
                    .forEach(refEntry -> {
                        try {
                            writer.writeStartElement("reference");
                            writer.writeAttribute("uuid", refEntry.getKey());
                            writer.writeAttribute("name", refEntry.getValue().getName());
                            writer.writeAttribute("url", refEntry.getValue().getUrl());
                            writer.writeEndElement();
                        } catch (XMLStreamException e) {
                            logger.error("Error writing reference to XML", e);
                            throw new IllegalStateException("Error writing reference to XML", e);
                        }
                    });
            writer.writeEndElement();

            // standards
            writer.writeStartElement("standards");
            // Standard entries map a key, written as uuid, to a catalogue standard key; unresolved
            // ones are dropped, and the rest are sorted by standardRef.
            TreeMap<String, String> standards = ctr.getStandards();
            TreeMap<String, IRStandard> sortedStandards = new TreeMap<>();
            for (Map.Entry<String, String> st : standards.entrySet()) {
                IRStandard standard = ilver.getStandards().get(st.getValue());
                if (standard != null) {
                    sortedStandards.put(st.getKey(), standard);
                }
            }
            sortedStandards.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue(Comparator.comparing(IRStandard::getStandardRef)))
                    .forEach(standardEntry -> {
                        try {
                            writer.writeStartElement("standard");
                            writer.writeAttribute("uuid", standardEntry.getKey());
                            writer.writeAttribute("ref", standardEntry.getValue().getStandardRef());
                            writer.writeAttribute("supportedStandardRef", standardEntry.getValue().getSupportedStandardRef());
                            writer.writeEndElement();
                        } catch (XMLStreamException e) {
                            logger.error("Error writing standard to XML", e);
                            throw new IllegalStateException("Error writing standard to XML", e);
                        }
                    });
            writer.writeEndElement();

            // custom fields
            writer.writeStartElement("customFields");
            writer.writeStartElement("customField");
            writer.writeAttribute("ref", "SF-C-MITRE");
            // A null list is swapped for an empty one so String.join yields an empty value instead
            // of failing; the same guard is used for the three fields below.
            writer.writeAttribute("value", String.join("|", ctr.getMitre() != null ? ctr.getMitre() : new ArrayList<>()));
            writer.writeEndElement();
            writer.writeStartElement("customField");
            writer.writeAttribute("ref", "SF-C-STANDARD-BASELINE");
            writer.writeAttribute("value", String.join("|", ctr.getBaseStandard() != null ? ctr.getBaseStandard() : new ArrayList<>()));
            writer.writeEndElement();
            writer.writeStartElement("customField");
            writer.writeAttribute("ref", "SF-C-STANDARD-SECTION");
            writer.writeAttribute("value", String.join("|", ctr.getBaseStandardSection() != null ? ctr.getBaseStandardSection() : new ArrayList<>()));
            writer.writeEndElement();
            writer.writeStartElement("customField");
            writer.writeAttribute("ref", "SF-C-SCOPE");
            writer.writeAttribute("value", String.join("|", ctr.getScope() != null ? ctr.getScope() : new ArrayList<>()));
            writer.writeEndElement();
            writer.writeEndElement();

            // The test is the last child of each countermeasure, after its custom fields.
            setTest(writer, ilver, ctr.getTest());

            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Writes a test element with fixed expiry, notes, source and customFields parts; shared by
     * setControls and setWeaknesses, so a change here alters every weakness and countermeasure.
     */
    private void setTest(XMLStreamWriter writer, ILEVersion ilver, IRTest test) throws XMLStreamException {
        writer.writeStartElement("test");
        writer.writeAttribute("uuid", test.getUuid());
        writer.writeAttribute("expiryDate", "");
        writer.writeAttribute("expiryPeriod", "0");
        // An empty steps string is written as a self-closing element instead of an open/close pair
        // with no text.
        if("".equals(test.getSteps())) {
            writer.writeEmptyElement("steps");
        } else {
            writer.writeStartElement("steps");
            writer.writeCharacters(test.getSteps());
            writer.writeEndElement();
        }

        writer.writeEmptyElement("notes");

        // The source element always has empty filename and args, enabled set to true, and an empty
        // output child.
        writer.writeStartElement("source");
        writer.writeAttribute("filename", "");
        writer.writeAttribute("args", "");
        writer.writeAttribute("enabled", "true");
        writer.writeEmptyElement("output");
        writer.writeEndElement();

        writer.writeStartElement("references");
        // Test references follow the same rules as control and threat references: unresolved
        // entries dropped, sorted by name, key written as uuid.
        TreeMap<String, String> testRefs = test.getReferences();
        TreeMap<String, IRReference> sortedRefs = new TreeMap<>();
        for (Map.Entry<String, String> r : testRefs.entrySet()) {
            IRReference reference = ilver.getReferences().get(r.getValue());
            if (reference != null) {
                sortedRefs.put(r.getKey(), reference);
            }
        }
        sortedRefs.entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.comparing(IRReference::getName)))
                .forEach(refEntry -> {
                    try {
                        writer.writeStartElement("reference");
                        writer.writeAttribute("uuid", refEntry.getKey());
                        writer.writeAttribute("name", refEntry.getValue().getName());
                        writer.writeAttribute("url", refEntry.getValue().getUrl());
                        writer.writeEndElement();
                    } catch (XMLStreamException e) {
                        logger.error("Error writing reference to XML", e);
                        throw new IllegalStateException("Error writing reference to XML", e);
                    }
                });
        writer.writeEndElement();

        writer.writeEmptyElement("customFields");

        writer.writeEndElement();
    }

    /**
     * Writes the catalogue entry of each collected weakness UUID, sorted by ref, with its
     * description and test.
     */
    private void setWeaknesses(XMLStreamWriter writer, ILEVersion ilver, TreeSet<String> weaknessRefs) throws XMLStreamException {
        writer.writeStartElement("weaknesses");

        // As in setControls, each UUID is matched by scanning all catalogue weaknesses for an
        // equal getUuid, and unmatched UUIDs are dropped.
        List<IRWeakness> sortedWeaknesses = weaknessRefs.stream()
                .map(ref -> ilver.getWeaknesses().values().stream()
                        .filter(weakness -> weakness.getUuid().equals(ref))
                        .findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(IRBaseElement::getRef))
                .collect(Collectors.toList());

        for(IRWeakness weak : sortedWeaknesses) {
            writer.writeStartElement("weakness");
            writer.writeAttribute("uuid", weak.getUuid());
            writer.writeAttribute("ref", weak.getRef());
            writer.writeAttribute("name", weak.getName());
            // state is always written as "0"; impact comes from the weakness.
            writer.writeAttribute("state", "0");
            writer.writeAttribute("impact", weak.getImpact());

            writer.writeStartElement("desc");
            writer.writeCharacters(weak.getDesc());
            writer.writeEndElement();

            setTest(writer, ilver, weak.getTest());

            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * Writes the library's rules sorted by name, each with its conditions and actions in list
     * order.
     */
    private void setRules(XMLStreamWriter writer, IRLibrary lib) throws XMLStreamException {
        writer.writeStartElement("rules");

        // Unlike the other sections, rules are read from the library alone and sorted by name, not
        // by ref.
        List<IRRule> sortedRules = lib.getRules().stream()
                .sorted(Comparator.comparing(IRRule::getName))
                .collect(Collectors.toList());

        for (IRRule r: sortedRules) {
            writer.writeStartElement("rule");
            writer.writeAttribute("name", r.getName());
            writer.writeAttribute("module", r.getModule());
            writer.writeAttribute("generatedByGui", r.getGui());
            // matchesAllConditions is always "true", whatever the rule holds.
            writer.writeAttribute("matchesAllConditions", "true");

            writer.writeStartElement("conditions");
            for (IRRuleCondition cond : r.getConditions()) {
                writer.writeStartElement("condition");
                writer.writeAttribute("name", cond.getName());
                writer.writeAttribute("field", cond.getField());
                writer.writeAttribute("value", cond.getValue());
                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeStartElement("actions");
            for (IRRuleAction act : r.getActions()) {
                writer.writeStartElement("action");
                writer.writeAttribute("project", act.getProject());
                writer.writeAttribute("value", act.getValue());
                writer.writeAttribute("name", act.getName());
                writer.writeEndElement();
            }
            writer.writeEndElement();

            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

}
