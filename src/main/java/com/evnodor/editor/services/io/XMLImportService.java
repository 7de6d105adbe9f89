/*
 * Parses a library XML document with the DOM parser and merges it into an ILEVersion.
 * importLibraryXML builds the IRLibrary from the root's attributes and lists, and hands each risk
 * pattern to readRiskPattern. readRiskPattern reads weaknesses and countermeasures before the use
 * case tree, so the tree's refs can be turned into IRRelation rows. Component definitions, risk
 * patterns, rules and relations go straight into the library. The other element kinds collect in a
 * scratch ILEVersion and reach the target only in the final putAll steps. Missing child elements
 * surface as a SAXException from child, and unknown refs as one from uuidOf.
 */
package com.evnodor.editor.services.io;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a library in the format XMLExportService writes into a version.
 */
@Service
public class XMLImportService {

    /**
     * The whole file is read before the version changes: the library and the version-level
     * elements it brings are gathered first, so a file that fails to parse or lacks an element
     * leaves the version as it was. The library replaces the version's library of the same ref;
     * elements of the version are replaced by those of the file with the same uuid.
     */
    public void importLibraryXML(String filename, InputStream library, ILEVersion version) throws ParserConfigurationException, IOException, SAXException {
        // Default factory settings: not namespace-aware, so getTagName below returns names as
        // written, prefix included.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(library).getDocumentElement();

        // desc is read from a child element while the other fields are root attributes; filename
        // is passed through as given, not read from the file.
        IRLibrary lib = new IRLibrary(root.getAttribute("ref"), root.getAttribute("name"), text(root, "desc"),
                root.getAttribute("revision"), filename, root.getAttribute("enabled"));
        // Holds the version-level elements read from the file until the library is complete
        ILEVersion read = new ILEVersion(version.getVersion());

        // Each list wrapper must be present even when empty: items goes through child, which
        // throws when categoryComponents, or any later wrapper, is absent.
        for (Element e : items(root, "categoryComponents", "categoryComponent")) {
            IRCategoryComponent category = new IRCategoryComponent(e.getAttribute("uuid"), e.getAttribute("ref"), e.getAttribute("name"));
            read.getCategories().put(category.getUuid(), category);
        }
        // Component definitions keep their risk patterns only as refs, and go into lib rather than
        // read, since lib itself is not attached to the version until the end.
        for (Element e : items(root, "componentDefinitions", "componentDefinition")) {
            IRComponentDefinition cd = new IRComponentDefinition(e.getAttribute("uuid"), e.getAttribute("ref"), e.getAttribute("name"),
                    e.getAttribute("desc"), e.getAttribute("categoryRef"), e.getAttribute("visible"));
            for (Element rp : items(e, "riskPatterns", "riskPattern")) {
                cd.getRiskPatternRefs().add(rp.getAttribute("ref"));
            }
            lib.getComponentDefinitions().put(cd.getUuid(), cd);
        }
        for (Element e : items(root, "supportedStandards", "supportedStandard")) {
            IRSupportedStandard st = new IRSupportedStandard(e.getAttribute("uuid"), e.getAttribute("ref"), e.getAttribute("name"));
            read.getSupportedStandards().put(st.getUuid(), st);
        }
        // readRiskPattern receives version only for lookups; everything it creates goes into lib
        // or read.
        for (Element e : items(root, "riskPatterns", "riskPattern")) {
            readRiskPattern(e, lib, version, read);
        }
        // Conditions and actions are added to each rule in the order the file lists them.
        for (Element e : items(root, "rules", "rule")) {
            IRRule rule = new IRRule(e.getAttribute("name"), e.getAttribute("module"), e.getAttribute("generatedByGui"));
            for (Element c : items(e, "conditions", "condition")) {
                rule.getConditions().add(new IRRuleCondition(c.getAttribute("name"), c.getAttribute("field"), c.getAttribute("value")));
            }
            for (Element a : items(e, "actions", "action")) {
                rule.getActions().add(new IRRuleAction(a.getAttribute("name"), a.getAttribute("value"), a.getAttribute("project")));
            }
            lib.getRules().add(rule);
        }

        // Standards and references that find took from the version were also put into read under
        // their own uuid, so these calls store the same objects again.
        version.getCategories().putAll(read.getCategories());
        version.getSupportedStandards().putAll(read.getSupportedStandards());
        version.getStandards().putAll(read.getStandards());
        version.getReferences().putAll(read.getReferences());
        version.getWeaknesses().putAll(read.getWeaknesses());
        version.getControls().putAll(read.getControls());
        version.getUsecases().putAll(read.getUsecases());
        version.getThreats().putAll(read.getThreats());
        // Keyed by ref, so a file whose root ref matches an existing library swaps it out whole,
        // old relations, rules and component definitions included.
        version.getLibraries().put(lib.getRef(), lib);
    }

