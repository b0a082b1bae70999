package priberel.translatormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import deepl.DeepLStandIn;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;

/** The game stand-in booted once by the launcher's own steps, with the mod and a DeepL stand-in. */
final class Game {
    static final Path CONFIG = Path.of("target/test-game/config/translatormod.json");
    static final String KEY = "testkey";
    static final long QUOTA = 1_000_000;
    static final Minecraft MC = Minecraft.getInstance();
    static final String DEEPL_URL;

    static {
        try {
            Files.deleteIfExists(CONFIG);
            HttpServer deepl = DeepLStandIn.start(0, Set.of(KEY), QUOTA);
            DEEPL_URL = "http://127.0.0.1:" + deepl.getAddress().getPort();
            Main.boot("--gameDir", "target/test-game");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Default settings, no screen, an empty chat, the DeepL stand-in, no cache or suspension. */
    static void reset() throws Exception {
        System.setProperty("translatormod.deepl.url", DEEPL_URL);
        MC.setScreen(null);
        Field instance = TranslatorConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Files.deleteIfExists(CONFIG);
        TranslationHandler.clearCache();
        MC.gui.getChat().getMessages().clear();
        MC.gui.setOverlayMessage(Component.empty());
    }

    static TranslatorConfig config() {
        return TranslatorConfig.getInstance();
    }

    /** Console lines of the launcher, as a player types them. */
    static void input(String... lines) throws Exception {
        for (String line : lines) Main.input(line);
    }

    static List<String> chat() {
        return MC.gui.getChat().getMessages().stream().map(Component::getString).toList();
    }

    static String last() {
        List<String> chat = chat();
        return chat.isEmpty() ? "" : chat.getLast();
    }

    static String overlay() {
        return MC.gui.getOverlayMessage().getString();
    }

    /** Runs game ticks until the condition holds, for replies that come later. */
    static void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Main.tick();
        }
    }

    /** The widget of the open screen with this label. */
    static AbstractWidget widget(String label) {
        return MC.screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    static void click(AbstractWidget widget) throws Exception {
        input("mouse " + (widget.getX() + 1) + " " + (widget.getY() + 1));
    }

    /** A DeepL server inside the test, for answers the stand-in doesn't give: status and body after delayMs. */
    static HttpServer deepL(int status, String body, long delayMs) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                Thread.sleep(delayMs);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.setProperty("translatormod.deepl.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
