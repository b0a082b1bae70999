// Stand-in for the game's chat window (plain stand-in: keeps the lines and prints each as it is added).
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.main.Mixins;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public void addMessage(Component message, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        // HEAD: the mixins that the launcher applied may replace the argument here
        message = Mixins.atHead(0, message);
        messages.add(message);
        String command = clickCommand(message);
        System.out.println("[chat " + messages.size() + "] " + message.getString() + (command == null ? "" : " [" + command + "]"));
    }

    public List<Component> getMessages() {
        return messages;
    }

    /** The command of the first run-command click event in the line, or null. */
    public static String clickCommand(Component message) {
        if (message.getStyle().clickEvent() instanceof ClickEvent.RunCommand run) return run.command();
        for (Component sibling : message.getSiblings()) {
            String command = clickCommand(sibling);
            if (command != null) return command;
        }
        return null;
    }
}
