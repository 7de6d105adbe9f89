package com.evnodor.editor.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Project representation
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IRLibraryEditorProject extends IRBaseElement
{
  /**
   * List of versions in a project
   */
  private List<IRLibraryEditorVersion> versions;

  /**
   * Constructor
   */
  public IRLibraryEditorProject() {}

  /**
   * Constructor
   *
   * @param element
   */
  public IRLibraryEditorProject(IRBaseElement element) {
    // Copies the base element data; the version list always starts empty.
    super(element);
    this.versions = new ArrayList<>();
  }

  /**
   * Get a version of the project
   *
   * @param versionRef
   * @return Version of the project
   */
  public IRLibraryEditorVersion getVersion(String versionRef) {
    // The first version whose name matches wins, or null. versions is only set by the element
    // constructor, so a project built with no arguments needs setVersions first.
    return versions.stream().filter(x -> x.getVersion().equals(versionRef)).findFirst().orElse(null);
  }

  /**
   * Create a new empty version
   *
   * @param versionRef
   * @return Version of the project
   */
  public IRLibraryEditorVersion createNewVersion(String versionRef) {
    // Version names are unique here: a name that already exists is rejected with null.
    if(getVersion(versionRef) == null) {
      IRLibraryEditorVersion version = new IRLibraryEditorVersion(versionRef);
      versions.add(version);
      return version;
    } else {
      return null;
    }
  }
}