    /**
     * Reads a risk pattern with its weaknesses, countermeasures and use cases, and rebuilds its
     * relations from the use case tree the way DataService.getRelationsInTree reads them back.
     */
    private void readRiskPattern(Element e, IRLibrary lib, ILEVersion version, ILEVersion read) throws SAXException {
        // Argument order here is ref, name, desc, uuid, unlike the uuid-first order of the other
        // element constructors in this file.
        IRRiskPattern rp = new IRRiskPattern(e.getAttribute("ref"), e.getAttribute("name"), e.getAttribute("desc"), e.getAttribute("uuid"));
        lib.getRiskPatterns().put(rp.getUuid(), rp);

        // Under the threats, weaknesses and countermeasures are named by ref; these map the refs to uuids
        Map<String, String> weaknessUuids = new HashMap<>();
        // Weaknesses and countermeasures must be read before the use cases: the threat tree below
        // resolves them through weaknessUuids and controlUuids, and uuidOf throws for any ref not
        // filled in here.
        for (Element w : items(e, "weaknesses", "weakness")) {
            // Each weakness needs a desc child and a test child; readTest may add references to
            // read.
            IRWeakness weakness = new IRWeakness(w.getAttribute("uuid"), w.getAttribute("ref"), w.getAttribute("name"), text(w, "desc"),
                    w.getAttribute("impact"), readTest(child(w, "test"), version, read));
            read.getWeaknesses().put(weakness.getUuid(), weakness);
            // A second weakness with the same ref overwrites the entry, so threats then resolve to
            // the later one.
            weaknessUuids.put(weakness.getRef(), weakness.getUuid());
        }

        Map<String, String> controlUuids = new HashMap<>();
        for (Element c : items(e, "countermeasures", "countermeasure")) {
            IRControl control = new IRControl(c.getAttribute("uuid"), c.getAttribute("ref"), c.getAttribute("name"), text(c, "desc"));
            control.setState(c.getAttribute("state"));
            control.setCost(c.getAttribute("cost"));
            for (Element i : items(c, "implementations", "implementation")) {
                // Platform and description are joined into one string, e.g. platform P and desc D
                // give "P_::_D".
                control.getImplementations().add(i.getAttribute("platform") + "_::_" + text(i, "desc"));
            }
            readReferences(c, control.getReferences(), version, read);
            for (Element s : items(c, "standards", "standard")) {
                // The standard is matched by IRStandard.equals against a candidate built from the
                // two refs; the file's own uuid for it survives only as the key in
                // control.getStandards(), pointing to the matched or new standard's uuid.
                IRStandard fromFile = new IRStandard(s.getAttribute("supportedStandardRef"), s.getAttribute("ref"));
                IRStandard standard = find(version.getStandards(), read.getStandards(), fromFile::equals, fromFile);
                // Putting it in read lets a later countermeasure of this import find the same
                // standard.
                read.getStandards().put(standard.getUuid(), standard);
                control.getStandards().put(s.getAttribute("uuid"), standard.getUuid());
            }
            // A countermeasure without a customFields wrapper fails here; a field that is missing
            // gives an empty list through split.
            Map<String, String> fields = customFields(c);
            control.setMitre(split(fields, "SF-C-MITRE"));
            control.setBaseStandard(split(fields, "SF-C-STANDARD-BASELINE"));
            control.setBaseStandardSection(split(fields, "SF-C-STANDARD-SECTION"));
            control.setScope(split(fields, "SF-C-SCOPE"));
            control.setTest(readTest(child(c, "test"), version, read));
            read.getControls().put(control.getUuid(), control);
            controlUuids.put(control.getRef(), control.getUuid());
        }

        for (Element u : items(e, "usecases", "usecase")) {
            // Use cases take desc as an attribute, while weaknesses, countermeasures and threats
            // read it from a child element.
            IRUseCase uc = new IRUseCase(u.getAttribute("uuid"), u.getAttribute("ref"), u.getAttribute("name"), u.getAttribute("desc"));
            read.getUsecases().put(uc.getUuid(), uc);
            List<Element> threats = items(u, "threats", "threat");
            // A use case with no threats still gets one relation, with empty threat, weakness,
            // control and mitigation.
            if (threats.isEmpty()) {
                relate(lib, rp.getUuid(), uc.getUuid(), "", "", "", "");
            }
            for (Element t : threats) {
                IRThreat th = new IRThreat(t.getAttribute("uuid"), t.getAttribute("ref"), t.getAttribute("name"), text(t, "desc"));
                // riskRating is a required child; its four values are copied as text.
                Element rating = child(t, "riskRating");
                th.setRiskRating(new IRRiskRating(rating.getAttribute("confidentiality"), rating.getAttribute("integrity"),
                        rating.getAttribute("availability"), rating.getAttribute("easeOfExploitation")));
                readReferences(t, th.getReferences(), version, read);
                Map<String, String> fields = customFields(t);
                th.setMitre(split(fields, "SF-T-MITRE"));
                th.setStride(split(fields, "SF-T-STRIDE-LM"));
                read.getThreats().put(th.getUuid(), th);

                // Each weakness under the threat yields one relation per countermeasure under it,
                // or one relation with no control when it has none.
                List<Element> weaknesses = items(t, "weaknesses", "weakness");
                Set<String> underWeaknesses = new HashSet<>();
                for (Element w : weaknesses) {
                    String weaknessUuid = uuidOf(weaknessUuids, w);
                    List<Element> controls = items(w, "countermeasures", "countermeasure");
                    if (controls.isEmpty()) {
                        relate(lib, rp.getUuid(), uc.getUuid(), th.getUuid(), weaknessUuid, "", "");
                    }
                    for (Element c : controls) {
                        // Refs are kept in a set, so a countermeasure listed under two weaknesses
                        // is matched by only one threat-level entry; a second threat-level entry
                        // with that ref becomes a relation with no weakness.
                        underWeaknesses.add(c.getAttribute("ref"));
                        relate(lib, rp.getUuid(), uc.getUuid(), th.getUuid(), weaknessUuid, uuidOf(controlUuids, c), c.getAttribute("mitigation"));
                    }
                }
                // The threat's countermeasures repeat those under its weaknesses once; any other
                // entry is a countermeasure of the threat under no weakness
                boolean orphaned = false;
                for (Element c : items(t, "countermeasures", "countermeasure")) {
                    // remove consumes the match: with C1 under W1 and C1, C2 at threat level, C1
                    // is removed and skipped, and C2 becomes a relation with an empty weakness.
                    if (!underWeaknesses.remove(c.getAttribute("ref"))) {
                        relate(lib, rp.getUuid(), uc.getUuid(), th.getUuid(), "", uuidOf(controlUuids, c), c.getAttribute("mitigation"));
                        orphaned = true;
                    }
                }
                // A threat with neither weaknesses nor unmatched countermeasures still gets a
                // threat-only relation; when weaknesses exist, their relations already carry the
                // threat.
                if (weaknesses.isEmpty() && !orphaned) {
                    relate(lib, rp.getUuid(), uc.getUuid(), th.getUuid(), "", "", "");
                }
            }
        }
    }

