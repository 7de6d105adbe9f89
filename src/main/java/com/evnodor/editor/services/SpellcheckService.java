/*
 * Spell-checks the free text (names, descriptions and test steps) of use cases, threats,
 * weaknesses and controls in an ILEVersion, using a SpellChecker built over a word-list dictionary
 * and skipping words held in an exceptions set. getSuggestions reports misspelled words only for
 * entities a library references, as one IRSpellCheckItem per word with suggestions and a context
 * snippet per entity uuid. getListOfNewPossibleWords lists misspelled words across the whole
 * version. fixMispelledWord applies the user's choice for one item: add the word to the
 * dictionary, add it to the exceptions, or replace it in every entity recorded on the item. The
 * dictionary, exception set and checker are built once in the constructor and shared by all calls,
 * and both word files are appended to so those choices are still there after a restart.
 */
package com.evnodor.editor.services;

import com.evnodor.editor.configuration.ILEConstants;
import com.evnodor.editor.models.ILEVersion;
import com.evnodor.editor.models.elements.IRControl;
import com.evnodor.editor.models.elements.IRLibrary;
import com.evnodor.editor.models.elements.IRThreat;
import com.evnodor.editor.models.elements.IRUseCase;
import com.evnodor.editor.models.elements.IRWeakness;
import com.evnodor.editor.models.reports.IRSpellCheckItem;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellCheckEvent;
import com.swabunga.spell.event.SpellCheckListener;
import com.swabunga.spell.event.SpellChecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Spring service whose listener callback, registered in the constructor, receives the checker's
 * error events; the checks in this class call isCorrect directly and read no events.
 */
@Service
public class SpellcheckService implements SpellCheckListener {

    private final static Logger logger = LogManager.getLogger(SpellcheckService.class);

    /**
     * Backing word store for spellChecker, loaded from DICTIONARY_FILE, or an empty dictionary if
     * that file cannot be read.
     */
    private SpellDictionaryHashMap dictionaryHashMap;

    /**
     * Words never reported as misspelled, one per line of DICTIONARY_EXCEPTIONS_FILE; it grows at
     * runtime when fixMispelledWord excludes a word. Lookups are exact string matches, so letter
     * case counts.
     */
    private HashSet<String> exceptionWords;

    private SpellChecker spellChecker;

