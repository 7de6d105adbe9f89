package com.evnodor.editor.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Utility class used to parse data from the user_config.properties file</p>
 */
public class PropertiesManager {
  private static final Logger logger = LogManager.getLogger(PropertiesManager.class);

  /**
   * Retrieves property from the user_config properties file
   * @param key The property to retrieve
   * @return The value of the property, or null if it is missing or empty
   */
  public static String getProperty(String key) {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(new File(ILEConstants.CONFIG_PROPERTIES_FILE).toPath())) {
      // The file is read again on every call, so edits are seen without a restart.
      props.load(in);
      String prop = props.getProperty(key);
      // Empty values are treated as missing, so callers only need a null check.
      if (prop == null || prop.isEmpty()) {
        return null;
      }
      return props.getProperty(key);
    } catch (IOException e) {
      logger.error("config.properties couldn't be loaded or property not found: {}", e.getMessage());
      return null;
    }
  }
}
