package com.evnodor.editor.configuration;

/**
 * <p>Contains all of the configs for generate an Excel report with all the Library data.</p>
 */
public class ExcelConstants {
  /**
   * Code used to divide lists of elements inside an Excel cell
   */
  public static final String SEPARATOR = "##IRIUS##";
  /**
   * Code used to divide lists of CSV elements inside an Excel cell
   */
  public static final String CSV_SEPARATOR = ",";

  /**
   * Color for the library property block header
   */
  public static final String LIBRARY_PROPERTY_HEADER = "2a6099";
  /**
   * Row colors for this block, as six-digit hex RGB values without a '#'.
   */
  public static final String LIBRARY_PROPERTY_COLOR_1 = "dee6ef";
  public static final String LIBRARY_PROPERTY_COLOR_2 = "b4c7dc";

  /**
   * Color for the library component block header
   */
  public static final String LIBRARY_COMPONENT_HEADER = "ff9900";
  public static final String LIBRARY_COMPONENT_COLOR_1 = "ffdbb6";
  public static final String LIBRARY_COMPONENT_COLOR_2 = "ffb66c";

  /**
   * Color for the library standard block header
   */
  public static final String LIBRARY_STANDARD_HEADER = "800080";
  public static final String LIBRARY_STANDARD_COLOR_1 = "e0c2cd";
  public static final String LIBRARY_STANDARD_COLOR_2 = "bf819e";

  /**
   * Color for the rule block header
   */
  public static final String RULE_HEADER = "2a6099";
  public static final String RULE_COLOR_1 = "dee6ef";
  public static final String RULE_COLOR_2 = "b4c7dc";

  /**
   * Color for the rule condition block header
   */
  public static final String RULE_CONDITION_HEADER = "ff9900";
  public static final String RULE_CONDITION_COLOR_1 = "ffdbb6";
  public static final String RULE_CONDITION_COLOR_2 = "ffb66c";

  /**
   * Color for the rule action block header
   */
  public static final String RULE_ACTION_HEADER = "800080";
  public static final String RULE_ACTION_COLOR_1 = "e0c2cd";
  public static final String RULE_ACTION_COLOR_2 = "bf819e";

  /**
   * Color for the risk pattern block header
   */
  public static final String RISK_PATTERN_HEADER = "2A6099";
  /**
   * The same colors as the rule block, written in upper case.
   */
  public static final String RISK_PATTERN_COLOR_1 = "DEE6EF";
  public static final String RISK_PATTERN_COLOR_2 = "B4C7DC";

  /**
   * Color for the use case block header
   */
  public static final String USE_CASE_HEADER = "800080";
  public static final String USE_CASE_COLOR_1 = "e0c2cd";
  public static final String USE_CASE_COLOR_2 = "bf819e";

  /**
   * Color for the threats block header
   */
  public static final String THREAT_HEADER = "ff0000";
  public static final String THREAT_COLOR_1 = "ffd7d7";
  public static final String THREAT_COLOR_2 = "ffa6a6";

  /**
   * Color for the weaknesses block header
   */
  public static final String WEAKNESS_HEADER = "38761d";
  public static final String WEAKNESS_COLOR_1 = "dde8cb";
  public static final String WEAKNESS_COLOR_2 = "afd095";

  /**
   * Color for the countermeasures block header
   */
  public static final String COUNTERMEASURE_HEADER = "ff9900";
  public static final String COUNTERMEASURE_COLOR_1 = "ffdbb6";
  public static final String COUNTERMEASURE_COLOR_2 = "ffb66c";

  /**
   * Order of the fields for components to print on the Excel
   */
  public static final int COMPONENTS_COMPONENT_NAME = 0;
  /**
   * Zero-based column positions. The values must stay distinct, or two fields land in the same
   * column.
   */
  public static final int COMPONENTS_COMPONENT_REF = 1;
  public static final int COMPONENTS_COMPONENT_DESC = 2;
  public static final int COMPONENTS_CATEGORY_NAME = 3;
  public static final int COMPONENTS_CATEGORY_REF = 4;
  public static final int COMPONENTS_CATEGORY_UUID = 5;
  public static final int COMPONENTS_RISK_PATTERNS = 6;
  public static final int COMPONENTS_VISIBLE = 7;
  /**
   * The UUID is the last column, after the visibility flag.
   */
  public static final int COMPONENTS_COMPONENT_UUID = 8;

  /**
   * Order of the fields for standards to print on the Excel
   */
  public static final int SUPPORTED_STANDARD_NAME = 0;
  /**
   * Zero-based column positions for the supported standards sheet.
   */
  public static final int SUPPORTED_STANDARD_REF = 1;
  public static final int SUPPORTED_STANDARD_UUID = 2;

  /**
   * Order of the fields for rules to print on the Excel
   */
  public static final int RULES_NAME = 0;
  /**
   * Zero-based column positions. Condition and action fields follow the rule's own name, module
   * and GUI columns.
   */
  public static final int RULES_MODULE = 1;
  public static final int RULES_GUI = 2;
  public static final int RULES_CONDITION_NAME = 3;
  public static final int RULES_CONDITION_VALUE = 4;
  public static final int RULES_CONDITION_FIELD = 5;
  public static final int RULES_ACTION_NAME = 6;
  public static final int RULES_ACTION_VALUE = 7;
  public static final int RULES_ACTION_PROJECT = 8;
  /**
   * One past the last field index (8), so it is the number of rule columns.
   */
  public static final int RULES_LAST_HEADER = 9;

  /**
   * Index of the last header of the risk pattern block
   */
  public static final int RISK_PATTERNS_LAST_HEADER = 34;

}
