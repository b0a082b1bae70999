/*
 * Checks that TranslatorConfig survives a restart by writing JSON to Game.CONFIG and building a
 * fresh instance from it. loadFrom clears the singleton and deletes the file through Game.reset
 * before writing, so getInstance reads exactly the given text.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import priberel.translatormod.config.TranslatorConfig;

/** The config file, loaded again as at the next start. */
class ConfigTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    private static TranslatorConfig loadFrom(String json) throws Exception {
        Game.reset();
        Files.writeString(Game.CONFIG, json);
        return TranslatorConfig.getInstance();
    }

    @Test
    void valuesAreSavedAndLoadedAgain() throws Exception {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // The key is saved trimmed and rule codes upper-cased, as the loaded values show.
        config.setApiKey(" key:fx ");
        config.putRule("ko", "en-gb");
        config.addIgnoreWord("gg");
        config.hypixelDM = "OFF";
        config.uiLanguage = "DE_DE";
        config.save();
        String saved = Files.readString(Game.CONFIG);
        TranslatorConfig loaded = loadFrom(saved);
        assertEquals("key:fx", loaded.apiKey);
        assertEquals(Map.of("KO", "EN-GB"), loaded.rules);
        assertEquals(List.of("gg"), loaded.ignoreWords);
        assertEquals("OFF", loaded.hypixelDM);
        assertEquals("DE_DE", loaded.uiLanguage);
    }

    @Test
    void badValuesAreReset() throws Exception {
        // Each invalid value falls back: a null key to empty, null rules to none, AUTO or an
        // unknown code as target to JA or EN, an unknown UI language to AUTO.
        TranslatorConfig config = loadFrom("{\"apiKey\": null, \"rules\": null, \"receiveTargetLang\": \"auto\","
                + " \"trTargetLang\": \"xx\", \"uiLanguage\": \"klingon\", \"hypixelParty\": \"BOGUS\","
                + " \"hypixelAllChat\": \"OFF\", \"hypixelGuild\": \"OFF\"}");
        assertEquals("", config.apiKey);
        assertTrue(config.rules.isEmpty());
        assertEquals("JA", config.receiveTargetLang);
        assertEquals("EN", config.trTargetLang);
        assertEquals("AUTO", config.uiLanguage);
        assertEquals("AUTO", config.hypixelParty);
        // OFF is kept for the guild channel but not for all chat, which falls back to CLICK.
        assertEquals("CLICK", config.hypixelAllChat);
        assertEquals("OFF", config.hypixelGuild);
    }

    @Test
    void aCorruptFileIsMovedAsideAndReplacedByDefaults() throws Exception {
        // The truncated JSON is kept verbatim in the .bak file, and defaults are loaded and
        // written back.
        TranslatorConfig config = loadFrom("{\"enabled\": tru");
        Path backup = Game.CONFIG.resolveSibling("translatormod.json.bak");
        assertEquals("{\"enabled\": tru", Files.readString(backup));
        assertFalse(config.enabled);
        assertTrue(Files.readString(Game.CONFIG).contains("\"receiveTargetLang\": \"JA\""));
        // Removes the backup this test made.
        Files.delete(backup);
    }
}
