// Stand-in for the game client (plain stand-in: the player, the open screen and the game thread's work queue).
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public volatile LocalPlayer player;
    public volatile Screen screen;
    /** The GUI size: a 1920x1080 window at GUI scale 2 unless the launcher sets it. */
    public int guiWidth = 960;
    public int guiHeight = 540;
    public volatile Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()
                + (screen instanceof ChatScreen chat ? " \"" + chat.input.getValue() + "\"" : "")));
    }

    /** Runs at once on the game thread; from another thread, queues it for the game thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued work; the game loop calls it each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
