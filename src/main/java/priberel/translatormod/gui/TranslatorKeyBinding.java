/*
 * Creates a J key mapping and opens TranslatorScreen when the key is pressed while no other screen
 * is showing. init must run before the mod bus fires key mapping registration, because that
 * listener registers the mapping built in init. A tick listener on the game bus drains the presses
 * after every client tick.
 */
package priberel.translatormod.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * グローバルキーバインド: J キーで設定画面を開く（他の画面が開いていない時のみ）。
 * NeoForgeイベントバス方式でクライアントティック毎にキー入力を検出する。
 */
public class TranslatorKeyBinding {

    /**
     * Null until init runs.
     */
    public static KeyMapping openGuiKey;

    public static void init(IEventBus modEventBus) {
        KeyMapping.Category category = new KeyMapping.Category(
                Identifier.fromNamespaceAndPath("translatormod", "general"));

        openGuiKey = new KeyMapping(
                "key.translatormod.open_gui",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_J,
                category
        );

        // バスにイベントリスナを登録
        modEventBus.addListener(TranslatorKeyBinding::onRegisterKeyMappings);
        // Tick events arrive on the game bus, while registration uses the mod bus.
        NeoForge.EVENT_BUS.addListener(TranslatorKeyBinding::onClientTick);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(openGuiKey);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // The loop drains every press queued since the last tick. Presses made while a screen is
        // open are consumed and dropped, so they never open the screen later.
        while (openGuiKey.consumeClick()) {
            // Chat画面やインベントリなどGUI表示中は開かない
            if (client.screen == null) {
                // Opened with no parent screen.
                client.setScreen(new TranslatorScreen(null));
            }
        }
    }
}
