/*
 * Shared base for the API tests: it empties and prepares the appdir once, starts the full Spring
 * Boot application with a MockMvc, and offers JSON helpers. call serializes a body, checks the
 * status and parses the reply. The get, post, put and delete helpers fix the expected status at
 * 200, and loadProjectWith and newProject build on postJson. setProperty rewrites the user config
 * file, so a value it sets stays in force for later tests in the same JVM until set again.
 */
package com.evnodor.editor;

import com.evnodor.editor.application.EvnoDorLibraryEditorApplication;
import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEProject;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.IRBaseElement;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs the application in a fresh appdir (the surefire property), made by the application's own
 * createFolders, and calls its routes through MockMvc.
 */
@SpringBootTest(classes = EvnoDorLibraryEditorApplication.class)
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    /**
     * One mapper both writes request bodies and reads replies; subclasses also use it to build and
     * convert models.
     */
    protected static final ObjectMapper json = new ObjectMapper();
    /**
     * Set only after a full preparation, so a repeated call leaves the folder as it is.
     */
    private static boolean prepared;

    static {
        // Runs when the class is initialized, once per JVM, and removes whatever an earlier run
        // left in appdir.
        prepareAppdir();
    }

    @Autowired
    protected MockMvc mvc;

    private static synchronized void prepareAppdir() {
        if (prepared) {
            return;
        }
        try {
            // A missing appdir property makes Paths.get fail; that, like any failure below, is
            // rethrown as IllegalStateException, which breaks initialization of every subclass.
            Path appdir = Paths.get(System.getProperty("appdir"));
            FileSystemUtils.deleteRecursively(appdir);
            Files.createDirectories(appdir);
            // invoke with a null target works only because createFolders is static; setAccessible
            // allows the call whatever its visibility.
            Method createFolders = EvnoDorLibraryEditorApplication.class.getDeclaredMethod("createFolders");
            createFolders.setAccessible(true);
            createFolders.invoke(null);
            prepared = true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a key of config/user_config.properties, which the application reads on every use.
     */
    protected static void setProperty(String key, String value) throws Exception {
        Properties properties = new Properties();
        Path file = Paths.get(ILEConstants.CONFIG_PROPERTIES_FILE);
        // The whole file is loaded and written back, so other keys survive; comments in it do not,
        // since Properties.store writes only the keys and a timestamp line.
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        properties.setProperty(key, value);
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, null);
        }
    }

    protected JsonNode call(MockHttpServletRequestBuilder request, Object body, ResultMatcher expected) throws Exception {
        if (body != null) {
            // A String body is sent as written, which lets newProject pass hand-made JSON; any
            // other object goes through Jackson.
            request.contentType(MediaType.APPLICATION_JSON).content(body instanceof String s ? s : json.writeValueAsString(body));
        }
        // andExpect throws an AssertionError on any other status before the body is read.
        String content = mvc.perform(request).andExpect(expected).andReturn().getResponse().getContentAsString();
        // An empty reply gives null rather than an empty node, so callers must check before
        // navigating it.
        return content.isEmpty() ? null : json.readTree(content);
    }

    protected JsonNode getJson(String url) throws Exception {
        return call(get(url), null, status().isOk());
    }

    protected JsonNode postJson(String url, Object body) throws Exception {
        return call(post(url), body, status().isOk());
    }

    protected JsonNode putJson(String url, Object body) throws Exception {
        return call(put(url), body, status().isOk());
    }

    protected JsonNode deleteJson(String url, Object body) throws Exception {
        return call(delete(url), body, status().isOk());
    }

    /**
     * Makes a project holding the versions the current one, through POST /project/load.
     */
    protected void loadProjectWith(String ref, ILEVersion... versions) throws Exception {
        ILEProject project = new ILEProject(new IRBaseElement(ref, ref, ""));
        for (ILEVersion v : versions) {
            // Versions are keyed by their name, so two with the same name leave only the last.
            project.getVersions().put(v.getVersion(), v);
        }
        postJson("/project/load", project);
    }

    /**
     * Makes a new empty project with the given ref the current one.
     */
    protected void newProject(String ref) throws Exception {
        // ref is pasted into the JSON text unescaped, so it must hold no quote or backslash.
        postJson("/project", "{\"ref\":\"" + ref + "\",\"name\":\"" + ref + "\",\"desc\":\"\"}");
    }
}
