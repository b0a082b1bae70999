/*
 * Opens the settings screen with the J key and drives it through console lines for mouse, keys and
 * typing, checking config fields, action-bar messages and the saved file. Widgets are found by
 * their shown label through Game.widget and clicked one pixel inside their top-left corner, so
 * labels double as locators and change with the UI language. Each test starts from Game.reset and
 * a freshly opened TranslatorScreen.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.click;
import static priberel.translatormod.Game.config;
import static priberel.translatormod.Game.input;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.until;
import static priberel.translatormod.Game.widget;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import priberel.translatormod.gui.HypixelFilterScreen;
import priberel.translatormod.gui.TranslatorScreen;
import priberel.translatormod.util.I18n;

/** The settings screens, opened with J and used with the mouse. */
class ScreenTest {
    @BeforeEach
    void openSettings() throws Exception {
        Game.reset();
        input("key J");
        // The key press only opens the screen on the next tick.
        Main.tick();
        assertInstanceOf(TranslatorScreen.class, Game.MC.screen);
    }

    private static String text(String key, Object... args) {
        return I18n.getString(key, args);
    }

    /** Types into the field and clicks the button on its row. */
    private static void typeAndSave(String field, String value) throws Exception {
        AbstractWidget box = widget(field);
        click(box);
        input("type " + value);
        // The row's button is the Button whose top equals the field's, so each row needs one
        // button aligned with its field.
        click(Game.MC.screen.children().stream().filter(w -> w instanceof Button && w.getY() == box.getY()).findFirst().orElseThrow());
    }

    @Test
    void jKeyOpensTheSettingsScreen() throws Exception {
        input("esc", "key J");
        // Escape closes the screen, and J alone opens nothing until a tick runs.
        assertEquals(null, Game.MC.screen);
        Main.tick();
        assertInstanceOf(TranslatorScreen.class, Game.MC.screen);
    }

    @Test
    void basicTabRefusesOnWithoutKeySavesTheKeyAndChecksUsage() throws Exception {
        // The enable toggle, labelled off, refuses without a key and says so on the action bar.
        click(widget(text("translatormod.toggle.enabled_off")));
        assertEquals(text("translatormod.command.on.no_api"), Game.overlay());
        assertFalse(config().enabled);
        // The typed key is trimmed on save.
        typeAndSave(text("translatormod.label.api_key"), " first ");
        assertEquals("first", config().apiKey);
        click(widget(text("translatormod.toggle.enabled_off")));
        assertTrue(config().enabled);
        // Typing into the key field and leaving with escape stores and writes the key without its
        // row button.
        click(widget(text("translatormod.label.api_key")));
        input("type " + Game.KEY, "esc");
        assertEquals(Game.KEY, config().apiKey);
        assertTrue(Files.readString(Game.CONFIG).contains(Game.KEY));

        input("/trt usage grows");
        until(() -> last().equals(text("translatormod.chat.translated", "[JA] usage grows")));
        input("key J");
        Main.tick();
        click(widget(text("translatormod.button.usage")));
        until(() -> last().contains(" / " + Game.QUOTA + " "));
        // Reads the used count before " / ", as in "11 / 1000000"; it must reach the 11 characters
        // of "usage grows" just translated.
        Matcher used = Pattern.compile("(\\d+) / ").matcher(last());
        assertTrue(used.find() && Long.parseLong(used.group(1)) >= "usage grows".length(), last());
    }