    /**
     * The steps child is required; references are linked the same way as for countermeasures and
     * threats.
     */
    private IRTest readTest(Element e, ILEVersion version, ILEVersion read) throws SAXException {
        IRTest test = new IRTest(e.getAttribute("uuid"), text(e, "steps"));
        readReferences(e, test.getReferences(), version, read);
        return test;
    }

    /**
     * Links each reference under the element by the key the file gives it, to the reference of the
     * version (or of this import) with the same name and url, else to a new one.
     */
    private void readReferences(Element e, TreeMap<String, String> links, ILEVersion version, ILEVersion read) throws SAXException {
        // Every element read here must carry a references wrapper, even an empty one.
        for (Element r : items(e, "references", "reference")) {
            String name = r.getAttribute("name");
            String url = r.getAttribute("url");
            // find searches the version before read, so an existing version reference wins over
            // one made earlier in this import.
            IRReference reference = find(version.getReferences(), read.getReferences(),
                    x -> name.equals(x.getName()) && url.equals(x.getUrl()), new IRReference(name, url));
            read.getReferences().put(reference.getUuid(), reference);
            links.put(r.getAttribute("uuid"), reference.getUuid());
        }
    }

    /**
     * The first element of the version or of this import that is the same, else the new one.
     */
    private static <T> T find(Map<String, T> inVersion, Map<String, T> read, Predicate<T> same, T element) {
        // Stream.concat keeps order, so a match in the version is returned before any in read;
        // with no match the supplied element is returned.
        return Stream.concat(inVersion.values().stream(), read.values().stream()).filter(same).findFirst().orElse(element);
    }