    public SpellcheckService() {
        File dict = new File(ILEConstants.DICTIONARY_FILE);
        try {
            dictionaryHashMap = new SpellDictionaryHashMap(dict);
        } catch (IOException e) {
            // If the dictionary file is missing or unreadable, an empty dictionary is used, so
            // every word will fail isCorrect until words are added.
            try {
                dictionaryHashMap = new SpellDictionaryHashMap();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        exceptionWords = new HashSet<>();
        // A missing exceptions file is not an error; the set just stays empty until the first word
        // is excluded.
        if (Files.exists(Paths.get(ILEConstants.DICTIONARY_EXCEPTIONS_FILE))) {
            try (Stream<String> lines = Files.lines(Paths.get(ILEConstants.DICTIONARY_EXCEPTIONS_FILE), Charset.defaultCharset())) {
                // Each line is stored as-is with no trimming, so a line with trailing spaces will
                // not match a token.
                lines.forEach(x -> exceptionWords.add(x));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The checker is built only after the dictionary exists, because it wraps that dictionary
        // and addToDictionary later writes through it.
        spellChecker = new SpellChecker(dictionaryHashMap);
        spellChecker.addSpellCheckListener(this);
    }

    /**
     * Adds each misspelled word of text, with its suggestions, to map. Callers pass one map over
     * several texts, so a word already in it is skipped rather than checked and looked up again.
     */
    private void getSuggestionsForText(String text, HashMap<String, List<String>> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        spellChecker.reset();

        // Splits on single spaces only, so punctuation stays attached: "Cross-site scripting,
        // attack" gives "Cross-site", "scripting," and "attack", and only "attack" can pass the
        // letters-only test below. Double spaces produce empty tokens.
        String[] words = text.split(" ");

        for (String word : words) {
            // isCorrect runs first on every token, including empty ones. A token is kept only if
            // it is unknown, not already collected, not an exception and not empty.
            if (!spellChecker.isCorrect(word) && !map.containsKey(word) && !exceptionWords.contains(word) && !"".equals(word)) {
                // Only tokens made purely of ASCII letters are reported, so words with digits,
                // hyphens, apostrophes, accents or trailing punctuation are never flagged.
                if (word.matches("[A-Za-z]+")) {
                    map.put(word, getSuggestionsForWord(word));
                }
            }
        }
    }

    private List<String> getSuggestionsForWord(String misspelledWord) {
        // Asks the checker for candidates with a threshold of 2 and keeps their text in the order
        // returned; the list may be empty.
        List<Word> suggestionWordList = spellChecker.getSuggestions(misspelledWord, 2);
        List<String> suggestions = new ArrayList<>();
        for (Word suggestion : suggestionWordList) {
            suggestions.add(suggestion.getWord());
        }
        return suggestions;
    }

    @Override
    public void spellingError(SpellCheckEvent event) {
        // Any error event marks the word as ignored, so a checking run goes on without waiting for
        // a correction.
        event.ignoreWord(true);
    }

    protected List<IRSpellCheckItem> getSuggestions(ILEVersion version, IRLibrary l) {

        // Only entities referenced by the library's relations are checked here, looked up by uuid
        // in the version.
        Set<String> usecases = l.getListFromRelations("usecases");
        Set<String> threats = l.getListFromRelations("threats");
        Set<String> weaknesses = l.getListFromRelations("weaknesses");
        Set<String> controls = l.getListFromRelations("controls");

        // Keyed by word, so each misspelled word yields one item across all entity types. Its
        // occurrences are grouped per type and per entity uuid.
        HashMap<String, IRSpellCheckItem> spellCheckItemHashMap = new HashMap<>();

        for (String r : usecases) {
            IRUseCase c = version.getUsecases().get(r);
            // A fresh map per entity, so a word is detected once per entity, but again in every
            // other entity that contains it.
            HashMap<String, List<String>> s = new HashMap<>();

            // Check name and description and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            // Combined text used only for context snippets; the markers show which field a snippet
            // came from, e.g. name "Login" and description "Usr logs in" give
            // "#NAME#Login#DESC#Usr logs in".
            String allText = "#NAME#" + c.getName() + "#DESC#" + c.getDesc();
            for (Map.Entry<String, List<String>> entry : s.entrySet()) {
                // The snippet is built around the first place the word appears in the combined
                // text, which may be inside a longer word.
                String ocurrence = getOcurrence(allText, entry.getKey());
                // Add suggestions to the list
                if (!spellCheckItemHashMap.containsKey(entry.getKey())) {
                    // The first entity to contain a word creates its item and fixes its
                    // suggestions. Later entities, of this or any other type, only add their uuid
                    // and snippet.
                    IRSpellCheckItem sp = new IRSpellCheckItem(entry.getKey());
                    sp.setSuggestions(entry.getValue());
                    sp.getUsecaseOcurrences().put(c.getUuid(), ocurrence);
                    spellCheckItemHashMap.put(entry.getKey(), sp);
                } else {
                    spellCheckItemHashMap.get(entry.getKey()).getUsecaseOcurrences().put(c.getUuid(), ocurrence);
                }
            }
        }

        // Same pattern as for use cases; each uuid must exist in the version's threat map.
        for (String r : threats) {
            IRThreat c = version.getThreats().get(r);
            HashMap<String, List<String>> s = new HashMap<>();

            // Check name and description and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            String allText = "#NAME#" + c.getName() + "#DESC#" + c.getDesc();
            for (Map.Entry<String, List<String>> entry : s.entrySet()) {
                String ocurrence = getOcurrence(allText, entry.getKey());
                // Add suggestions to the list
                if (!spellCheckItemHashMap.containsKey(entry.getKey())) {
                    IRSpellCheckItem sp = new IRSpellCheckItem(entry.getKey());
                    sp.setSuggestions(entry.getValue());
                    sp.getThreatOcurrences().put(c.getUuid(), ocurrence);
                    spellCheckItemHashMap.put(entry.getKey(), sp);
                } else {
                    spellCheckItemHashMap.get(entry.getKey()).getThreatOcurrences().put(c.getUuid(), ocurrence);
                }
            }
        }

        // Weaknesses also have their test steps checked, so getTest() must be non-null for every
        // referenced weakness.
        for (String r : weaknesses) {
            IRWeakness c = version.getWeaknesses().get(r);
            HashMap<String, List<String>> s = new HashMap<>();

            // Check name, description and test steps and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            getSuggestionsForText(c.getTest().getSteps(), s);
            String allText = "#NAME#" + c.getName() + "#DESC#" + c.getDesc() + "#TEST#" + c.getTest().getSteps();
            for (Map.Entry<String, List<String>> entry : s.entrySet()) {
                String ocurrence = getOcurrence(allText, entry.getKey());
                // Add suggestions to the list
                if (!spellCheckItemHashMap.containsKey(entry.getKey())) {
                    IRSpellCheckItem sp = new IRSpellCheckItem(entry.getKey());
                    sp.setSuggestions(entry.getValue());
                    sp.getWeaknessOcurrences().put(c.getUuid(), ocurrence);
                    spellCheckItemHashMap.put(entry.getKey(), sp);
                } else {
                    spellCheckItemHashMap.get(entry.getKey()).getWeaknessOcurrences().put(c.getUuid(), ocurrence);
                }
            }
        }

        // Same as weaknesses, name, description and test steps, for each referenced control.
        for (String r : controls) {
            IRControl c = version.getControls().get(r);
            HashMap<String, List<String>> s = new HashMap<>();

            // Check name, description and test steps and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            getSuggestionsForText(c.getTest().getSteps(), s);
            String allText = "#NAME#" + c.getName() + "#DESC#" + c.getDesc() + "#TEST#" + c.getTest().getSteps();
            for (Map.Entry<String, List<String>> entry : s.entrySet()) {
                String ocurrence = getOcurrence(allText, entry.getKey());
                // Add suggestions to the list
                if (!spellCheckItemHashMap.containsKey(entry.getKey())) {
                    IRSpellCheckItem sp = new IRSpellCheckItem(entry.getKey());
                    sp.setSuggestions(entry.getValue());
                    sp.getControlOcurrences().put(c.getUuid(), ocurrence);
                    spellCheckItemHashMap.put(entry.getKey(), sp);
                } else {
                    spellCheckItemHashMap.get(entry.getKey()).getControlOcurrences().put(c.getUuid(), ocurrence);
                }
            }
        }

        // The order of the returned items follows HashMap iteration, not the order of words in the
        // text.
        return new ArrayList<>(spellCheckItemHashMap.values());
    }

    /**
     * Unlike getSuggestions, this scans every entity in the version regardless of the library, and
     * uses one map for all of them. Each misspelled word therefore appears once.
     */
    protected String getListOfNewPossibleWords(ILEVersion version, IRLibrary l) {
        HashMap<String, List<String>> s = new HashMap<>();
        for (IRUseCase c : version.getUsecases().values()) {
            // Check name and description and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
        }

        for (IRThreat c : version.getThreats().values()) {
            // Check name and description and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
        }

        for (IRWeakness c : version.getWeaknesses().values()) {
            // Check name, description and test steps and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            getSuggestionsForText(c.getTest().getSteps(), s);
        }

        for (IRControl c : version.getControls().values()) {
            // Check name, description and test steps and get suggestions
            getSuggestionsForText(c.getName(), s);
            getSuggestionsForText(c.getDesc(), s);
            getSuggestionsForText(c.getTest().getSteps(), s);
        }

        StringBuilder sb = new StringBuilder();
        // One word per line with a trailing newline, e.g. "Usr\nteh\n"; returns an empty string
        // when nothing is misspelled. The order follows the HashMap.
        for (String ca : s.keySet()) {
            sb.append(ca).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns up to 40 characters on each side of the first match, with "..." marking each side
     * that was cut. With a text of length 100 and a 5-letter key at index 50, the result is "..."
     * + chars 10 to 94 + "...". With the key at index 10, it is chars 0 to 54 + "...".
     */
    private String getOcurrence(String allText, String key) {
        int index = allText.indexOf(key);
        int space = 40;
        String ocurrence = allText.substring(Math.max(0, index - space), Math.min(allText.length(), index + key.length() + space));
        // The later checks overwrite earlier ones, so the most specific case, ellipses on both
        // sides, wins.
        if (index - space >= 0) {
            ocurrence = "..." + allText.substring(index - space, Math.min(allText.length(), index + key.length() + space));
        }

        // Strictly less than: when the window ends exactly at the end of the text, no trailing
        // "..." is added.
        if ((index + key.length() + space) < allText.length()) {
            ocurrence = allText.substring(Math.max(0, index - space), index + key.length() + space) + "...";
        }

        if ((index - space >= 0) && index + key.length() + space < allText.length()) {
            ocurrence = "..." + allText.substring(index - space, index + key.length() + space) + "...";
        }
        return ocurrence;
    }

    /**
     * Checks the three actions in a fixed order: adding to the dictionary comes before excluding,
     * and excluding comes before replacing, so only one action runs per call. Returns true when a
     * word file was appended to or a replacement pass ran.
     */
    protected boolean fixMispelledWord(ILEVersion version, IRLibrary l, IRSpellCheckItem item) {

        boolean result = false;
        // Check if the word must be added to the dictionary
        if (item.isAddToDictionary()) {
            // The word is added in memory first, so it is accepted for the rest of this run even
            // if the file write below fails and the method returns false.
            spellChecker.addToDictionary(item.getWord());
            try {
                // Opened in append mode, and one word per line matches the format read back from
                // the same file at startup.
                FileWriter fw = new FileWriter(ILEConstants.DICTIONARY_FILE, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(item.getWord());
                bw.write("\n");
                bw.close();
                logger.info("Added " + item.getWord() + " to dictionary");
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (item.isExcludeWord()) {
            // Excluded in memory first, then persisted with the same one-word-per-line format the
            // constructor reads.
            exceptionWords.add(item.getWord());
            try {
                FileWriter fw = new FileWriter(ILEConstants.DICTIONARY_EXCEPTIONS_FILE, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(item.getWord());
                bw.write("\n");
                bw.close();
                logger.info("Added " + item.getWord() + " to exceptions");
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (item.getReplacement() != null && !item.getReplacement().isEmpty()) {
            // Apply the replacement in all the ocurrences of each associated entity
            for (String r : item.getUsecaseOcurrences().keySet()) {
                // Every uuid recorded on the item must still be present in the version, since the
                // entity is looked up again here.
                IRUseCase c = version.getUsecases().get(r);
                if (c.getName().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on name");
                    // String.replace swaps every literal match, including matches inside longer
                    // words. Replacing "teh" with "the" also turns "tehnical" into "thenical".
                    c.setName(c.getName().replace(item.getWord(), item.getReplacement()));
                }
                if (c.getDesc().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on description");
                    c.setDesc(c.getDesc().replace(item.getWord(), item.getReplacement()));
                }
            }
            for (String r : item.getThreatOcurrences().keySet()) {
                IRThreat c = version.getThreats().get(r);
                if (c.getName().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on name");
                    c.setName(c.getName().replace(item.getWord(), item.getReplacement()));
                }
                if (c.getDesc().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on description");
                    c.setDesc(c.getDesc().replace(item.getWord(), item.getReplacement()));
                }
            }
            for (String r : item.getWeaknessOcurrences().keySet()) {
                IRWeakness c = version.getWeaknesses().get(r);
                if (c.getName().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on name");
                    c.setName(c.getName().replace(item.getWord(), item.getReplacement()));
                }
                if (c.getDesc().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on description");
                    c.setDesc(c.getDesc().replace(item.getWord(), item.getReplacement()));
                }
                // Test steps are changed for weaknesses and controls only, the same fields that
                // were checked for them.
                if (c.getTest().getSteps().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on test steps");
                    c.getTest().setSteps(c.getTest().getSteps().replace(item.getWord(), item.getReplacement()));
                }
            }
            for (String r : item.getControlOcurrences().keySet()) {
                IRControl c = version.getControls().get(r);
                if (c.getName().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on name");
                    c.setName(c.getName().replace(item.getWord(), item.getReplacement()));
                }
                if (c.getDesc().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on description");
                    c.setDesc(c.getDesc().replace(item.getWord(), item.getReplacement()));
                }
                if (c.getTest().getSteps().contains(item.getWord())) {
                    logger.info(c.getRef() + ": Replacing " + item.getWord() + " with " + item.getReplacement() + " on test steps");
                    c.getTest().setSteps(c.getTest().getSteps().replace(item.getWord(), item.getReplacement()));
                }
            }
            // True once the pass has run, even if no field actually contained the word any more.
            result = true;
        } else {
            // Reached when neither flag is set and the replacement is missing or empty.
            logger.error("No replacement found");
        }

        return result;
    }
}
