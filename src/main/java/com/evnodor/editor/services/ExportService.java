package com.evnodor.editor.services;

import com.evnodor.editor.exceptions.ILEException;
import com.evnodor.editor.models.IRLibraryEditorVersion;
import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRComponentDefinition;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRControlItem;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRRelation;
import com.evnodor.editor.models.elements.IRRiskPattern;
import com.evnodor.editor.models.elements.IRRule;
import com.evnodor.editor.models.elements.IRRuleAction;
import com.evnodor.editor.models.elements.IRRuleCondition;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRThreatItem;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRUseCaseItem;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.elements.IRWeaknessItem;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <h3>Class ExportService.</h3>
 * <b>ExportService</b> provides <b> methods to export library data into XML or XLSX</b> files.
 *
 */
@Service
public class ExportService {

	private static final Logger logger = LogManager.getLogger(ExportService.class);

	/**
	 * Instantiates a new export service.
	 */
	@Autowired
	public ExportService() {
	}

	/**
	 * Export library xml to destination path.
	 *
	 * @param lib         The library to export
	 * @param version     The version where library data resides
	 * @param versionPath The version path
	 * @throws XMLStreamException If there's an error creating or processing the XML file
	 * @throws IOException        If there's an error creating or writing the file
	 */
	public void exportLibraryXML(IRLibrary lib, IRLibraryEditorVersion version, String versionPath)
			throws XMLStreamException, IOException {
		String xmlFilePath = versionPath + "/" + lib.getFilename();
		// This checks for ".xml" anywhere in the path, not only at the end. "lib" becomes
		// "lib.xml", while "lib.xml" and "a.xml.old" are kept as they are.
		xmlFilePath = xmlFilePath.contains(".xml") ? xmlFilePath : xmlFilePath + ".xml";
		File xml = new File(xmlFilePath);

		XMLOutputFactory outputFactory = XMLOutputFactory.newFactory();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLStreamWriter writer = new IndentingXMLStreamWriter(outputFactory.createXMLStreamWriter(outputStream));

		// XML File creation
		writer.writeStartDocument("UTF-8", "1.0");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		writer.writeComment("Copyright (c) 2012-" + year
				+ " Example Corp. All rights reserved.The content of this library is the property of Example " +
				"Corp and may only be used in whole or in part with a valid license for Example Corp."
		);
		// Puts the root element on its own line after the comment.
		writer.writeCharacters("\n");
		writer.writeStartElement("library");
		writer.writeAttribute("ref", lib.getRef());
		writer.writeAttribute("name", lib.getName());
		writer.writeAttribute("enabled", lib.getEnabled());
		writer.writeAttribute("revision", lib.getRevision());
		writer.writeAttribute("tags", "");
		writer.writeStartElement("desc");
		writer.writeCharacters(lib.getDesc());
		writer.writeEndElement();
		// These calls fix the order of the library's child elements: categories and component
		// definitions, supported standards, risk patterns, then rules.
		setComponentDefinitionsAndCategories(writer, lib, version);
		setSupportedStandards(writer, lib, version);
		setRiskPatterns(writer, lib, version);
		setRules(writer, lib);
		writer.writeEndElement();

		writer.writeEndDocument();
		// The XML is written to memory and reaches the file only once the writer is done with it, so
		// a failure above leaves no open or partial file.
		writer.close();
		Files.write(xml.toPath(), outputStream.toByteArray());
		// Permissions are applied only after the file is fully written and closed. On POSIX file
		// systems the file becomes rw-r--r--; elsewhere only the executable flag is cleared.
		if (xml.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
			// Set the proper permissions depending on the OS
			Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
			Files.setPosixFilePermissions(xml.toPath(), perms);
		} else {
			xml.setExecutable(false);
		}

		// Normalize line endings to LF
		byte[] encoded = Files.readAllBytes(Paths.get(xmlFilePath));
		// The bytes are decoded and re-encoded as UTF-8, the encoding named in the XML
		// declaration.
		String s = new String(encoded, StandardCharsets.UTF_8);
		String outputXmlString = s.replaceAll("\\r\\n?", "\n");
		// Reopening with FileOutputStream truncates the same file in place, so the permissions set
		// above stay on it.
		FileOutputStream outputXml = new FileOutputStream(xml);
		outputXml.write(outputXmlString.getBytes(StandardCharsets.UTF_8));
		outputXml.close();
		// Schema validation runs on the final, LF-normalised file. Its result is only logged, and
		// the method returns normally whatever it reports.
		logger.info("XSD Validation of " + lib.getRef() + ": " + XMLService.validateXMLSchema(xmlFilePath));
	}