    @Test
    void rulesTabRefusesBadCodesAndTheHypixelScreenCyclesModes() throws Exception {
        click(widget(text("translatormod.tab.rules")));
        // Both XX and AUTO are refused as the receive target, upper-cased in the message.
        for (String bad : List.of("xx", "auto")) {
            typeAndSave("receiveLang", bad);
            assertEquals(text("translatormod.msg.invalid_lang", bad.toUpperCase()), Game.overlay());
        }
        // Tries AUTO on the /tr target before the valid saves of FR and DE that the asserts below
        // check.
        typeAndSave("trLang", "auto");
        typeAndSave("receiveLang", "fr");
        typeAndSave("trLang", "de");
        assertEquals("FR", config().receiveTargetLang);
        assertEquals("DE", config().trTargetLang);

        // The Hypixel toggle opens its own screen instead of switching; there the off toggle turns
        // the mode on.
        click(widget(text("translatormod.toggle.hypixel_off")));
        assertInstanceOf(HypixelFilterScreen.class, Game.MC.screen);
        click(widget(text("translatormod.hypixel.toggle_off")));
        assertTrue(config().hypixelMode);
        String all = text("translatormod.hypixel.channel.all");
        // Labels show the current mode: all chat goes CLICK to AUTO and back, while party goes
        // AUTO to CLICK to OFF.
        click(widget(text("translatormod.hypixel.mode.click", all)));
        assertEquals("AUTO", config().hypixelAllChat);
        click(widget(text("translatormod.hypixel.mode.auto", all)));
        assertEquals("CLICK", config().hypixelAllChat);
        String party = text("translatormod.hypixel.channel.party");
        click(widget(text("translatormod.hypixel.mode.auto", party)));
        click(widget(text("translatormod.hypixel.mode.click", party)));
        assertEquals("OFF", config().hypixelParty);
        assertTrue(Files.readString(Game.CONFIG).contains("\"hypixelParty\": \"OFF\""));
        click(widget(text("translatormod.button.back")));
        assertInstanceOf(TranslatorScreen.class, Game.MC.screen);
    }

    @Test
    void ignoreTabAddsAndRemovesWords() throws Exception {
        click(widget(text("translatormod.tab.ignore")));
        // The second entry differs only in case and is not added; the first spelling is kept.
        typeAndSave("ignoreWord", "gg");
        typeAndSave("ignoreWord", "GG");
        typeAndSave("ignoreWord", "lol");
        assertEquals(List.of("gg", "lol"), config().ignoreWords);
        // The x of the first entry: at the right of the list, which starts 8px below the field
        AbstractWidget add = widget(text("translatormod.button.add"));
        String firstX = "mouse " + (add.getX() + 34) + " " + (widget("ignoreWord").getY() + 28 + 11);
        input(firstX);
        assertEquals(List.of("lol"), config().ignoreWords);
        // The language tab shows no list, so a click where the x was removes nothing
        click(widget(text("translatormod.tab.language")));
        input(firstX);
        assertEquals(List.of("lol"), config().ignoreWords);
    }

    @Test
    void languageFilesHoldEveryKeyAndChoosingALanguageRelabelsTheScreen() throws Exception {
        // Collects every quoted translatormod key in the main sources, plus the key category, then
        // drops the file name and URL property that match the same pattern.
        Set<String> keys = new TreeSet<>(Set.of("key.category.translatormod.general"));
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Matcher m = Pattern.compile("\"((key\\.)?translatormod\\.[a-z0-9_.]+)\"").matcher(Files.readString(file));
                while (m.find()) keys.add(m.group(1));
            }
        }
        keys.removeAll(Set.of("translatormod.json", "translatormod.deepl.url"));
        assertEquals(119, keys.size());
        click(widget(text("translatormod.tab.language")));
        String language = text("translatormod.ui_lang.label", text("translatormod.ui_lang.auto"));
        // Ten clicks each land on a language with its own file, checked for exactly the collected
        // keys; the eleventh returns to AUTO.
        for (int i = 0; i < 10; i++) {
            click(widget(language));
            String code = config().uiLanguage.toLowerCase();
            Map<String, String> file = load(code);
            assertEquals(keys, file.keySet(), code);
            for (String template : file.values()) {
                // Only %s, %1$s-style and %% may remain, so a template with %d fails.
                assertTrue(template.replaceAll("%(\\d+\\$)?s|%%", "").indexOf('%') < 0, code + ": " + template);
            }
            // The screen is relabelled at once in the chosen language.
            assertInstanceOf(Button.class, widget(file.get("translatormod.tab.basic")));
            assertInstanceOf(Button.class, widget(file.get("translatormod.button.close")));
            // The next click target is the label in the new language, formatted with that
            // language's own name.
            language = String.format(file.get("translatormod.ui_lang.label"), file.get("translatormod.ui_lang." + code));
        }
        click(widget(language));
        assertEquals("AUTO", config().uiLanguage);
        assertInstanceOf(Button.class, widget(load("en_us").get("translatormod.tab.rules")));
    }

    private static Map<String, String> load(String code) throws Exception {
        // Reads a language file from the classpath resources as a flat key-to-text map.
        try (var in = ScreenTest.class.getResourceAsStream("/assets/translatormod/lang/" + code + ".json")) {
            return new Gson().<Map<String, String>>fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
    }
}
