package com.evnodor.editor.models;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Project representation
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ILEProject extends IRBaseElement
{
  /**
   * List of versions in a project
   */
  private HashMap<String, ILEVersion> versions;

  /**
   * Constructor
   */
  public ILEProject() {}

  /**
   * Constructor
   *
   * @param element
   */
  public ILEProject(IRBaseElement element) {
    // Copies the base element data; the version list always starts empty.
    super(element);
    this.versions = new HashMap<>();
  }

  /**
   * Get a version of the project
   *
   * @param versionRef
   * @return Version of the project
   */
  public ILEVersion getVersion(String versionRef) {
    // Null when no version has that name. versions is only set by the element
    // constructor, so a project built with no arguments needs setVersions first.
    return versions.get(versionRef);
  }

  /**
   * Create a new empty version
   *
   * @param versionRef
   * @return Version of the project
   */
  public ILEVersion createNewVersion(String versionRef) {
    // Version names are unique here: a name that already exists is rejected with null.
    if(getVersion(versionRef) == null) {
      ILEVersion version = new ILEVersion(versionRef);
      versions.put(versionRef, version);
      return version;
    } else {
      return null;
    }
  }
}