	/**
	 * Sets Supported Standards within the library XML
	 *
	 * @param writer  XMLStreamWriter that is being filled
	 * @param lib     The library being saved
	 * @param version The version of the library
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setSupportedStandards(XMLStreamWriter writer, IRLibrary lib, IRLibraryEditorVersion version)
			throws XMLStreamException {
		// Collects the control ref of every relation in every risk pattern. Duplicates are kept,
		// which only matters for the contains() check below.
		List<String> controlRef = new ArrayList<>();
		for (IRRiskPattern r : lib.getRiskPatterns().values()) {
			for (IRRelation rel : r.getRelations()) {
				controlRef.add(rel.getControlRef());
			}
		}
		Set<String> supportedStandardsInLibrary = new HashSet<>();
		// Only standards of controls used by some relation of this library are kept. Controls the
		// library never references contribute nothing.
		for (IRControl c : version.getControls().values()) {
			if (controlRef.contains(c.getRef())) {
				for (IRStandard st : c.getStandards()) {
					supportedStandardsInLibrary.add(st.getSupportedStandardRef());
				}
			}
		}
		writer.writeStartElement("supportedStandards");
		// Output follows the iteration order of the version's ref-to-name map. A standard missing
		// from that map is not written, and an empty library still gets an empty
		// supportedStandards element.
		for (Map.Entry<String, String> st : version.getSupportedStandardsRefName().entrySet()) {
			if (supportedStandardsInLibrary.contains(st.getKey())) {
				writer.writeStartElement("supportedStandard");
				writer.writeAttribute("ref", st.getKey());
				writer.writeAttribute("name", st.getValue());
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}

	/**
	 * Sets component definitions and categories within the library XML
	 *
	 * @param writer  XMLStreamWriter that is being filled
	 * @param lib     The library being saved
	 * @param version The version of the library
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setComponentDefinitionsAndCategories(XMLStreamWriter writer, IRLibrary lib,
													  IRLibraryEditorVersion version) throws XMLStreamException {

		// CATEGORY
		TreeSet<String> categories = new TreeSet<>();
		// The TreeSet drops repeated category refs and sorts them. Each category is written once,
		// in ref order, however many definitions share it.
		for (IRComponentDefinition cd : lib.getComponentDefinitions()) {
			categories.add(cd.getCategoryRef());
		}
		writer.writeStartElement("categoryComponents");
		for (String c : categories) {
			// Every category ref used by a component definition must exist in the version's
			// categories. A missing one leaves cat null, and the next getRef() throws
			// NullPointerException.
			IRCategoryComponent cat = version.getCategories().get(c);
			writer.writeStartElement("categoryComponent");
			writer.writeAttribute("ref", cat.getRef());
			writer.writeAttribute("name", version.getCategories().get(cat.getRef()).getName());
			writer.writeEndElement();
		}
		writer.writeEndElement();

		// COMPONENT DEFINITION
		writer.writeStartElement("componentDefinitions");
		// Definitions are written in the library's own list order, unsorted, each with its risk
		// pattern refs as given.
		for (IRComponentDefinition cd : lib.getComponentDefinitions()) {
			writer.writeStartElement("componentDefinition");
			writer.writeAttribute("ref", cd.getRef());
			writer.writeAttribute("name", cd.getName());
			writer.writeAttribute("desc", cd.getDesc());
			writer.writeAttribute("categoryRef", cd.getCategoryRef());
			writer.writeAttribute("visible", cd.getVisible());
			writer.writeStartElement("riskPatterns");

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
	 * Sets risk patterns within the library XML
	 *
	 * @param writer  The xml writer to print all data model in the XML
	 * @param lib     Library we are exporting to XML
	 * @param version The version where library data resides
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setRiskPatterns(XMLStreamWriter writer, IRLibrary lib, IRLibraryEditorVersion version)
			throws XMLStreamException {
		writer.writeStartElement("riskPatterns");
		for (IRRiskPattern rp : lib.getRiskPatterns().values()) {
			writer.writeStartElement("riskPattern");
			writer.writeAttribute("uuid", rp.getUuid());
			writer.writeAttribute("ref", rp.getRef());
			writer.writeAttribute("name", rp.getName());
			writer.writeAttribute("desc", rp.getDesc());
			// Sorted sets give each pattern's weaknesses and countermeasures in ref order. Each is
			// listed once even when several threats share it.
			TreeSet<String> controlRefs = new TreeSet<>();
			TreeSet<String> weaknessRefs = new TreeSet<>();
			writer.writeEmptyElement("tags");
			fillControlsAndWeaknesses(rp, controlRefs, weaknessRefs);
			// Within a risk pattern the order is tags, weaknesses, countermeasures, then use
			// cases.
			setWeaknesses(writer, version, weaknessRefs);
			setControls(writer, version, controlRefs);
			setUsecases(writer, version, rp);
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Fills control and weakness references by iterating tree
	 *
	 * @param rp          The risk pattern we are collecting refs from
	 * @param controlRefs List of controls we are filling with controls referenced by the risk pattern
	 * @param weakRefs    List of weaknesses we are filling with weaknesses referenced by the risk pattern
	 */
	private void fillControlsAndWeaknesses(IRRiskPattern rp, TreeSet<String> controlRefs, TreeSet<String> weakRefs) {
		// Walks use case, then threat, weakness and control, taking map keys as refs. Controls
		// attached directly to a threat (orphaned) are collected alongside those under weaknesses,
		// so both get a full definition in setControls.
		HashMap<String, IRUseCaseItem> usecaseMap = rp.getRelationsInTree();
		for (Map.Entry<String, IRUseCaseItem> u : usecaseMap.entrySet()) {
			HashMap<String, IRThreatItem> threatMap = u.getValue().getThreats();
			for (Map.Entry<String, IRThreatItem> t : threatMap.entrySet()) {
				HashMap<String, IRWeaknessItem> weaknessMap = t.getValue().getWeaknesses();
				for (Map.Entry<String, IRWeaknessItem> w : weaknessMap.entrySet()) {
					weakRefs.add(w.getKey());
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

	/**
	 * set use cases data for the library
	 *
	 * @param writer  The xml writer to print all data model in the XML
	 * @param version The version where library data resides
	 * @param rp      The risk pattern to fetch usecases from
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setUsecases(XMLStreamWriter writer, IRLibraryEditorVersion version, IRRiskPattern rp)
			throws XMLStreamException {
		HashMap<String, IRUseCaseItem> usecaseMap = rp.getRelationsInTree();
		writer.writeStartElement("usecases");
		for (Map.Entry<String, IRUseCaseItem> u : usecaseMap.entrySet()) {
			// Each use case and threat key must exist in the version. Otherwise the lookup returns
			// null and the following getRef() throws NullPointerException.
			IRUseCase uc = version.getUsecases().get(u.getKey());
			writer.writeStartElement("usecase");
			writer.writeAttribute("ref", uc.getRef());
			writer.writeAttribute("name", uc.getName());
			writer.writeAttribute("desc", uc.getDesc());
			writer.writeAttribute("library", "");
			HashMap<String, IRThreatItem> threatMap = u.getValue().getThreats();
			writer.writeStartElement("threats");
			for (Map.Entry<String, IRThreatItem> t : threatMap.entrySet()) {
				IRThreat th = version.getThreats().get(t.getKey());
				writer.writeStartElement("threat");
				writer.writeAttribute("ref", th.getRef());
				writer.writeAttribute("name", th.getName());
				// The threat's state, source, owner and library attributes are fixed values, not
				// read from the model.
				writer.writeAttribute("state", "Expose");
				writer.writeAttribute("source", "MANUAL");
				writer.writeAttribute("owner", "");
				writer.writeAttribute("library", "");
				writer.writeStartElement("desc");
				writer.writeCharacters(th.getDesc());
				writer.writeEndElement();
				writer.writeStartElement("riskRating");
				writer.writeAttribute("confidentiality", th.getRiskRating().getConfidentiality());
				writer.writeAttribute("integrity", th.getRiskRating().getIntegrity());
				writer.writeAttribute("availability", th.getRiskRating().getAvailability());
				writer.writeAttribute("easeOfExploitation", th.getRiskRating().getEaseOfExploitation());
				writer.writeEndElement();
				writer.writeStartElement("references");
				for (String r : th.getReferences()) {
					writer.writeStartElement("reference");
					// Reference names are looked up in the version's name-to-URL map, and the name
					// is written as given.
					String url = version.getReferences().get(r);
					writer.writeAttribute("name", r);
					writer.writeAttribute("url", url);
					writer.writeEndElement();
				}
				writer.writeEndElement();
				// This collects, by control ref, every countermeasure under this threat's
				// weaknesses, so they can be repeated at threat level below. A control under two
				// weaknesses appears once, with the mitigation of whichever weakness was visited
				// last.
				HashMap<String, String> controlRefsThreat = new HashMap<>();
				HashMap<String, IRWeaknessItem> weaknessMap = t.getValue().getWeaknesses();
				writer.writeStartElement("weaknesses");
				for (Map.Entry<String, IRWeaknessItem> w : weaknessMap.entrySet()) {
					writer.writeStartElement("weakness");
					writer.writeAttribute("ref", w.getKey());
					HashMap<String, IRControlItem> controlMap = w.getValue().getControls();
					writer.writeStartElement("countermeasures");
					for (Map.Entry<String, IRControlItem> c : controlMap.entrySet()) {
						writer.writeStartElement("countermeasure");
						controlRefsThreat.put(c.getKey(), c.getValue().getMitigation());
						writer.writeAttribute("ref", c.getValue().getRef());
						writer.writeAttribute("mitigation", c.getValue().getMitigation());
						writer.writeEndElement();
					}
					writer.writeEndElement();
					writer.writeEndElement();
				}
				writer.writeEndElement();

				writer.writeStartElement("countermeasures");
				for (Map.Entry<String, String> s : controlRefsThreat.entrySet()) {
					writer.writeStartElement("countermeasure");
					writer.writeAttribute("ref", s.getKey());
					writer.writeAttribute("mitigation", s.getValue());
					writer.writeEndElement();
				}
				// Orphaned controls are written after the collected ones and are not merged with
				// them. A ref present in both appears in both places.
				HashMap<String, IRControlItem> orphanedControlMap = t.getValue().getOrphanedControls();
				for (Map.Entry<String, IRControlItem> c : orphanedControlMap.entrySet()) {
					writer.writeStartElement("countermeasure");
					writer.writeAttribute("ref", c.getValue().getRef());
					writer.writeAttribute("mitigation", c.getValue().getMitigation());
					writer.writeEndElement();
				}
				writer.writeEndElement();
				writer.writeEmptyElement("customFields");
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Set controls data
	 *
	 * @param writer     The xml writer to print all data model in the XML
	 * @param version    The version where library data resides
	 * @param controlRef List of controls found in the library
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setControls(XMLStreamWriter writer, IRLibraryEditorVersion version, TreeSet<String> controlRef)
			throws XMLStreamException {
		writer.writeStartElement("countermeasures");
		for (String c : controlRef) {
			IRControl ctr = version.getControls().get(c);
			writer.writeStartElement("countermeasure");
			writer.writeAttribute("ref", ctr.getRef());
			writer.writeAttribute("name", ctr.getName());
			// platform, risk, owner, library and source are fixed values. Name, cost, state and
			// description come from the version's control.
			writer.writeAttribute("platform", "");
			writer.writeAttribute("cost", ctr.getCost());
			writer.writeAttribute("risk", "0");
			writer.writeAttribute("state", ctr.getState());
			writer.writeAttribute("owner", "");
			writer.writeAttribute("library", "");
			writer.writeAttribute("source", "MANUAL");
			writer.writeStartElement("desc");
			writer.writeCharacters(ctr.getDesc());
			writer.writeEndElement();
			writer.writeStartElement("implementations");
			for (String imp : ctr.getImplementations()) {
				// Each implementation is stored as platform, "_::_", description. "Java_::_Use
				// prepared statements" gives platform "Java" and description "Use prepared
				// statements". A value without the separator makes index 1 throw
				// ArrayIndexOutOfBoundsException. Anything after a second separator is dropped.
				String platform = imp.split("_::_")[0];
				String desc = imp.split("_::_")[1];
				writer.writeStartElement("implementation");
				writer.writeAttribute("platform", platform);
				writer.writeStartElement("desc");
				writer.writeCharacters(desc);
				writer.writeEndElement();
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeStartElement("references");
			// Copying into a TreeSet sorts the references and drops duplicates, so the output does
			// not depend on stored order.
			TreeSet<String> refs = new TreeSet<>(ctr.getReferences());
			for (String r : refs) {
				writer.writeStartElement("reference");
				writer.writeAttribute("name", r);
				writer.writeAttribute("url", version.getReferences().get(r));
				writer.writeEndElement();
			}
			writer.writeEndElement();

			writer.writeStartElement("standards");
			// The TreeSet orders standards by IRStandard's own ordering, which the class must
			// therefore provide. Two standards that compare equal collapse into one.
			TreeSet<IRStandard> standards = new TreeSet<>(ctr.getStandards());
			for (IRStandard st : standards) {
				writer.writeStartElement("standard");
				writer.writeAttribute("ref", st.getStandardRef());
				writer.writeAttribute("supportedStandardRef", st.getSupportedStandardRef());
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEmptyElement("customFields");
			// The test block has fixed expiry, notes and source values; only the steps and test
			// references come from the control.
			writer.writeStartElement("test");
			writer.writeAttribute("expiryDate", "");
			writer.writeAttribute("expiryPeriod", "0");
			// Empty test steps produce a self-closing steps element rather than an empty start and
			// end tag pair.
			if ("".equals(ctr.getTest().getSteps())) {
				writer.writeEmptyElement("steps");
			} else {
				writer.writeStartElement("steps");
				writer.writeCharacters(ctr.getTest().getSteps());
				writer.writeEndElement();
			}
			writer.writeEmptyElement("notes");
			writer.writeStartElement("source");
			writer.writeAttribute("filename", "");
			writer.writeAttribute("args", "");
			writer.writeAttribute("enabled", "true");
			writer.writeEmptyElement("output");
			writer.writeEndElement();
			writer.writeStartElement("references");
			for (String ref : ctr.getTest().getReferences()) {
				writer.writeStartElement("reference");
				writer.writeAttribute("name", ref);
				writer.writeAttribute("url", version.getReferences().get(ref));
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEmptyElement("customFields");
			writer.writeEndElement();
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Set weaknesses data
	 *
	 * @param writer  The xml writer to print all data model in the XML
	 * @param version The version where library data resides
	 * @param refs    List of weaknesses found in the library
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setWeaknesses(XMLStreamWriter writer, IRLibraryEditorVersion version, TreeSet<String> refs)
			throws XMLStreamException {
		writer.writeStartElement("weaknesses");
		for (String w : refs) {
			IRWeakness weak = version.getWeaknesses().get(w);
			writer.writeStartElement("weakness");
			writer.writeAttribute("ref", weak.getRef());
			writer.writeAttribute("name", weak.getName());
			// The weakness state is always written as "0"; only the impact comes from the model.
			writer.writeAttribute("state", "0");
			writer.writeAttribute("impact", weak.getImpact());
			writer.writeStartElement("desc");
			writer.writeCharacters(weak.getDesc());
			writer.writeEndElement();

			writer.writeStartElement("test");
			writer.writeAttribute("expiryDate", "");
			writer.writeAttribute("expiryPeriod", "0");
			// Same empty-steps rule as for controls.
			if ("".equals(weak.getTest().getSteps())) {
				writer.writeEmptyElement("steps");
			} else {
				writer.writeStartElement("steps");
				writer.writeCharacters(weak.getTest().getSteps());
				writer.writeEndElement();
			}
			writer.writeEmptyElement("notes");
			writer.writeStartElement("source");
			writer.writeAttribute("filename", "");
			writer.writeAttribute("args", "");
			writer.writeAttribute("enabled", "true");
			writer.writeEmptyElement("output");
			writer.writeEndElement();
			writer.writeStartElement("references");
			for (String ref : weak.getTest().getReferences()) {
				writer.writeStartElement("reference");
				writer.writeAttribute("name", ref);
				writer.writeAttribute("url", version.getReferences().get(ref));
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEmptyElement("customFields");
			writer.writeEndElement();
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Set project rules to library XML model
	 *
	 * @param writer The xml writer to print all data model in the XML
	 * @param lib    Library we are managing and adding rules
	 * @throws XMLStreamException If there's an error during creation of XML document
	 */
	private void setRules(XMLStreamWriter writer, IRLibrary lib) throws XMLStreamException {
		writer.writeStartElement("rules");
		// Rules are written in the library's own list order, with conditions and actions as
		// stored.
		for (IRRule r : lib.getRules()) {
			writer.writeStartElement("rule");
			writer.writeAttribute("name", r.getName());
			writer.writeAttribute("module", r.getModule());
			writer.writeAttribute("generatedByGui", r.getGui());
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

	/**
	 * Exports library to XLSX
	 *
	 * @param lib         The library to export
	 * @param version     The version where library data resides
	 * @param versionPath The version path
	 */
	public void exportLibraryXLSX(IRLibrary lib, IRLibraryEditorVersion version, String versionPath) {
		String xlsxFilePath = versionPath + "/" + lib.getFilename();
		// replace() swaps every occurrence of "xml" in the joined path, not only the extension:
		// "versions/lib.xml" becomes "versions/lib.xlsx". A filename without "xml" is kept
		// unchanged.
		xlsxFilePath = xlsxFilePath.replace("xml", "xlsx");
		try (OutputStream fileOut = new FileOutputStream(xlsxFilePath)) {

			// Create workbook and sheets
			Workbook wb = new Workbook(fileOut, lib.getFilename().replace("xml", "xlsx"), "1.0");
			// All worksheets are created here on the calling thread before any task starts. This
			// call order fixes the tab order of the workbook, whichever task finishes first.
			Worksheet riskPatterns = wb.newWorksheet("Risk Patterns");
			Worksheet usecases = wb.newWorksheet("Use Cases");
			Worksheet threats = wb.newWorksheet("Threats");
			Worksheet weaknesses = wb.newWorksheet("Weaknesses");
			Worksheet controls = wb.newWorksheet("Controls");
			Worksheet references = wb.newWorksheet("References");
			Worksheet relations = wb.newWorksheet("Relations");
			Worksheet rules = wb.newWorksheet("Rules");
			Worksheet properties = wb.newWorksheet("Library properties");

			// Call asynchronous creation of sheets
			CompletableFuture<Void> cf1 = CompletableFuture.runAsync(() -> createRiskPatternsSheet(riskPatterns, lib, version));
			CompletableFuture<Void> cf2 = CompletableFuture.runAsync(() -> createRulesSheet(rules, lib));
			CompletableFuture<Void> cf3 = CompletableFuture.runAsync(() -> createLibraryPropertiesSheet(properties, lib, version));
			CompletableFuture<Void> cf4 = CompletableFuture.runAsync(() -> createRelationsSheet(relations, lib, version));
			CompletableFuture<Void> cf5 = CompletableFuture.runAsync(() -> createReferencesSheet(references, lib, version));
			CompletableFuture<Void> cf6 = CompletableFuture.runAsync(() -> createUsecasesSheet(usecases, lib, version));
			CompletableFuture<Void> cf7 = CompletableFuture.runAsync(() -> createThreatsSheet(threats, lib, version));
			CompletableFuture<Void> cf8 = CompletableFuture.runAsync(() -> createWeaknessesSheet(weaknesses, lib, version));
			CompletableFuture<Void> cf9 = CompletableFuture.runAsync(() -> createControlsSheet(controls, lib, version));

			// Waiting for all the threads to finish their executions
			CompletableFuture.allOf(cf1, cf2, cf3, cf4, cf5, cf6, cf7, cf8, cf9).get();

			// Finishing the workbook
			wb.finish();
			logger.info("Export process finished: " + xlsxFilePath);
		} catch (Exception e) {
			logger.error("Exception while saving " + lib.getRef() + " to XLSX");
			e.printStackTrace();
			new File(xlsxFilePath).delete();
			throw new ILEException("Exception while saving " + lib.getRef() + " to XLSX");
		}
	}

	/**
	 * Sets headers of Excel sheet for Library -> Rules
	 *
	 * @param rules Page that is about to be created
	 */
	private void setRulesExcelHeaders(Worksheet rules) {
		// Header fills group the columns: rule fields, condition fields and action fields each
		// share one colour.
		setValueAndColor(rules, 0, 0, "Rule Name", "2a6099", true);
		setValueAndColor(rules, 0, 1, "Module", "2a6099", true);
		setValueAndColor(rules, 0, 2, "Generated by GUI", "2a6099", true);
		setValueAndColor(rules, 0, 3, "Condition Name", "ff9900", true);
		setValueAndColor(rules, 0, 4, "Condition Value", "ff9900", true);
		setValueAndColor(rules, 0, 5, "Condition Field", "ff9900", true);
		setValueAndColor(rules, 0, 6, "Action Name", "800080", true);
		setValueAndColor(rules, 0, 7, "Action Value", "800080", true);
		setValueAndColor(rules, 0, 8, "Action Project", "800080", true);
	}

	/**
	 * Sets headers of Excel sheet for Library -> Properties
	 *
	 * @param properties Page that is about to be created
	 */
	private void setPropertiesExcelHeaders(Worksheet properties) {
		setValueAndColor(properties, 0, 0, "General", "2a6099", true);
		setValueAndColor(properties, 0, 1, "Values", "2a6099", true);
		// Header fills group the columns: general values, component definition fields and
		// supported standard fields each share one colour.
		setValueAndColor(properties, 0, 2, "Component Definition Name", "ff9900", true);
		setValueAndColor(properties, 0, 3, "Component Definition Ref", "ff9900", true);
		setValueAndColor(properties, 0, 4, "Component Definition Desc", "ff9900", true);
		setValueAndColor(properties, 0, 5, "Category Name", "ff9900", true);
		setValueAndColor(properties, 0, 6, "Category Ref", "ff9900", true);
		setValueAndColor(properties, 0, 7, "Risk Patterns", "ff9900", true);
		setValueAndColor(properties, 0, 8, "Visible", "ff9900", true);
		setValueAndColor(properties, 0, 9, "Supported Standard Name", "800080", true);
		setValueAndColor(properties, 0, 10, "Supported Standard Ref", "800080", true);
	}

	/**
	 * Creates Excel sheet for Data -> References
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createReferencesSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Name", "2A6099", true);
		setValueAndColor(sheet, workingRow, 1, "URL", "2A6099", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		// Each set holds the refs used by the library's relations. Every ref must exist in the
		// matching version map, or the lookup below returns null.
		Set<String> threats = lib.getListFromRelations("threats");
		Set<String> weaknesses = lib.getListFromRelations("weaknesses");
		Set<String> controls = lib.getListFromRelations("controls");

		// The TreeSet merges references from threats, weakness tests, controls and control tests,
		// dropping duplicates and sorting by name. A weakness contributes only its test
		// references.
		Set<String> references = new TreeSet<>();
		for (String t : threats) {
			IRThreat threat = version.getThreats().get(t);
			references.addAll(threat.getReferences());
		}
		for (String w : weaknesses) {
			IRWeakness weakness = version.getWeaknesses().get(w);
			references.addAll(weakness.getTest().getReferences());
		}
		for (String c : controls) {
			IRControl control = version.getControls().get(c);
			references.addAll(control.getReferences());
			references.addAll(control.getTest().getReferences());
		}

		for (String c : references) {
			String url = version.getReferences().get(c);
			String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
			setValueAndColor(sheet, workingRow, 0, c, rpColor, false);
			setValueAndColor(sheet, workingRow, 1, url, rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}
		// Both columns get width 100 here, instead of the 30 set by adjustHeightAndWidth on other
		// sheets.
		sheet.width(0, 100);
		sheet.width(1, 100);

		// The loop starts at 1, so the header row keeps its default height.
		for (int i = 1; i < workingRow; i++) {
			sheet.rowHeight(i, 15);
		}
	}

	/**
	 * Creates Excel sheet for Data -> Risk Patterns
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createRiskPatternsSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Ref", "2A6099", true);
		setValueAndColor(sheet, workingRow, 1, "Name", "2A6099", true);
		setValueAndColor(sheet, workingRow, 2, "Desc", "2A6099", true);
		setValueAndColor(sheet, workingRow, 3, "UUID", "2A6099", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		for (IRRiskPattern c : lib.getRiskPatterns().values()) {
			// The fill alternates between two shades row by row, starting with the first shade on
			// row 1.
			String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
			setValueAndColor(sheet, workingRow, 0, c.getRef(), rpColor, false);
			setValueAndColor(sheet, workingRow, 1, c.getName(), rpColor, false);
			setValueAndColor(sheet, workingRow, 2, c.getDesc(), rpColor, false);
			setValueAndColor(sheet, workingRow, 3, c.getUuid(), rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}
		// workingRow is now the header plus one per pattern, so every written row gets its height
		// set.
		adjustHeightAndWidth(sheet, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Data -> Use Cases
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createUsecasesSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Ref", "800080", true);
		setValueAndColor(sheet, workingRow, 1, "Name", "800080", true);
		setValueAndColor(sheet, workingRow, 2, "Desc", "800080", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		Set<String> usecases = lib.getListFromRelations("usecases");
		for (String c : usecases) {
			IRUseCase usecase = version.getUsecases().get(c);
			String rpColor = alternatingColor ? "e0c2cd" : "bf819e";
			setValueAndColor(sheet, workingRow, 0, usecase.getRef(), rpColor, false);
			setValueAndColor(sheet, workingRow, 1, usecase.getName(), rpColor, false);
			setValueAndColor(sheet, workingRow, 2, usecase.getDesc(), rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}
		adjustHeightAndWidth(sheet, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Data -> Threats
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createThreatsSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Ref", "ff0000", true);
		setValueAndColor(sheet, workingRow, 1, "Name", "ff0000", true);
		setValueAndColor(sheet, workingRow, 2, "Desc", "ff0000", true);
		setValueAndColor(sheet, workingRow, 3, "Confidentiality", "ff0000", true);
		setValueAndColor(sheet, workingRow, 4, "Integrity", "ff0000", true);
		setValueAndColor(sheet, workingRow, 5, "Availability", "ff0000", true);
		setValueAndColor(sheet, workingRow, 6, "Ease Of Exploitation", "ff0000", true);
		setValueAndColor(sheet, workingRow, 7, "References", "ff0000", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		Set<String> threats = lib.getListFromRelations("threats");
		for (String c : threats) {
			IRThreat threat = version.getThreats().get(c);
			// Multiple references share one cell, joined with the separator: ["R1","R2"] gives
			// "R1##IRIUS##R2". No references give an empty cell.
			String refs = String.join("##IRIUS##", threat.getReferences());
			String rpColor = alternatingColor ? "ffd7d7" : "ffa6a6";
			setValueAndColor(sheet, workingRow, 0, threat.getRef(), rpColor, false);
			setValueAndColor(sheet, workingRow, 1, threat.getName(), rpColor, false);
			setValueAndColor(sheet, workingRow, 2, threat.getDesc(), rpColor, false);
			setValueAndColor(sheet, workingRow, 3, threat.getRiskRating().getConfidentiality(), rpColor, false);
			setValueAndColor(sheet, workingRow, 4, threat.getRiskRating().getIntegrity(), rpColor, false);
			setValueAndColor(sheet, workingRow, 5, threat.getRiskRating().getAvailability(), rpColor, false);
			setValueAndColor(sheet, workingRow, 6, threat.getRiskRating().getEaseOfExploitation(), rpColor, false);
			setValueAndColor(sheet, workingRow, 7, refs, rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}
		adjustHeightAndWidth(sheet, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Data -> Weaknesses
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createWeaknessesSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Ref", "38761d", true);
		setValueAndColor(sheet, workingRow, 1, "Name", "38761d", true);
		setValueAndColor(sheet, workingRow, 2, "Desc", "38761d", true);
		setValueAndColor(sheet, workingRow, 3, "Impact", "38761d", true);
		setValueAndColor(sheet, workingRow, 4, "Test Steps", "38761d", true);
		setValueAndColor(sheet, workingRow, 5, "Test Result", "38761d", true);
		setValueAndColor(sheet, workingRow, 6, "Test Timestamp", "38761d", true);
		setValueAndColor(sheet, workingRow, 7, "Test References", "38761d", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		Set<String> weaknesses = lib.getListFromRelations("weaknesses");
		for (String c : weaknesses) {
			IRWeakness weakness = version.getWeaknesses().get(c);
			String tRefs = String.join("##IRIUS##", weakness.getTest().getReferences());
			String rpColor = alternatingColor ? "dde8cb" : "afd095";
			setValueAndColor(sheet, workingRow, 0, weakness.getRef(), rpColor, false);
			setValueAndColor(sheet, workingRow, 1, weakness.getName(), rpColor, false);
			setValueAndColor(sheet, workingRow, 2, weakness.getDesc(), rpColor, false);
			setValueAndColor(sheet, workingRow, 3, weakness.getImpact(), rpColor, false);
			setValueAndColor(sheet, workingRow, 4, weakness.getTest().getSteps(), rpColor, false);
			// Test result and timestamp are left blank in the export.
			setValueAndColor(sheet, workingRow, 5, "", rpColor, false);
			setValueAndColor(sheet, workingRow, 6, "", rpColor, false);
			setValueAndColor(sheet, workingRow, 7, tRefs, rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}

		adjustHeightAndWidth(sheet, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Data -> Controls
	 *
	 * @param sheet   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 * @param version The version where library data resides
	 */
	private void createControlsSheet(Worksheet sheet, IRLibrary lib, IRLibraryEditorVersion version) {
		int workingRow = 0;
		// HEADERS
		setValueAndColor(sheet, workingRow, 0, "Ref", "ff9900", true);
		setValueAndColor(sheet, workingRow, 1, "Name", "ff9900", true);
		setValueAndColor(sheet, workingRow, 2, "Desc", "ff9900", true);
		setValueAndColor(sheet, workingRow, 3, "State", "ff9900", true);
		setValueAndColor(sheet, workingRow, 4, "Cost", "ff9900", true);
		setValueAndColor(sheet, workingRow, 5, "References", "ff9900", true);
		setValueAndColor(sheet, workingRow, 6, "Test Steps", "ff9900", true);
		setValueAndColor(sheet, workingRow, 7, "Test Result", "ff9900", true);
		setValueAndColor(sheet, workingRow, 8, "Test Timestamp", "ff9900", true);
		setValueAndColor(sheet, workingRow, 9, "Test References", "ff9900", true);
		setValueAndColor(sheet, workingRow, 10, "Standards", "ff9900", true);
		setValueAndColor(sheet, workingRow, 11, "Implementations", "ff9900", true);
		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		Set<String> controls = lib.getListFromRelations("controls");
		for (String c : controls) {
			IRControl control = version.getControls().get(c);
			String refs = String.join("##IRIUS##", control.getReferences());
			String tRefs = String.join("##IRIUS##", control.getTest().getReferences());
			StringBuilder sts = new StringBuilder();
			boolean first = true;
			for (IRStandard st : control.getStandards()) {
				if (!first) {
					sts.append("##IRIUS##");
				} else {
					first = false;
				}

				// Each standard becomes supportedStandardRef|standardRef, e.g. "S1|4.2". Entries
				// are joined with the same separator as the other multi-value cells, and the first
				// flag keeps a separator off the front.
				sts.append(st.getSupportedStandardRef()).append("|").append(st.getStandardRef());
			}

			StringBuilder impl = new StringBuilder();
			first = true;

			for (String imp : control.getImplementations()) {
				if (!first) {
					impl.append("##IRIUS##");
				} else {
					first = false;
				}
				// Implementations are copied whole in their platform_::_description form, unlike
				// the XML export, which splits them.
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
			setValueAndColor(sheet, workingRow, 7, "", rpColor, false);
			setValueAndColor(sheet, workingRow, 8, "", rpColor, false);
			setValueAndColor(sheet, workingRow, 9, tRefs, rpColor, false);
			setValueAndColor(sheet, workingRow, 10, sts.toString(), rpColor, false);
			setValueAndColor(sheet, workingRow, 11, impl.toString(), rpColor, false);
			alternatingColor = !alternatingColor;
			workingRow++;
		}
		adjustHeightAndWidth(sheet, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Diagram and Data -> Relations
	 *
	 * @param relations Worksheet where relations data is exported
	 * @param lib       Library we are exporting to Excel
	 * @param version   The version where library data resides
	 */
	private void createRelationsSheet(Worksheet relations, IRLibrary lib, IRLibraryEditorVersion version) {
		// HEADERS
		int workingRow = 0;
		setValueAndColor(relations, workingRow, 0, "Risk Pattern", "2A6099", true);
		setValueAndColor(relations, workingRow, 1, "Use Case", "2A6099", true);
		setValueAndColor(relations, workingRow, 2, "Threat", "2A6099", true);
		setValueAndColor(relations, workingRow, 3, "Weakness", "2A6099", true);
		setValueAndColor(relations, workingRow, 4, "Control", "2A6099", true);
		setValueAndColor(relations, workingRow, 5, "Mitigation", "2A6099", true);

		// LOGIC
		boolean alternatingColor = true;
		workingRow++;
		// One row per relation, without sorting or merging. A pattern without relations writes no
		// rows.
		for (IRRiskPattern rp : lib.getRiskPatterns().values()) {
			for (IRRelation rel : rp.getRelations()) {
				String rpColor = alternatingColor ? "DEE6EF" : "B4C7DC";
				setValueAndColor(relations, workingRow, 0, rp.getRef(), rpColor, false);
				setValueAndColor(relations, workingRow, 1, rel.getUsecaseRef(), rpColor, false);
				setValueAndColor(relations, workingRow, 2, rel.getThreatRef(), rpColor, false);
				setValueAndColor(relations, workingRow, 3, rel.getWeaknessRef(), rpColor, false);
				setValueAndColor(relations, workingRow, 4, rel.getControlRef(), rpColor, false);
				setValueAndColor(relations, workingRow, 5, rel.getMitigation(), rpColor, false);
				alternatingColor = !alternatingColor;
				workingRow++;
			}
		}
		adjustHeightAndWidth(relations, workingRow, 34);
	}

	/**
	 * Creates Excel sheet for Library -> Rules
	 *
	 * @param rules   Page that is about to be created
	 * @param lib     Library we are exporting to Excel
	 */
	private void createRulesSheet(Worksheet rules, IRLibrary lib) {
		// HEADERS
		setRulesExcelHeaders(rules);

		// LOGIC
		boolean ruleColor = true;
		// These toggles are never reset per rule, so the shading of conditions and actions carries
		// on across rule boundaries.
		boolean conditionColor = true;
		boolean actionColor = true;
		int workingRow = 1;
		for (IRRule r : lib.getRules()) {
			int ruleWorkingRow = workingRow;
			String rColor = ruleColor ? "dee6ef" : "b4c7dc";
			setValueAndColor(rules, workingRow, 0, r.getName(), rColor, false);
			setValueAndColor(rules, workingRow, 1, r.getModule(), rColor, false);
			setValueAndColor(rules, workingRow, 2, r.getGui(), rColor, false);
			// CONDITIONS
			int condWorkingRow = ruleWorkingRow;
			for (IRRuleCondition cond : r.getConditions()) {
				String cColor = conditionColor ? "ffdbb6" : "ffb66c";
				setValueAndColor(rules, condWorkingRow, 3, cond.getName(), cColor, false);
				setValueAndColor(rules, condWorkingRow, 4, cond.getValue(), cColor, false);
				setValueAndColor(rules, condWorkingRow, 5, cond.getField(), cColor, false);
				conditionColor = !conditionColor;
				condWorkingRow++;
			}

			int actWorkingRow = ruleWorkingRow;
			for (IRRuleAction act : r.getActions()) {
				String aColor = actionColor ? "e0c2cd" : "bf819e";
				setValueAndColor(rules, actWorkingRow, 6, act.getName(), aColor, false);
				setValueAndColor(rules, actWorkingRow, 7, act.getValue(), aColor, false);
				setValueAndColor(rules, actWorkingRow, 8, act.getProject(), aColor, false);
				actionColor = !actionColor;
				actWorkingRow++;
			}

			// A rule with no conditions and no actions takes exactly one row, with no blank row
			// after it.
			if (r.getActions().size() == 0 && r.getConditions().size() == 0) {
				workingRow++;
			} else {
				// A rule's block ends one row past its longest list. For a rule starting on row 1
				// with 3 conditions and 1 action, condWorkingRow is 4 and actWorkingRow is 2, so
				// workingRow becomes 5. The entries sit on rows 1 to 3, row 4 stays blank, and the
				// next rule starts on row 5.
				workingRow = Math.max(condWorkingRow, actWorkingRow);
				workingRow++;
			}

			// Merge rule cells
			for (int i = 0; i < 3; i++) {
				// The name, module and GUI columns are merged from the rule's first row down to
				// workingRow - 1. They span every row of the rule's block, including the trailing
				// blank one.
				mergeCells(rules, ruleWorkingRow, i, workingRow - 1, i);
			}
			ruleColor = !ruleColor;
		}
		adjustHeightAndWidth(rules, workingRow, 9);
	}


	/**
	 * Creates Excel sheet for Library -> Properties
	 *
	 * @param properties Page that is about to be created
	 * @param lib        Library we are exporting to Excel
	 * @param version    The version where library data resides
	 */
	private void createLibraryPropertiesSheet(Worksheet properties, IRLibrary lib, IRLibraryEditorVersion version) {
		// HEADERS
		setPropertiesExcelHeaders(properties);
		// LOGIC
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

		// The component list (columns 2 to 8) and the supported standard list (columns 9 and 10)
		// both start at row 1. They sit beside the fixed library fields in columns 0 and 1 and
		// share rows without affecting each other.
		boolean componentColor = true;
		int workingRow = 1;
		for (IRComponentDefinition c : lib.getComponentDefinitions()) {
			String cColor = componentColor ? "ffdbb6" : "ffb66c";
			setValueAndColor(properties, workingRow, 2, c.getName(), cColor, false);
			setValueAndColor(properties, workingRow, 3, c.getRef(), cColor, false);
			setValueAndColor(properties, workingRow, 4, c.getDesc(), cColor, false);
			// The category must exist in the version; otherwise get() returns null and getName()
			// throws NullPointerException.
			setValueAndColor(properties, workingRow, 5, version.getCategories().get(c.getCategoryRef()).getName(), cColor, false);
			setValueAndColor(properties, workingRow, 6, c.getCategoryRef(), cColor, false);
			setValueAndColor(properties, workingRow, 7, c.getRiskPatternInString(), cColor, false);
			setValueAndColor(properties, workingRow, 8, c.getVisible(), cColor, false);
			workingRow++;
			componentColor = !componentColor;
		}

		boolean standardColor = true;
		int componentRows = workingRow;
		workingRow = 1;
		for (Map.Entry<String, String> c : version.getListOfSupportedStandardsInLibrary(lib.getRef()).entrySet()) {
			String sColor = standardColor ? "e0c2cd" : "bf819e";
			// The map is keyed by standard ref with the name as value. The name goes to column 9
			// and the ref to column 10, matching the headers.
			setValueAndColor(properties, workingRow, 9, c.getValue(), sColor, false);
			setValueAndColor(properties, workingRow, 10, c.getKey(), sColor, false);
			workingRow++;
			standardColor = !standardColor;
		}

		// Row heights are set down to the longest of the library fields (rows 1 to 5), the
		// component list and the supported standard list.
		adjustHeightAndWidth(properties, Math.max(6, Math.max(componentRows, workingRow)), 11);
	}

	/**
	 * Aux method joining references and their URLs into a single string
	 */
	private String getReferencesInString(Set<String> references, HashMap<String, String> referencesInLibrary) {
		StringBuilder sb = new StringBuilder();
		// Produces name|url plus the separator for every entry, including the last: {"R1"} mapped
		// to "u1" gives "R1|u1##IRIUS##". A name missing from the map is written as "null", as
		// StringBuilder appends a null String that way.
		for (String r : references) {
			sb.append(r).append("|").append(referencesInLibrary.get(r)).append("##IRIUS##");
		}
		return sb.toString();
	}

	/**
	 * Auxiliar method to merge cells
	 *
	 * @param sheet  Sheet we are merging cells
	 * @param top    Top range of cells
	 * @param left   Left range of cells
	 * @param bottom Bottom range of cells
	 * @param right  Right range of cells
	 */
	private void mergeCells(Worksheet sheet, int top, int left, int bottom, int right) {
		// The range is inclusive on all four sides. After merging, the whole block gets the same
		// thin white border used on single cells.
		sheet.range(top, left, bottom, right).merge();
		sheet.range(top, left, bottom, right).style().borderStyle("thin")
				.borderColor("FFFFFF")
				.set();
	}

	/**
	 * Auxiliar method to adjust height and width dimensions for Worksheet
	 *
	 * @param sheet     Sheet we are adjusting dimensions
	 * @param limitRow  Limit row range
	 * @param limitCols Limit col range
	 */
	private void adjustHeightAndWidth(Worksheet sheet, int limitRow, int limitCols) {
		// Widths go to columns 0 to limitCols-1 and heights to rows 0 to limitRow-1. Callers pass
		// the row after their last written one, so the last row is included.
		for (int i = 0; i < limitCols; i++) {
			sheet.width(i, 30);
		}
		for (int i = 0; i < limitRow; i++) {
			sheet.rowHeight(i, 15);
		}
	}

	/**
	 * Auxiliar method to set values and colors for Worksheet
	 *
	 * @param sheet  Sheet being updated
	 * @param r      Row we are managing
	 * @param c      Column we are manipulating
	 * @param value  Value to set in cell
	 * @param color  Color to set in cell
	 * @param header Identify whether this is the header or not
	 */
	private void setValueAndColor(Worksheet sheet, int r, int c, String value, String color, boolean header) {
		// Header cells get white, bold, centred text. Body cells get black, vertically centred,
		// wrapped text. Both get thin white borders and the given fill.
		sheet.value(r, c, value);
		if (header) {
			sheet.style(r, c).borderStyle("thin")
					.borderColor("FFFFFF")
					.fontColor("FFFFFF")
					.fillColor(color)
					.horizontalAlignment("center")
					.bold()
					.set();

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
}
