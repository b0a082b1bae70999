/*
 * Points translation at a server from Game.deepL that answers one HTTP status, and reads the error
 * text from TranslationHandler.translateAsync, whose results mark errors with ERR_SENTINEL as the
 * first character. Each case also checks the state the error leaves: a suspension reason for 401
 * and 456, a countdown for 429 and 503, and no wait for 500. reset enables translation with the
 * key before each test, and stop shuts the server last started.
 */
package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priberel.translatormod.Game.config;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import priberel.translatormod.util.I18n;

/** DeepL's error answers, each with its message for the action bar and the state it leaves. */
class DeepLErrorTest {
    /**
     * The server last started by a test; reassigned when a test switches status.
     */
    private HttpServer server;

    @BeforeEach
    void reset() throws Exception {
        Game.reset();
        config().setApiKey(Game.KEY);
        config().enabled = true;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop(0);
    }

    /** The error message of one automatic translation, without its sentinel. */
    private static String error(String text) throws Exception {
        // Blocks until the request ends; the whole result becomes the failure message if the
        // sentinel is missing.
        String result = TranslationHandler.translateAsync(text).get();
        assertEquals(TranslationHandler.ERR_SENTINEL, result.substring(0, 1), result);
        return result.substring(1);
    }

    /** The wait shown is the seconds left plus one, so a wait that has just begun may show one more. */
    private static void assertWait(long seconds, String message) {
        String key = "translatormod.chat.error.rate_limit_with_time";
        assertTrue(message.equals(text(key, seconds)) || message.equals(text(key, seconds + 1)), message);
    }

    private static String text(String key, Object... args) {
        return I18n.getString(key, args);
    }

    @Test
    void invalidKeyAndQuotaSuspendTranslation() throws Exception {
        server = Game.deepL(401, "", 0);
        assertEquals(text("translatormod.chat.error.suspended"), error("hello world"));
        assertEquals(text("translatormod.chat.error.reason.auth"), TranslationHandler.getSuspendReason());
        // Once suspended, later calls report the reason.
        assertEquals(text("translatormod.chat.error.suspended_with_reason", text("translatormod.chat.error.reason.auth")), error("other text"));
        // Clears cache and suspension inside the test; Game.deepL then points the URL at the new
        // server.
        reset();
        server.stop(0);
        server = Game.deepL(456, "", 0);
        assertEquals(text("translatormod.chat.error.quota"), error("hello world"));
        assertEquals(text("translatormod.chat.error.reason.quota"), TranslationHandler.getSuspendReason());
    }

    @Test
    void rateLimitWaitsAndDoublesItsBackoff() throws Exception {
        server = Game.deepL(429, "", 0);
        assertEquals(text("translatormod.chat.error.rate_limit"), error("hello world"));
        // A call during the wait reports the seconds left, 30 after the first 429.
        assertWait(30, error("hello world"));
        Field until = TranslationHandler.class.getDeclaredField("rateLimitUntil");
        until.setAccessible(true);
        // Ends the wait at once through the private field, leaving the backoff, so the next 429
        // doubles it to 60.
        until.set(null, 0L);
        assertEquals(text("translatormod.chat.error.rate_limit"), error("hello world"));
        assertWait(60, error("hello world"));
        // Rate limits do not suspend translation.
        assertNull(TranslationHandler.getSuspendReason());
    }

    @Test
    void serviceDownWaitsAMinuteAndOtherCodesAreShown() throws Exception {
        server = Game.deepL(503, "", 0);
        assertEquals(text("translatormod.chat.error.service_down"), error("hello world"));
        assertWait(60, error("hello world"));
        reset();
        server.stop(0);
        server = Game.deepL(500, "oops", 0);
        assertEquals(text("translatormod.chat.error.http", 500), error("hello world"));
        // A 500 sets no wait, so the second call reports the same code again.
        assertEquals(text("translatormod.chat.error.http", 500), error("hello world"));
    }

    @Test
    void networkFailure() throws Exception {
        server = Game.deepL(200, "", 0);
        server.stop(0);
        assertEquals(text("translatormod.chat.error.network"), error("hello world"));
        server = Game.deepL(200, "not json", 0);
        // A 200 with a body that is not JSON is reported like a lost connection.
        assertEquals(text("translatormod.chat.error.network"), error("hello world"));
    }
}
