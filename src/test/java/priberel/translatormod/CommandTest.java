/*
 * Types the client commands through Game.input and checks the chat replies, the config fields and
 * the saved file, awaiting later results with until. Tests that reach DeepL store the key the
 * local server accepts; some start a server from Game.deepL with a chosen status, body and delay,
 * which redirects the translatormod.deepl.url property until it is set back. Each test starts from
 * Game.reset, so config, cache, chat and action bar are fresh.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.config;
import static priberel.translatormod.Game.input;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.until;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import priberel.translatormod.util.I18n;

/** The client commands, typed into chat. */
class CommandTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
    }

    private static String text(String key, Object... args) {
        return I18n.getString(key, args);
    }

    @Test
    void translateAndHelpPrintTheHelpLines() throws Exception {
        input("/translate", "/translate help");
        // Each of the two commands prints nine lines, so index 9 is the second header and 17 is
        // its last line.
        assertEquals(18, chat().size());
        assertEquals(text("translatormod.command.help.header"), chat().get(9));
        assertEquals(text("translatormod.command.help.gui"), chat().get(17));
        assertTrue(chat().stream().allMatch(line -> line.startsWith(text("translatormod.msg.prefix"))));
    }

    @Test
    void keyIsStoredAndShownMaskedInStatus() throws Exception {
        // Spaces around the key are trimmed, and below a leading "DeepL-Auth-Key " word is
        // dropped, keeping "secret:fx".
        input("/translate key   abcd1234  ");
        assertEquals("abcd1234", config().apiKey);
        input("/translate key DeepL-Auth-Key secret:fx", "/translate rule add ko en", "/translate status");
        assertEquals("secret:fx", config().apiKey);
        assertTrue(Files.readString(Game.CONFIG).contains("\"secret:fx\""));
        String status = last();
        // Status shows only the last four characters of the key, "t:fx", and must not contain the
        // rest.
        assertTrue(status.contains(text("translatormod.command.status.api_key_set", "t:fx")), status);
        assertFalse(status.contains("secret"));
        assertTrue(status.contains(text("translatormod.command.status.state", "§cOFF")));
        assertTrue(status.contains(text("translatormod.command.status.rules_entry", "KO", "EN")));
    }

    @Test
    void onNeedsAKeyAndOnOffAreSaved() throws Exception {
        // Without a key the on command is refused and nothing is enabled.
        input("/translate on");
        assertEquals(text("translatormod.command.on.no_api"), last());
        assertFalse(config().enabled);
        input("/translate key " + Game.KEY, "/translate on");
        assertTrue(config().enabled);
        // On and off each write the config file at once, as reading it back shows.
        assertTrue(Files.readString(Game.CONFIG).contains("\"enabled\": true"));
        input("/translate off");
        assertEquals(text("translatormod.command.off.success"), last());
        assertTrue(Files.readString(Game.CONFIG).contains("\"enabled\": false"));
    }

    @Test
    void rulesAreAddedRemovedAndListed() throws Exception {
        // Codes are upper-cased before checking; AUTO is refused as a target but accepted as a
        // source, and regional EN-US is accepted as a target.
        input("/translate rule add en xx");
        assertEquals(text("translatormod.command.rule.invalid_to", "XX"), last());
        input("/translate rule add zz ja");
        assertEquals(text("translatormod.command.rule.invalid_from", "ZZ"), last());
        input("/translate rule add en auto");
        assertEquals(text("translatormod.command.rule.invalid_to", "AUTO"), last());
        input("/translate rule add auto ja", "/translate rule add ko en-us");
        assertEquals(Map.of("AUTO", "JA", "KO", "EN-US"), config().rules);
        input("/translate rule list");
        assertEquals(text("translatormod.command.rule.list_header") + text("translatormod.command.rule.list_entry", "AUTO", "JA")
                + text("translatormod.command.rule.list_entry", "KO", "EN-US"), last());
        // The second remove of the same source reports it as not found.
        input("/translate rule remove ko", "/translate rule remove ko");
        assertEquals(text("translatormod.command.rule.remove_not_found", "KO"), last());
        assertEquals(Map.of("AUTO", "JA"), config().rules);
    }

    /**
     * Posts a tooltip of literal lines on the NeoForge bus, as hovering an item would, and returns
     * the lines the listeners leave.
     */
    private static List<String> hover(String... lines) {
        List<Component> tooltip = new java.util.ArrayList<>();
        for (String line : lines) tooltip.add(Component.literal(line));
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(tooltip)).getToolTip().stream().map(Component::getString).toList();
    }

    @Test
    void tooltipsAreShownTranslatedWhileOn() throws Exception {
        input("/translate key " + Game.KEY, "/translate on", "/translate tooltip off");
        assertFalse(config().translateTooltips);
        assertEquals(List.of("Stone Sword", "12"), hover("Stone Sword", "12"));
        input("/translate tooltip on");
        assertEquals(text("translatormod.command.tooltip.state", "§aON"), last());
        // The first hover only starts the request and shows the original; the translation appears
        // on a later hover, and the number line "12" stays as is.
        assertEquals(List.of("Stone Sword", "12"), hover("Stone Sword", "12"));
        until(() -> hover("Stone Sword", "12").equals(List.of("[JA] Stone Sword", "12")));
    }

    @Test
    void waitMessageForATextAlreadyUnderWay() throws Exception {
        input("/translate key " + Game.KEY);
        // Delays its answer by 1500 ms, so the first /trt is still under way when the same text is
        // asked again.
        HttpServer slow = Game.deepL(200, "{\"translations\":[{\"detected_source_language\":\"EN\",\"text\":\"[JA] slow\"}]}", 1500);
        try {
            // With waitmsg off the repeated request prints nothing, so the last line stays the
            // waitmsg reply.
            input("/trt slow", "/translate waitmsg off", "/trt slow");
            assertEquals(text("translatormod.command.waitmsg.state", "§cOFF"), last());
            input("/translate waitmsg on", "/trt slow");
            assertEquals(text("translatormod.command.wait"), last());
            until(() -> last().equals(text("translatormod.chat.translated", "[JA] slow")));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    void cacheClearLiftsASuspension() throws Exception {
        input("/translate key " + Game.KEY);
        HttpServer refusing = Game.deepL(401, "", 0);
        input("/trt bonjour");
        // A 401 answer suspends translation; the URL is set back by hand since no reset runs in
        // between.
        until(() -> TranslationHandler.getSuspendReason() != null);
        refusing.stop(0);
        System.setProperty("translatormod.deepl.url", Game.DEEPL_URL);
        // After the cache clear the same text is asked again and answered by the local server.
        input("/translate cache clear");
        assertEquals(text("translatormod.command.cache.clear.success"), last());
        input("/trt bonjour");
        until(() -> last().equals(text("translatormod.chat.translated", "[JA] bonjour")));
    }

    @Test
    void trOpensTheChatBoxWithTheTranslation() throws Exception {
        // /tr is refused without a key; with one, the text is translated to the default EN and put
        // into a newly opened chat box.
        input("/tr こんにちは");
        assertEquals(text("translatormod.command.tr.no_api"), last());
        input("/translate key " + Game.KEY, "/tr こんにちは 世界");
        until(() -> Game.MC.screen != null);
        assertEquals("[EN] こんにちは 世界", assertInstanceOf(ChatScreen.class, Game.MC.screen).input.getValue());
    }

    @Test
    void trtShowsTheTranslationOrDeepLsError() throws Exception {
        input("/translate key " + Game.KEY, "/trt some words");
        until(() -> last().equals(text("translatormod.chat.translated", "[JA] some words")));
        // The local server refuses the wrong key with 403, shown in red on the action bar rather
        // than in chat.
        input("/translate key wrong", "/trt other words");
        until(() -> Game.overlay().equals("§c" + text("translatormod.chat.error.http", 403)));
    }
}
