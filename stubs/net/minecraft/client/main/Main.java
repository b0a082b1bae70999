// Stand-in for the game client's main class (a launcher that plays the host's part, not the game): finds
// and constructs the mod as NeoForge does, applies its mixins, posts the registration events, runs the
// game loop at 20 ticks a second and takes a player's input from the console, one line at a time.
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class Main {
    public static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    public static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final BlockingQueue<String> INPUT = new LinkedBlockingQueue<>();
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static boolean running = true;
    private static long waitUntil;

    /** Arguments: --gameDir DIR (default: the current folder), --width and --height (GUI size), --lang CODE. */
    public static void main(String[] args) throws Exception {
        boot(args);
        // The player's input comes from standard input, which the game client does not read. When
        // that stream ends, "quit" is queued, so piped input stops the loop once it has been
        // played.
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) INPUT.put(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            INPUT.add("quit");
        }, "Console input");
        console.setDaemon(true);
        console.start();
        while (running) {
            long start = System.nanoTime();
            // One input line a tick, as a player types; "wait MS" lets the game run that long first
            String line = System.currentTimeMillis() >= waitUntil ? INPUT.poll() : null;
            if (line != null) {
                System.out.println("> " + line);
                input(line);
            }
            tick();
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        System.exit(0);
    }

    /** Starts the game on the calling thread, which becomes the game thread, with the mod loaded. */
    public static void boot(String... args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameThread = Thread.currentThread();
        minecraft.guiWidth = Integer.parseInt(option(args, "--width", "960"));
        minecraft.guiHeight = Integer.parseInt(option(args, "--height", "540"));
        FMLPaths.setGameDir(Path.of(option(args, "--gameDir", ".")));
        // The game brings a logging backend; the bus's log4j API logs to the console here
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");

        IEventBus modBus = BusBuilder.builder().build();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        ClassLoader loader = Main.class.getClassLoader();
        // Each mods.toml is matched with two line patterns, not parsed as TOML. Only modId and
        // mixin config entries written as key = "value" at the start of a line are seen, which is
        // less than NeoForge reads.
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (Matcher m = MIXIN_CONFIG.matcher(toml); m.find(); ) applyMixinConfig(m.group(1));
            for (Matcher m = MOD_ID.matcher(toml); m.find(); ) {
                String modId = m.group(1);
                namespaces.add(modId);
                // Only a constructor taking exactly (IEventBus, ModContainer) is found here.
                // NeoForge also accepts mod constructors that take other combinations of these and
                // the Dist, or no arguments.
                modClass(url, modId).getConstructor(IEventBus.class, ModContainer.class)
                        .newInstance(modBus, new ModContainer(modId));
            }
        }
        Language.load(option(args, "--lang", "en_us"), namespaces);

        modBus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        // Client commands are registered once here, before the player joins. NeoForge posts this
        // event again each time the client receives a command tree.
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(DISPATCHER));
        minecraft.player = new LocalPlayer("Player");
        System.out.println("[game] mods " + namespaces.subList(1, namespaces.size()) + " loaded; " + minecraft.player.getName().getString() + " joined the world");
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    /** The class annotated @Mod(modId) among the classes beside the mods.toml, as NeoForge finds it. */
    private static Class<?> modClass(URL toml, String modId) throws Exception {
        List<String> files;
        if (toml.getProtocol().equals("jar")) {
            files = ((JarURLConnection) toml.openConnection()).getJarFile().stream().map(e -> e.getName()).toList();
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).toList();
            }
        }
        for (String file : files) {
            // Each other class beside the mods.toml is loaded, without being initialized, so that
            // its annotation can be read. NeoForge finds @Mod by scanning the class files without
            // loading them.
            if (!file.endsWith(".class") || file.contains("-")) continue;
            Class<?> c = Class.forName(file.substring(0, file.length() - 6).replace('/', '.'), false, Main.class.getClassLoader());
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) return c;
        }
        throw new IllegalStateException("No @Mod class for " + modId);
    }

    /** A mixin config: its package and the mixins of its client and common lists. */
    private static void applyMixinConfig(String name) throws Exception {
        JsonObject config;
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream(name)) {
            config = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        for (String list : List.of("mixins", "client")) {
            if (!config.has(list)) continue;
            for (JsonElement mixin : config.getAsJsonArray(list)) {
                Mixins.apply(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
            }
        }
    }

    /** One game tick: the work queued for the game thread, then ClientTickEvent.Post. */
    public static void tick() {
        Minecraft.getInstance().runTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One line of the player's input (see the README for the list). */
    public static void input(String line) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        if (line.startsWith("/")) {
            try {
                DISPATCHER.execute(line.substring(1), new CommandSourceStack());
            } catch (CommandSyntaxException e) {
                System.out.println("[chat] " + e.getMessage() + "\n[chat] " + e.getContext());
            }
            return;
        }
        String[] words = line.strip().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] numbers = rest.split(" ");
        switch (words[0]) {
            case "chat", "system" -> {
                Component message = Component.literal(rest);
                boolean system = words[0].equals("system");
                ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message, system));
                if (!event.isCanceled()) {
                    minecraft.gui.getChat().addMessage(event.getMessage(), null, system ? GuiMessageSource.SYSTEM : GuiMessageSource.PLAYER, null);
                }
            }
            case "click" -> {
                List<Component> lines = minecraft.gui.getChat().getMessages();
                String command = null;
                for (int i = lines.size() - 1; i >= 0 && command == null; i--) {
                    if (rest.isEmpty() || i == Integer.parseInt(rest) - 1) command = ChatComponent.clickCommand(lines.get(i));
                }
                if (command != null) input(command.startsWith("/") ? command : "/" + command);
            }
            case "key" -> {
                if (minecraft.screen != null) return;
                // GLFW's key codes for letters and digits are their upper-case characters
                for (KeyMapping mapping : KEY_MAPPINGS) if (mapping.getKey() == Character.toUpperCase(rest.charAt(0))) mapping.click();
            }
            case "mouse" -> minecraft.screen.mouseClicked(new MouseButtonEvent(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), 0), false);
            case "scroll" -> minecraft.screen.mouseScrolled(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]), 0, Double.parseDouble(numbers[2]));
            case "type" -> {
                if (minecraft.screen.getFocused() instanceof EditBox box) box.setValue(rest);
            }
            case "esc" -> minecraft.screen.onClose();
            case "shot" -> shot(new File(rest));
            case "tooltip" -> {
                // The player hovers an item whose tooltip has these lines
                List<Component> lines = new ArrayList<>();
                for (String text : rest.split("\\|")) lines.add(Component.literal(text));
                for (Component shown : NeoForge.EVENT_BUS.post(new ItemTooltipEvent(lines)).getToolTip()) {
                    System.out.println("[tooltip] " + shown.getString());
                }
            }
            case "wait" -> waitUntil = System.currentTimeMillis() + Long.parseLong(rest);
            case "quit" -> running = false;
            default -> System.out.println("[game] unknown input: " + line);
        }
    }

    /** Draws the open screen into a PNG at GUI scale 2 and prints each text drawn with its position. */
    private static void shot(File file) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        BufferedImage image = new BufferedImage(minecraft.guiWidth * 2, minecraft.guiHeight * 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0x6A8CB0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.scale(2, 2);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(g);
        if (minecraft.screen != null) minecraft.screen.extractRenderState(graphics, -1, -1, 0);
        ImageIO.write(image, "png", file);
        System.out.println("[shot] " + file);
        for (String text : graphics.texts()) System.out.println("[shot]   " + text);
    }
}
