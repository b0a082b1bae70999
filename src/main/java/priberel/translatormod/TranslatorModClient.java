package priberel.translatormod;

import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import priberel.translatormod.command.TranslateCommand;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.gui.TranslatorKeyBinding;
import priberel.translatormod.util.I18n;

/**
 * Client-side entry point for TranslatorMod.
 * Listens to chat events and triggers translation as needed.
 */
public class TranslatorModClient {

    /** Pattern to strip Minecraft color/format codes (§X) from messages before getting the plain text */
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");

    /**
     * コマンドとキーバインドを modEventBus で初期化し、
     * チャット受信リスナーを NeoForge.EVENT_BUS に登録する。
     */
    public static void init(IEventBus modEventBus) {
        TranslateCommand.init(modEventBus);
        TranslatorKeyBinding.init(modEventBus);
        // ClientChatReceivedEvent はゲームバス（NeoForge.EVENT_BUS）にポストされる
        NeoForge.EVENT_BUS.addListener(TranslatorModClient::onChatReceived);
        NeoForge.EVENT_BUS.addListener(TranslatorModClient::onItemTooltip);
    }

    /**
     * While tooltip translation is on, each line that has a cached translation shows it in place of
     * the line; the first hover starts the translation, a later one shows it.
     */
    private static void onItemTooltip(ItemTooltipEvent event) {
        if (!TranslatorConfig.getInstance().translateTooltips) return;
        List<Component> lines = event.getToolTip();
        for (int i = 0; i < lines.size(); i++) {
            String translated = TranslationHandler.getCachedTranslation(lines.get(i).getString());
            if (translated != null) lines.set(i, Component.literal(translated));
        }
    }

    /**
     * The event is not cancelled; the original line stays and a translation is added as a separate
     * system message.
     */
    private static void onChatReceived(ClientChatReceivedEvent event) {
        Component message = event.getMessage();
        String content = message.getString();

        // Prevent translating our own commands, help, and anything containing our mod data (status, translated results)
        if (shouldIgnore(content)) return;

        TranslatorConfig config = TranslatorConfig.getInstance();
        if (!config.enabled) return;
        // System messages are left untranslated while their setting is off.
        if (event.isSystem() && !config.translateSystemMessages) return;

        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;

        // Auto-translate only in Hypixel mode, per channel setting
        if (config.hypixelMode) {
            // Only "AUTO" acts here; any other mode leaves the message alone.
            String mode = getHypixelChannelMode(content);
            if ("AUTO".equals(mode)) {
                autoTranslate(client, content);
            }
        }
    }

    public static boolean shouldIgnore(String content) {
        if (content == null || content.isBlank()) return true;

        // Colour codes are removed first so prefix matches also work on coloured text.
        String plain = STRIP_COLOR_PATTERN.matcher(content).replaceAll("");

        // Translated prefix, to prevent loops
        String translatedPrefix = I18n.getString("translatormod.chat.translated_prefix");
        if (plain.contains(translatedPrefix)) return true;

        // Prevent translating "Waiting..." messages
        String waitingMsg = I18n.getString("translatormod.command.trt.waiting");
        if (plain.contains(waitingMsg)) return true;

        // Prevent translating our own messages that start with msgPrefix, except /usage results
        String msgPrefix = I18n.getString("translatormod.msg.prefix");
        String usageInfo = I18n.getString("translatormod.usage.info");
        // usage テンプレートの最初の部分（%前）を取得して除外チェック
        int pctIdx = usageInfo.indexOf('%');
        // Example: a template "Usage: %d / %d" gives the label "Usage:"; with no '%' or one at
        // index 0, the whole template is used.
        String usageLabel = pctIdx > 0 ? usageInfo.substring(0, pctIdx).trim() : usageInfo;

        // Messages with the mod prefix are ignored unless they contain the usage label, so /usage
        // results still pass.
        if (plain.startsWith(msgPrefix)) {
            // usage label を含むメッセージのみ通す
            if (!plain.contains(usageLabel)) return true;
        }

        return false;
    }

    // ──────────────────────────────────────────────────────────
    // Auto-translate
    // ──────────────────────────────────────────────────────────
    
    private static void autoTranslate(Minecraft client, String content) {
        // The callback runs on the HTTP worker thread, so player access is moved onto the client
        // thread.
        TranslationHandler.translateAsync(content).thenAccept(translated -> {
            if (translated == null) return;
            client.execute(() -> {
                // The player may have left the world between the request and the reply.
                if (client.player == null) return;
                // ERR_SENTINEL (\0) で始まる場合はエラーメッセージ → アクションバーに表示
                if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    // The sentinel is stripped and the text is shown in red on the action bar, not
                    // in chat.
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    client.player.sendOverlayMessage(Component.literal("§c" + errorMsg));
                } else {
                    client.player.sendSystemMessage(I18n.translate("translatormod.chat.translated", translated));
                }
            });
        });
    }

    private static void addTranslateButton(Minecraft client, String content) {
        // Strip colour-code sequences and trim to a safe length for the command string
        String rawText = STRIP_COLOR_PATTERN.matcher(content).replaceAll("").trim();
        // Example: a 250-character message keeps its first 200 characters.
        String truncated = rawText.length() > 200 ? rawText.substring(0, 200) : rawText;

        // Wrap in quotes to handle spaces; escape any embedded double-quotes
        String safeCommand = "/trt \"" + truncated.replace("\"", "\\\"") + "\"";

        // 🌐 ボタンは i18n 対応
        MutableComponent button = I18n.translate("translatormod.chat.button")
            .copy()
            .withStyle(s -> s
                .withClickEvent(new ClickEvent.RunCommand(safeCommand))
                .withColor(ChatFormatting.GRAY)
            );

        // Send on the client thread
        client.execute(() -> {
            if (client.player != null) {
                client.player.sendSystemMessage(button);
            }
        });
    }

    // ──────────────────────────────────────────────────────────
    // Hypixel channel detection
    // ──────────────────────────────────────────────────────────

    /**
     * Hypixelのチャットプレフィックスでチャンネルを識別し、その設定モードを返す。
     * @param raw 色コードを含む生のメッセージ文字列
     * @return チャンネルに設定されたモード、または "OFF"
     */
    public static String getHypixelChannelMode(String raw) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        String text = STRIP_COLOR_PATTERN.matcher(raw).replaceAll("").trim();

        // Party chat
        if (text.startsWith("Party >")) {
            return config.hypixelParty;
        }

        // Guild chat
        if (text.startsWith("Guild >")) {
            return config.hypixelGuild;
        }

        // Direct messages (received as "From ..." or sent as "To ...")
        if (text.startsWith("From ") || text.startsWith("To ")) {
            return config.hypixelDM;
        }

        // All-chat heuristic: contains ": "
        if (text.contains(": ")) {
            return config.hypixelAllChat;
        }

        // Name-tag style message ("<name> ...") is treated as all-chat
        if (text.startsWith("<") && text.contains("> ")) {
            return config.hypixelAllChat;
        }

        // Unknown system message — skip
        return "OFF";
    }

}
