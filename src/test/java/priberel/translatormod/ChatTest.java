/*
 * Feeds server chat through Game's console input and checks the translate button added to incoming
 * lines, the /trt command behind it, and Hypixel automatic translation per channel. Each test
 * starts from Game.reset with the test key stored, so requests reach the local DeepL server, and
 * later replies are awaited by ticking the game with until. command reads a line's click command
 * by its index, oldest first.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static priberel.translatormod.Game.chat;
import static priberel.translatormod.Game.config;
import static priberel.translatormod.Game.input;
import static priberel.translatormod.Game.last;
import static priberel.translatormod.Game.until;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import priberel.translatormod.util.I18n;

/** Chat arriving from the server. */
class ChatTest {
    @BeforeEach
    void reset() throws Exception {
        Game.reset();
        // Only the key is set, so translation stays off and incoming lines just get a button
        // unless a test turns it on.
        input("/translate key " + Game.KEY);
    }

    /**
     * Null when the line has no click command; index 0 is the reply to the key command from reset.
     */
    private static String command(int line) {
        return ChatComponent.clickCommand(Game.MC.gui.getChat().getMessages().get(line));
    }

    private static String translated(String text) {
        return I18n.getString("translatormod.chat.translated", text);
    }

    @Test
    void buttonClickTranslatesExactlyTheMessageText() throws Exception {
        input("chat <Steve> He said: \"hi\" \\o/");
        assertEquals("<Steve> He said: \"hi\" \\o/ " + I18n.getString("translatormod.chat.button"), chat().get(1));
        // The command holds the message text without the "<Steve> " sender, with quotes and
        // backslashes as typed.
        assertEquals("/trt He said: \"hi\" \\o/", command(1));
        input("chat <Alex> gg");
        assertNull(command(2));
        input("click 2");
        until(() -> last().equals(translated("[JA] He said: \"hi\" \\o/")));
        // The translated reply at index 3 carries no button of its own.
        assertNull(command(3));
    }

    @Test
    void hypixelModeTranslatesAutoChannelsAndSkipsNoise() throws Exception {
        input("/translate on");
        config().hypixelMode = true;
        config().hypixelGuild = "OFF";
        config().hypixelAllChat = "AUTO";
        config().addIgnoreWord("GG WP");
        input("chat Guild > Ann: hallo zusammen", "chat From Bob: salut toi", "chat <Bob> gg wp", "chat <Bob> 12 34", "chat <Bob> ok");
        // Two command replies plus the five messages make 7, so no translation line has been added
        // yet.
        assertEquals(7, chat().size());
        // The guild line is OFF and gets no button, while the DM line keeps one whose command
        // drops "From Bob: ".
        assertNull(command(2));
        assertEquals("/trt salut toi", command(3));
        input("chat Party > Bob: bonjour tout le monde");
        assertNull(command(7));
        // The translation may come before the message is added, as the request starts on arrival
        until(() -> chat().contains(translated("[JA] Party > Bob: bonjour tout le monde")));
        // The party line and its translation make 9, so the "gg wp", "12 34" and "ok" lines
        // brought no translation.
        assertEquals(9, chat().size());

        config().translateSystemMessages = false;
        // The setting is read when a system line arrives, so "un" stays untranslated after it is
        // switched back on.
        input("system <Server> message un");
        config().translateSystemMessages = true;
        input("system <Server> message deux");
        until(() -> chat().contains(translated("[JA] <Server> message deux")));
        assertFalse(chat().contains(translated("[JA] <Server> message un")));
    }

    @Test
    void ownMessagesGetNoButton() throws Exception {
        Game.MC.player.sendSystemMessage(Component.literal(I18n.getString("translatormod.command.on.success")));
        Game.MC.player.sendSystemMessage(Component.literal(I18n.getString("translatormod.msg.prefix") + " "
                + I18n.getString("translatormod.usage.info", 1, 10, 10.0)));
        // A plain copy of the on-success text gets no button; the prefixed usage line gets one
        // whose command leaves out the prefix.
        assertNull(command(1));
        assertEquals("/trt 1 / 10 chars (10.0%)", command(2));
    }
}
