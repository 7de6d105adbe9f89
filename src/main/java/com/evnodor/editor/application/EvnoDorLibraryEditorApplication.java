/*
 * Prepares the on-disk layout under the appdir system property and then boots the Spring Boot
 * editor. The config folder and its default user_config.properties are written only when the
 * config folder is missing. The output, projects and versions folders are then created when
 * absent. All of this runs before Spring starts, so once the context is ready, initialize() can
 * read the config file through PropertiesManager and open the project it names, if any.
 */
package com.evnodor.editor.application;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.configuration.PropertiesManager;
import com.evnodor.editor.services.ProjectService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.EventListener;

/**
 * <p>Main class/entry point of the Library Editor application.</p>
 */
@SpringBootApplication
@ComponentScan(basePackages = "com.evnodor.editor")
public class EvnoDorLibraryEditorApplication {

  private static final Logger logger = LogManager.getLogger(EvnoDorLibraryEditorApplication.class);

  @Autowired
  private ProjectService project;

  /**
   * <p>Method that starts the application by setting up some configs and creating needed folders.</p>
   *
   * @param args The arguments
   */
  public static void main(String[] args) {

    // Set as a system property so Log4j picks the asynchronous logger context selector when it
    // builds its logger context.
    System.setProperty("Log4jContextSelector", "org.apache.logging.log4j.core.async.AsyncLoggerContextSelector");

    try {
      // Runs before Spring starts, so the config file already exists when the ready event triggers
      // initialize(); an IOException ends the process with status -1.
      createFolders();
    } catch (IOException e) {
      logger.error(e.getMessage());
      System.exit(-1);
    }

    SpringApplication application = new SpringApplication(EvnoDorLibraryEditorApplication.class);

    // The map stays empty, so no default properties are added and Spring uses only its usual
    // sources.
    Map<String, Object> map = new HashMap<>();

    application.setDefaultProperties(map);
    application.run(args);
    logger.info("EvnoDor Library Editor running!");
  }

  /**
   * <p>If the config file specified "load-project-on-startup" to a library file, this will automatically load that file as opened library</p>
   */
  @EventListener(ApplicationReadyEvent.class)
  public void initialize() {
    // PropertiesManager turns both a missing key and an empty value into null; the default file
    // writes this key as "", so a fresh install skips loading.
    String loadOnStartup = PropertiesManager.getProperty("load-project-on-startup");
    if (loadOnStartup != null) {
      try {
        // Only runtime exceptions are caught; on failure the stack trace and an error are logged
        // and the application keeps running with no project loaded.
        project.loadProjectFromFile(loadOnStartup);
      } catch (RuntimeException e) {
        e.printStackTrace();
        logger.error("Couldn't load project on startup");
      }
    }
  }

  /**
   * Utility method to copy a classpath resource into the config folder
   */
  private static void createResource(String filepath) throws IOException {
    // getResourceAsStream returns null when the classpath resource does not exist.
    InputStream inputStream = EvnoDorLibraryEditorApplication.class.getClassLoader().getResourceAsStream(filepath);

    Path destinationFolder = Paths.get(ILEConstants.CONFIG_FOLDER);
    if (!Files.exists(destinationFolder)) {
      Files.createDirectories(destinationFolder);
    }

    // The resource name is resolved inside the config folder, so "standards_info.xlsx" is written
    // to CONFIG_FOLDER/standards_info.xlsx.
    Path destinationFilePath = destinationFolder.resolve(filepath);
    File destinationFile = destinationFilePath.toFile();

    // Both streams are closed by the try-with-resources, including the input stream opened above.
    try (inputStream; OutputStream outputStream = Files.newOutputStream(destinationFile.toPath())) {
      byte[] buffer = new byte[1024];
      int bytesRead;
      assert inputStream != null;
      // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      // Copy failures are logged and not rethrown, so the caller carries on.
      logger.error(e.getMessage());
    }
  }

  /**
   * <p>Creates all of the folders needed by the application, such as config, outputs, projects and versions.</p>
   */
  private static void createFolders() throws IOException {
    logger.debug("Checking necessary folders...");
    File folder = new File(ILEConstants.CONFIG_FOLDER);

    // SystemProperties.get returns null when appdir is unset, and string concatenation turns that
    // into a path starting with "null/config", which stops startup here.
    if (ILEConstants.CONFIG_FOLDER.contains("null")) {
      logger.error("Null config folder");
      System.exit(-1);
    }

    boolean isDirectoryCreated = folder.exists();

    // Default settings and the standards workbook are written only on the first run, when the
    // config folder does not exist yet; an existing config folder is left untouched.
    if (!folder.exists()) {
      logger.info("No config folder found. Initializing config properties");
      // mkdir creates only the last directory, so the appdir directory itself must already exist.
      isDirectoryCreated = folder.mkdir();
      Properties properties = new Properties();
      properties.setProperty("show-mitigation-values-on-changelog", "false");
      properties.setProperty("load-project-on-startup", "");
      properties.setProperty(ILEConstants.MAIN_LIBRARY_FOLDER, "");

      try (OutputStream outputStream = Files.newOutputStream(Paths.get(ILEConstants.CONFIG_PROPERTIES_FILE))) {
        properties.store(outputStream, "Default");
      } catch (IOException e) {
        logger.error(e.getMessage());
      }
      createResource("standards_info.xlsx");

      logger.debug("{} created!", ILEConstants.CONFIG_FOLDER);
    }

    // Each of these folders is created with mkdir only when missing, and existing folders are left
    // as they are.
    List<String> paths = new ArrayList<>(Arrays.asList(ILEConstants.OUTPUT_FOLDER, ILEConstants.PROJECTS_FOLDER, ILEConstants.VERSIONS_FOLDER));

    for (String path : paths) {
      File pathFolder = new File(path);
      boolean pathCreated = pathFolder.exists();
      if (!pathCreated) {
        pathCreated = pathFolder.mkdir();
        if (pathCreated) {
          logger.debug("{} created!", path);
        }
      }
      if (isDirectoryCreated) {
        logger.debug("{} folder already created", path);
      }
    }
  }
}
