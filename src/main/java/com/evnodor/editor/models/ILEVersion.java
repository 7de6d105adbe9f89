package com.evnodor.editor.models;

import com.evnodor.editor.models.elements.IRCategoryComponent;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRReference;
import com.evnodor.editor.models.elements.IRStandard;
import com.evnodor.editor.models.elements.IRSupportedStandard;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.reports.IRLibraryReport;
import com.evnodor.editor.models.reports.IRVersionReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Version representation
 */
@Data
public class ILEVersion implements Cloneable
{
  /**
   * Version name
   */
  private String version;

  /**
   * List of libraries
   */
  private HashMap<String, IRLibrary> libraries;

  /**
   * List of use cases
   */
  private HashMap<String, IRUseCase> usecases;

  /**
   * List of threats
   */
  private HashMap<String, IRThreat> threats;

  /**
   * List of weaknesses
   */
  private HashMap<String, IRWeakness> weaknesses;

  /**
   * List of controls
   */
  private HashMap<String, IRControl> controls;

  /**
   * List of categories
   */
  private HashMap<String, IRCategoryComponent> categories;

  /**
   * References of the version
   */
  private HashMap<String, IRReference> references;

  /**
   * Standards of the version
   */
  private HashMap<String, IRStandard> standards;

  /**
   * Standards supported in a version
   */
  private HashMap<String, IRSupportedStandard> supportedStandards;

  /**
   * Constructor
   */
  public ILEVersion() {}

  /**
   * Constructor
   *
   * @param version
   */
  public ILEVersion(String version) {
    // Every collection starts empty and non-null. The no-argument constructor leaves them all
    // null.
    this.version = version;
    libraries = new HashMap<>();
    usecases = new HashMap<>();
    threats = new HashMap<>();
    weaknesses = new HashMap<>();
    controls = new HashMap<>();
    categories = new HashMap<>();
    references = new HashMap<>();
    standards = new HashMap<>();
    supportedStandards = new HashMap<>();
  }

  /**
   * Return a library of the version
   *
   * @param library
   * @return Library or null if does not exist
   */
  public IRLibrary getLibrary(String library) {
    // Returns null when the library ref is unknown.
    return getLibraries().get(library);
  }

  /**
   * @return Clone of the version
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone is shallow: the clone shares every map and set with this version, so changing
    // one changes both.
    return super.clone();
  }

  /**
   * Return a library with a filename
   *
   * @param filename
   * @return Library or null if does not exist
   */
  public IRLibrary getLibraryWithFilename(String filename) {
    // The first library with that filename wins, in HashMap order. A library with a null filename
    // throws here.
    return getLibraries().values().stream().filter(x -> x.getFilename().equals(filename)).findFirst().orElse(null);
  }

  /**
   * Create a version report element to display into the website
   *
   * @return Version report
   */
  public IRVersionReport createVersionReport() {
    IRVersionReport report = new IRVersionReport();
    report.setVersion(getVersion());
    report.setNumLibraries(getLibraries().size());
    // Risk patterns are summed over all libraries, e.g. libraries with 3 and 5 patterns give 8.
    report.setNumRiskPatterns(libraries.values().stream().mapToInt(o -> o.getRiskPatterns().size()).sum());
    report.setNumUsecases(getUsecases().size());
    report.setNumThreats(getThreats().size());
    report.setNumWeaknesses(getWeaknesses().size());
    report.setNumControls(getControls().size());
    report.setNumReferences(getReferences().size());
    report.setNumStandards(getStandards().size());
    report.setNumCategories(getCategories().size());
    // Component definitions are summed across libraries in the same way as risk patterns.
    report.setNumComponents(libraries.values().stream().mapToInt(o -> o.getComponentDefinitions().size()).sum());

    List<IRLibraryReport> libraryReports = new ArrayList<>();
    // Library reports come in HashMap order, which is not stable between runs.
    for(Map.Entry<String, IRLibrary> l : libraries.entrySet()) {
      libraryReports.add(l.getValue().createLibraryReport());
    }

    report.setLibraryReport(libraryReports);
    return report;
  }

  /**
   * Generate a reference map from a library
   * First of all take the library and extract all reference refs
   * then it generates a hashmap based on the global reference data with these refs
   *
   * @param libraryRef
   * @return Reference map
   */
  public HashMap<String, IRReference> getListOfReferencesInLibrary(String libraryRef) {
    // The library must exist: an unknown ref makes getLibrary return null and this line throw.
    Set<String> threatsInLibrary = getLibrary(libraryRef).getListFromRelations("threats");
    Set<String> weaknessesInLibrary = getLibrary(libraryRef).getListFromRelations("weaknesses");
    Set<String> controlsInLibrary = getLibrary(libraryRef).getListFromRelations("controls");

    // A set, so a reference used by several elements is listed once. E.g. "R1" on a threat and a
    // control yields one entry.
    Set<String> references = new HashSet<>();
    // Threats
    for(String s : threatsInLibrary) {
      // Every threat ref in the library's relations must be in this version's threats map, or this
      // throws.
      references.addAll(getThreats().get(s).getReferences().values());
    }

    // Weaknesses
    for(String s : weaknessesInLibrary) {
      // Weaknesses contribute only the references of their test.
      references.addAll(getWeaknesses().get(s).getTest().getReferences().values());
    }

    // Controls
    for(String s : controlsInLibrary) {
      references.addAll(getControls().get(s).getReferences().values());
      // Controls contribute both their own references and those of their test.
      references.addAll(getControls().get(s).getTest().getReferences().values());
    }

    HashMap<String, IRReference> map = new HashMap<>();
    for(String s : references) {
      // A reference ref missing from the global references map is still added, with a null value.
      map.put(s, getReferences().get(s));
    }

    return map;
  }

  /**
   * Get list of standards in a library
   *
   * @param libraryRef
   * @return Map of supported standards
   */
  public HashMap<String, String> getListOfSupportedStandardsInLibrary(String libraryRef) {
    // Same precondition as above: the library ref must exist.
    Set<String> controlsInLibrary = getLibrary(libraryRef).getListFromRelations("controls");
    Set<String> standardsInControls = new HashSet<>();

    // All controls are scanned, and only those related to the library are kept.
    for(Map.Entry<String, IRControl> c : getControls().entrySet()) {
      if(controlsInLibrary.contains(c.getKey())) {
        for(String st : c.getValue().getStandards().values()) {
          standardsInControls.add(getStandards().get(st).getSupportedStandardRef());
        }
      }
    }

    HashMap<String, String> std = new HashMap<>();
    // Only registered supported standards are returned. Refs found in controls but not
    // registered are dropped.
    for(IRSupportedStandard st : getSupportedStandards().values()) {
      if(standardsInControls.contains(st.getSupportedStandardRef())) {
        std.put(st.getSupportedStandardRef(), st.getSupportedStandardName());
      }
    }

    return std;
  }
}
