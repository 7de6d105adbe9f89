/*
 * Tests the spellcheck endpoints under /version/v1/lib/spellcheck/: the misspelling suggestions
 * with their occurrences, the list of unknown words, and the endpoint that replaces a word, adds
 * it to the dictionary or excludes it. A thirteen-word dictionary is written in BeforeAll, and the
 * class-level DirtiesContext gives the class a context that reads it. Each test takes fullVersion,
 * puts chosen text into use case, threat, IRWeakness and control fields, loads it, and checks
 * which words come back and where.
 */
package com.evnodor.editor;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRThreat;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.annotation.DirtiesContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * SpellcheckService reads its word lists once, when the context starts: this class starts its own
 * context after writing the dictionary.
 */
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class SpellcheckApiTest extends ApiTestBase {

    /**
     * Ends with a slash so endpoint names can be appended directly.
     */
    private static final String URL = "/version/v1/lib/spellcheck/";

    @BeforeAll
    static void writeDictionary() throws Exception {
        // One word per line with a trailing newline; text words outside this list are the ones
        // expected to be reported.
        Files.writeString(Paths.get(ILEConstants.DICTIONARY_FILE), String.join("\n",
                "use", "case", "threat", "weakness", "control", "the", "user", "attacker", "reads", "data", "logs", "in", "an") + "\n");
    }

    /**
     * A project whose version v1 holds fullVersion's library "lib" with the given texts: use case
     * description, threat description, weakness test steps and control description.
     */
    private ILEVersion load(String ref, String usecase, String threat, String steps, String control) throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        v.getUsecases().values().forEach(x -> x.setDesc(usecase));
        v.getThreats().values().forEach(x -> x.setDesc(threat));
        v.getWeaknesses().values().forEach(x -> x.getTest().setSteps(steps));
        v.getControls().values().forEach(x -> x.setDesc(control));
        loadProjectWith(ref, v);
        return v;
    }

    /**
     * Returns the first item for the word, or null when the word is not reported at all.
     */
    private static JsonNode item(JsonNode items, String word) {
        for (JsonNode i : items) {
            if (i.get("word").asText().equals(word)) {
                return i;
            }
        }
        return null;
    }

    /**
     * fullVersion's maps hold one element each, so the first key is that element's uuid.
     */
    private static String uuid(Map<String, ?> elements) {
        return elements.keySet().iterator().next();
    }

    @Test
    void suggestionsListEachMisspelledWordWhereItOccurs() throws Exception {
        ILEVersion v = load("suggest", "the usre logs in the data the user reads in the logs the attacker reads", "an atacker reads the usre data",
                "the atacker logs in", "data");
        JsonNode items = getJson(URL + "suggestions");
        // Exactly two misspelled words, "usre" and "atacker", although each occurs in more than
        // one element.
        assertEquals(2, items.size());
        JsonNode usre = item(items, "usre");
        assertTrue(usre.get("suggestions").toString().contains("\"user\""));
        // An occurrence reads "#NAME#" plus the name and "#DESC#" plus the description, which is
        // expected cut short and ended with "...".
        assertEquals("#NAME#Use case#DESC#the usre logs in the data the user reads in the ...", usre.get("usecaseOcurrences").get(uuid(v.getUsecases())).asText());
        assertTrue(usre.get("threatOcurrences").has(uuid(v.getThreats())));
        // The IRWeakness occurrence has an empty description after "#DESC#" and its test steps
        // after "#TEST#".
        assertEquals("#NAME#Weakness#DESC##TEST#the atacker logs in", item(items, "atacker").get("weaknessOcurrences").get(uuid(v.getWeaknesses())).asText());
    }

    @Test
    void newWordsListsTheUnknownWordsOfTheWholeVersion() throws Exception {
        ILEVersion v = ProjectApiTest.fullVersion("v1", "lib");
        // "dta" sits only in a control's test steps, and "Thret" only in a threat that no relation
        // uses.
        v.getControls().values().forEach(x -> x.getTest().setSteps("the dta"));
        IRThreat unrelated = new IRThreat("T2", "Thret", "");
        v.getThreats().put(unrelated.getUuid(), unrelated);
        loadProjectWith("words", v);
        // The answer is plain text, one word per line, so it is read directly from the response
        // rather than as JSON.
        String words = mvc.perform(get(URL + "newWords")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // Both words count although one is unrelated to any library, and "Thret" keeps its capital
        // letter.
        assertEquals(Set.of("dta", "Thret"), Set.of(words.split("\n")));
    }

    @Test
    void fixReplacesAddsToTheDictionaryOrExcludes() throws Exception {
        ILEVersion v = load("fix", "the uzer logs in", "an atakcer reads the uzer data", "", "Kubernetes data");
        ObjectNode uzer = (ObjectNode) item(getJson(URL + "suggestions"), "uzer");
        // Setting replacement on a suggestion item and posting it returns the remaining
        // suggestions, no longer holding "uzer".
        uzer.put("replacement", "user");
        assertNull(item(postJson(URL + "fix", uzer), "uzer"));
        JsonNode version = getJson("/version/v1");
        assertEquals("the user logs in", version.get("usecases").get(uuid(v.getUsecases())).get("desc").asText());
        // The replacement is applied in every element, here the use case and the threat, while
        // "atakcer" is untouched.
        assertEquals("an atakcer reads the user data", version.get("threats").get(uuid(v.getThreats())).get("desc").asText());

        // addToDictionary appends the word to DICTIONARY_FILE, leaving "atakcer" as the only
        // suggestion.
        JsonNode left = postJson(URL + "fix", Map.of("word", "Kubernetes", "addToDictionary", true));
        assertEquals(1, left.size());
        assertEquals("atakcer", left.get(0).get("word").asText());
        assertTrue(Files.readAllLines(Paths.get(ILEConstants.DICTIONARY_FILE)).contains("Kubernetes"));
        // excludeWord writes the word to DICTIONARY_EXCEPTIONS_FILE and removes it from both the
        // suggestions and the new-word list.
        assertEquals(0, postJson(URL + "fix", Map.of("word", "atakcer", "excludeWord", true)).size());
        assertTrue(Files.readAllLines(Paths.get(ILEConstants.DICTIONARY_EXCEPTIONS_FILE)).contains("atakcer"));
        assertFalse(mvc.perform(get(URL + "newWords")).andReturn().getResponse().getContentAsString().contains("atakcer"));

        // A word with no replacement and no action is answered with 400, not the 5xx used
        // elsewhere.
        call(post(URL + "fix"), Map.of("word", "uzer"), status().isBadRequest());
    }
}
