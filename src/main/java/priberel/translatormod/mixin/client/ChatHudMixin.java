package priberel.translatormod.mixin.client;

import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import priberel.translatormod.TranslatorModClient;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public class ChatHudMixin {

    /**
     * 色コードを取り除くためのパターン
     */
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)§[0-9A-FK-OR]");

    /**
     * チャットメッセージの末尾に翻訳ボタンを付け加えます。
     */
    @ModifyVariable(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
            at = @At("HEAD"),
            argsOnly = true
    )
    private Component injectTranslateButton(Component message) {
        // A null message is passed through untouched.
        if (message == null) return null;

        String content = message.getString();
        TranslatorConfig config = TranslatorConfig.getInstance();

        // 1. 基本条件のチェック
        if (config.apiKey.isBlank()) return message;
        if (TranslatorModClient.shouldIgnore(content)) return message;

        // 2. Hypixelモードのチェック
        if (config.hypixelMode) {
            String mode = TranslatorModClient.getHypixelChannelMode(content);
            if ("OFF".equals(mode) || "AUTO".equals(mode)) {
                return message;
            }
        }

        // 3. プレイヤー名の除去
        String rawText = STRIP_COLOR_PATTERN.matcher(content).replaceAll("").trim();
        String translateTarget = rawText;
        // A "<name> " line splits after the name, so "<Steve> note: hi" leaves "note: hi". Otherwise
        // only the first ": " splits, so "Steve: note: hi" leaves "note: hi" as the translation
        // target.
        int colonIndex = rawText.indexOf(": ");
        if (rawText.startsWith("<") && rawText.contains("> ")) {
            int bracketEnd = rawText.indexOf("> ");
            translateTarget = rawText.substring(bracketEnd + 2).trim();
        } else if (colonIndex != -1) {
            translateTarget = rawText.substring(colonIndex + 2).trim();
        }

        // Targets of two characters or fewer, such as "gg", get no button.
        if (translateTarget.length() <= 2) return message;

        // 4. ボタンの作成
        String truncated = translateTarget.length() > 200 ? translateTarget.substring(0, 200) : translateTarget;
        // /trt takes the rest of the line as typed (greedyString), so the text goes in unquoted
        String safeCommand = "/trt " + escapeCommandArg(truncated);

        MutableComponent button = I18n.translate("translatormod.chat.button").copy()
                .withStyle(style -> style
                        .withClickEvent(new ClickEvent.RunCommand(safeCommand))
                        .withColor(ChatFormatting.GRAY));

        // 5. すでにボタンが付いている場合は二重に付与しない
        String buttonLabel = STRIP_COLOR_PATTERN.matcher(I18n.getString("translatormod.chat.button")).replaceAll("").trim();
        // Compares against the color-stripped localized label, so a message that already carries
        // the button is returned as is instead of gaining a second one.
        if (rawText.contains(buttonLabel)) {
            return message;
        }

        return message.copy().append(Component.literal(" ")).append(button);
    }

    /**
     * Control characters are dropped, since a command is one line; quotes and backslashes stay as
     * they are.
     */
    private String escapeCommandArg(String input) {
        if (input == null) return "";
        return input.replaceAll("[\\x00-\\x1F\\x7F]", "");
    }
}
