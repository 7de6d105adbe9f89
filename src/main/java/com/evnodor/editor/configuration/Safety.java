package com.evnodor.editor.configuration;

/**
 * <p>Class that encapsulates a Regexp method that checks for malformed input strings containing special characters</p>
 */
public class Safety {
  /**
   *
   * @param inputString The string to check if it's safe
   * @return True if the string only contains letters, numbers, dash and dots
   */
  public static boolean isSafeInput(String inputString) {
    // matches() must cover the whole string. '+' makes the empty string fail, and a null input
    // throws NullPointerException.
    String pattern = "[A-Za-z0-9.-]+";
    return inputString.matches(pattern);
  }
}
