package com.evnodor.editor.configuration;

import java.util.HashMap;

import org.springframework.boot.system.SystemProperties;

/**
 * Every path is built from the appdir property when the class loads. An unset property yields
 * paths starting with "null", which createFolders checks for.
 */
public class ILEConstants {
  /**
   * Location of the config properties
   */
  public static final String CONFIG_FOLDER = SystemProperties.get("appdir") + "/config";
  /**
   * Location of the output folder
   */
  public static final String OUTPUT_FOLDER = SystemProperties.get("appdir") + "/output";
  /**
   * Location of the projects
   */
  public static final String PROJECTS_FOLDER = SystemProperties.get("appdir") + "/projects";
  /**
   * Location of the versions
   */
  public static final String VERSIONS_FOLDER = SystemProperties.get("appdir") + "/versions";
  /**
   * Location of the properties file
   */
  public static final String CONFIG_PROPERTIES_FILE = SystemProperties.get("appdir") + "/config/user_config.properties";

  /**
   * Word list of the spellchecker, one word a line; the user provides it
   */
  public static final String DICTIONARY_FILE = SystemProperties.get("appdir") + "/config/dictionary.txt";
  /**
   * Words the spellchecker leaves alone, one word a line
   */
  public static final String DICTIONARY_EXCEPTIONS_FILE = SystemProperties.get("appdir") + "/config/dictionary_exceptions.txt";

  /**
   * A property key in user_config.properties, not a path.
   */
  public static final String MAIN_LIBRARY_FOLDER = "main-library-folder";
  /**
   * Maps non-ASCII code points to replacement strings
   */
  public static final HashMap<Integer, String> nonAsciiCodes = new HashMap<Integer, String>() {{
    // Keys are decimal Unicode code points. An empty replacement value removes the character.
    put(8220, "\"");
    put(8221, "\"");
    put(8216, "'");
    put(8217, "'");
    put(8211, "-");
    put(8212, "-");
    put(8208, "-");
    put(8804, "<=");
    put(9658, ">");
    put(10060, "X");
    put(9989, "V");
    put(8203, "");
    put(160, " ");
    put(228, "a");
    put(8239, " ");
    put(8594, "->");
    put(8209, "-");
    put(243, "o");
    put(10217, ">");
    put(8230, "...");
    put(8226, "*");
    put(215, "*");
    put(173, "/");
    put(8800, "!=");
    put(8805, ">=");
    put(8776, "~");
    put(8364, "€");
    put(8482, "(tm)");
    put(226, "a");
  }};
}