    private static void relate(IRLibrary lib, String rp, String uc, String th, String weakness, String control, String mitigation) {
        // Empty strings stand for the absent parts of the path, as in the calls from
        // readRiskPattern.
        IRRelation relation = new IRRelation(rp, uc, th, weakness, control, mitigation);
        lib.getRelations().put(relation.getUuid(), relation);
    }

    private static String uuidOf(Map<String, String> uuids, Element e) throws SAXException {
        // A ref found in neither map aborts the import, e.g. a threat naming weakness W9 that the
        // pattern never declared gives "Unknown weakness W9".
        String uuid = uuids.get(e.getAttribute("ref"));
        if (uuid == null) {
            throw new SAXException("Unknown " + e.getTagName() + " " + e.getAttribute("ref"));
        }
        return uuid;
    }

    private static Map<String, String> customFields(Element e) throws SAXException {
        Map<String, String> fields = new HashMap<>();
        for (Element f : items(e, "customFields", "customField")) {
            // Duplicate refs keep the last value.
            fields.put(f.getAttribute("ref"), f.getAttribute("value"));
        }
        return fields;
    }

    /**
     * "a|b" gives ["a", "b"]; an empty or missing value gives an empty list.
     */
    private static List<String> split(Map<String, String> fields, String ref) {
        // The pipe is escaped because split takes a regex; String.split drops trailing empties, so
        // "a|b|" gives ["a", "b"] while "a||b" keeps an empty middle entry, and the copy makes the
        // fixed-size asList result growable.
        String value = fields.getOrDefault(ref, "");
        return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\|")));
    }

    private static String text(Element parent, String tag) throws SAXException {
        // getTextContent joins all text below the child, nested elements included, and gives ""
        // for an empty element.
        return child(parent, tag).getTextContent();
    }

    /**
     * The item elements inside the parent's list element, e.g. the weaknesses of a threat.
     */
    private static List<Element> items(Element parent, String list, String item) throws SAXException {
        // Only the first list wrapper is used; a missing wrapper throws, while an empty one gives
        // an empty list.
        return children(child(parent, list), item);
    }

    private static Element child(Element parent, String tag) throws SAXException {
        // Later children with the same tag are ignored; the message names both tags, e.g. "threat
        // has no riskRating".
        List<Element> found = children(parent, tag);
        if (found.isEmpty()) {
            throw new SAXException(parent.getTagName() + " has no " + tag);
        }
        return found.get(0);
    }

    /**
     * Direct children only: the same names stand at several depths (desc, references, weaknesses).
     */
    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comment and whitespace nodes between elements fail the instanceof check and
            // are skipped.
            if (n instanceof Element e && e.getTagName().equals(tag)) {
                found.add(e);
            }
        }
        return found;
    }
}
