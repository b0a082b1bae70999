/*
 * Provides client-side chat commands for the translator: /translate manages the shared
 * TranslatorConfig singleton and the translation cache, while /tr and /trt send text through
 * TranslationHandler.translateAsync. Each command handler reads or changes the config, saves it
 * where a setting changes, and reports back through sendMsg as a local system message to the
 * player. Translation results arrive off the calling path, so both translation handlers hop back
 * onto the client thread with client.execute before touching the screen or chat. Handlers return 1
 * on success and 0 when a precondition fails.
 */
package priberel.translatormod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import priberel.translatormod.TranslationHandler;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

/**
 * /translate コマンド。
 */
public class TranslateCommand {

    /**
     * Registers on the NeoForge game bus rather than the mod bus, because
     * RegisterClientCommandsEvent is posted there; without this listener none of the commands
     * below exist.
     */
    public static void init(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener(TranslateCommand::onRegisterClientCommands);
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Every handler is attached to this one dispatcher, so the commands are client-only and
        // their results never reach the server.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The bare "/translate" also runs help through the trailing executes. The "key" argument
        // uses greedyString, so it takes the rest of the line including spaces, while the rule
        // arguments use word and take a single token each.
        dispatcher.register(
            Commands.literal("translate")
                .then(Commands.literal("on")
                    .executes(TranslateCommand::executeOn))
                .then(Commands.literal("off")
                    .executes(TranslateCommand::executeOff))
                .then(Commands.literal("status")
                    .executes(TranslateCommand::executeStatus))
                .then(Commands.literal("key")
                    .then(Commands.argument("apiKey", StringArgumentType.greedyString())
                        .executes(TranslateCommand::executeKey)))
                .then(Commands.literal("rule")
                    .then(Commands.literal("add")
                        .then(Commands.argument("from", StringArgumentType.word())
                            .then(Commands.argument("to", StringArgumentType.word())
                                .executes(TranslateCommand::executeRuleAdd))))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("from", StringArgumentType.word())
                            .executes(TranslateCommand::executeRuleRemove)))
                    .then(Commands.literal("list")
                        .executes(TranslateCommand::executeRuleList)))
                .then(Commands.literal("tooltip")
                    .then(Commands.literal("on")
                        .executes(ctx -> executeTooltip(ctx, true)))
                    .then(Commands.literal("off")
                        .executes(ctx -> executeTooltip(ctx, false))))
                .then(Commands.literal("waitmsg")
                    .then(Commands.literal("on")
                        .executes(ctx -> executeWaitMsg(ctx, true)))
                    .then(Commands.literal("off")
                        .executes(ctx -> executeWaitMsg(ctx, false))))
                .then(Commands.literal("cache")
                    .then(Commands.literal("clear")
                        .executes(TranslateCommand::executeCacheClear)))
                .then(Commands.literal("help")
                    .executes(TranslateCommand::executeHelp))
                .executes(TranslateCommand::executeHelp)
        );

        // /tr <text> → テキストを翻訳してチャット入力欄に反映 (送信はしない)
        dispatcher.register(
            Commands.literal("tr")
                .then(Commands.argument("text", StringArgumentType.greedyString())
                    .executes(TranslateCommand::executeTr))
        );

        // /trt <text> → テキストを翻訳して自分のチャット欄に表示 (送信はしない)
        dispatcher.register(
            Commands.literal("trt")
                .then(Commands.argument("text", StringArgumentType.greedyString())
                    .executes(TranslateCommand::executeTrt))
        );
    }

    // ──────────────────────────────────────────────────────
    // /trt <text>
    // ──────────────────────────────────────────────────────
    private static int executeTrt(CommandContext<CommandSourceStack> ctx) {
        // The whole remainder of the line is the text, so "/trt hello there" translates "hello
        // there".
        String input = StringArgumentType.getString(ctx, "text");
        Minecraft client = Minecraft.getInstance();
        TranslatorConfig config = TranslatorConfig.getInstance();

        // Refuses to start a request without a key; returning 0 marks the command as failed to
        // Brigadier.
        if (config.apiKey.isBlank()) {
            sendMsg(I18n.getString("translatormod.command.trt.no_api"));
            return 0;
        }

        // Uses the receive-side target language, falling back to JA when it is null or blank.
        String targetLang = (config.receiveTargetLang != null && !config.receiveTargetLang.isBlank())
                ? config.receiveTargetLang : "JA";

        // The future may complete on a non-client thread, so the result is re-posted with
        // client.execute before any chat or overlay call is made.
        TranslationHandler.translateAsync(input, targetLang).thenAccept(translated ->
            client.execute(() -> {
                // A null result produces no output at all for /trt.
                if (translated == null) return;
                // A result equal to the localized waiting text is not shown as a translation; a
                // notice appears only when showWaitMessage is on, otherwise nothing is printed.
                if (translated.equals(I18n.getString("translatormod.command.trt.waiting"))) {
                    if (config.showWaitMessage) {
                        sendMsg(I18n.getString("translatormod.command.wait"));
                    }
                } else if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    // Strips the sentinel prefix, for example ERR_SENTINEL followed by "quota
                    // exceeded" becomes "quota exceeded", shown in red (§c) on the action-bar
                    // overlay instead of in chat. requireNonNull throws if no player is present at
                    // that point.
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    Objects.requireNonNull(client.player).sendOverlayMessage(Component.literal("§c" + errorMsg));
                } else {
                    // The translated text goes only to the player's own chat as a system message;
                    // nothing is sent to the server.
                    sendMsg(I18n.getString("translatormod.chat.translated", translated));
                }
            })
        );
        return 1;
    }

    // ──────────────────────────────────────────────────────
    // /tr <text>
    // ──────────────────────────────────────────────────────
    private static int executeTr(CommandContext<CommandSourceStack> ctx) {
        String input = StringArgumentType.getString(ctx, "text");
        Minecraft client = Minecraft.getInstance();
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            sendMsg(I18n.getString("translatormod.command.tr.no_api"));
            return 0;
        }

        // Uses the /tr target language, falling back to EN when it is null or blank.
        String targetLang = (config.trTargetLang != null && !config.trTargetLang.isBlank())
                ? config.trTargetLang : "EN";
        if (targetLang.isBlank()) {
            sendMsg(I18n.getString("translatormod.command.tr.no_target"));
            return 0;
        }

        // Unlike /trt, the outcome here opens the chat input prefilled with text for the player to
        // edit and send; the screen change runs on the client thread via client.execute.
        TranslationHandler.translateAsync(input, targetLang).thenAccept(translated ->
            client.execute(() -> {
                if (translated == null) {
                    // 待機メッセージは出さず、元のテキストでそのままチャット欄を開く
                    client.setScreen(new ChatScreen(input, false));
                } else if (translated.startsWith(TranslationHandler.ERR_SENTINEL)) {
                    String errorMsg = translated.substring(TranslationHandler.ERR_SENTINEL.length());
                    Objects.requireNonNull(client.player).sendOverlayMessage(Component.literal("§c" + errorMsg));
                } else {
                    // The translated string replaces the typed text in the chat box, so "/tr
                    // こんにちは" with target EN would open chat holding the translation, not the
                    // original.
                    client.setScreen(new ChatScreen(translated, false));
                }
            })
        );
        return 1;
    }

    // ──────────────────────────────────────────────────────
    // /translate on
    // ──────────────────────────────────────────────────────
    private static int executeOn(CommandContext<CommandSourceStack> ctx) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // Enabling needs both a key and a resolvable target language; the config is left unchanged
        // and unsaved if either check fails.
        if (config.apiKey.isBlank()) {
            sendMsg(I18n.getString("translatormod.command.on.no_api"));
            return 0;
        }
        if (config.resolveTargetLang() == null) {
            sendMsg(I18n.getString("translatormod.command.on.no_rules"));
            return 0;
        }
        // The flag is set before save so the persisted config reflects the new state.
        config.enabled = true;
        config.save();
        sendMsg(I18n.getString("translatormod.command.on.success"));
        return 1;
    }

    private static int executeOff(CommandContext<CommandSourceStack> ctx) {
        // Disabling has no preconditions and always returns 1.
        TranslatorConfig.getInstance().enabled = false;
        TranslatorConfig.getInstance().save();
        sendMsg(I18n.getString("translatormod.command.off.success"));
        return 1;
    }

    private static int executeStatus(CommandContext<CommandSourceStack> ctx) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // Builds a single message so the status arrives as one chat entry; each appended localized
        // line carries its own layout.
        StringBuilder sb = new StringBuilder(I18n.getString("translatormod.command.status.header"));
        sb.append(I18n.getString("translatormod.command.status.state", (config.enabled ? "§aON" : "§cOFF")));
        // Shows either the "unset" text or a masked form of the key from maskKey, never the raw
        // key.
        sb.append(I18n.getString("translatormod.command.status.api_key",
            config.apiKey.isBlank() ? I18n.getString("translatormod.command.status.api_key_unset") : I18n.getString("translatormod.command.status.api_key_set", maskKey(config.apiKey))));
        sb.append(I18n.getString("translatormod.command.status.tooltip", (config.translateTooltips ? "§aON" : "§cOFF")));
        sb.append(I18n.getString("translatormod.command.status.waitmsg", (config.showWaitMessage ? "§aON" : "§cOFF")));
        sb.append(I18n.getString("translatormod.command.status.rules"));
        // Lists each from→to pair from the rules map in that map's iteration order, or a "none"
        // line when the map is empty.
        if (config.rules.isEmpty()) {
            sb.append(I18n.getString("translatormod.command.status.rules_none"));
        } else {
            for (Map.Entry<String, String> e : config.rules.entrySet()) {
                sb.append(I18n.getString("translatormod.command.status.rules_entry", e.getKey(), e.getValue()));
            }
        }
        sendMsg(sb.toString());
        return 1;
    }

    private static int executeKey(CommandContext<CommandSourceStack> ctx) {
        String key = StringArgumentType.getString(ctx, "apiKey");
        // Trims the argument and drops a leading "DeepL-Auth-Key" header word plus following
        // whitespace, so "DeepL-Auth-Key abc123" is stored as "abc123".
        key = key.trim().replaceAll("^DeepL-Auth-Key\\s+", "");
        TranslatorConfig config = TranslatorConfig.getInstance();
        config.setApiKey(key);
        // The cache is cleared after the key changes, so later lookups are not answered from
        // entries stored before the change.
        TranslationHandler.clearCache();
        sendMsg(I18n.getString("translatormod.command.key.success"));
        return 1;
    }

    private static int executeRuleAdd(CommandContext<CommandSourceStack> ctx) {
        // Both codes are upper-cased first, so "en" and "EN" name the same rule.
        String from = StringArgumentType.getString(ctx, "from").toUpperCase();
        String to   = StringArgumentType.getString(ctx, "to").toUpperCase();

        // The source may be any valid language or the literal AUTO; the target must be a valid
        // language, so "rule add auto ja" is accepted but "rule add en auto" is rejected.
        if (!TranslatorConfig.isValidLang(from) && !"AUTO".equals(from)) {
            sendMsg(I18n.getString("translatormod.command.rule.invalid_from", from));
            return 0;
        }
        if (!TranslatorConfig.isValidLang(to)) {
            sendMsg(I18n.getString("translatormod.command.rule.invalid_to", to));
            return 0;
        }
        // putRule is called only after both checks pass, so an invalid pair never reaches the
        // config.
        TranslatorConfig.getInstance().putRule(from, to);
        sendMsg(I18n.getString("translatormod.command.rule.add_success", from, to));
        return 1;
    }

    private static int executeRuleRemove(CommandContext<CommandSourceStack> ctx) {
        // Upper-cased to match how rules are stored by executeRuleAdd.
        String from = StringArgumentType.getString(ctx, "from").toUpperCase();
        boolean removed = TranslatorConfig.getInstance().removeRule(from);
        if (removed) {
            sendMsg(I18n.getString("translatormod.command.rule.remove_success", from));
        } else {
            sendMsg(I18n.getString("translatormod.command.rule.remove_not_found", from));
        }
        // Returns 0 when no rule existed for that source, so a missing rule counts as a failed
        // command.
        return removed ? 1 : 0;
    }

    private static int executeRuleList(CommandContext<CommandSourceStack> ctx) {
        Map<String, String> rules = TranslatorConfig.getInstance().rules;
        if (rules.isEmpty()) {
            sendMsg(I18n.getString("translatormod.command.rule.list_none"));
        } else {
            StringBuilder sb = new StringBuilder(I18n.getString("translatormod.command.rule.list_header"));
            for (Map.Entry<String, String> e : rules.entrySet()) {
                sb.append(I18n.getString("translatormod.command.rule.list_entry", e.getKey(), e.getValue()));
            }
            // trim removes leading and trailing whitespace, such as a final line break left by the
            // last entry.
            sendMsg(sb.toString().trim());
        }
        return 1;
    }

    /**
     * Shared by "tooltip on" and "tooltip off"; the lambdas in the command tree pass the boolean.
     */
    private static int executeTooltip(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // The flag is saved immediately, so the setting persists without a separate save step.
        config.translateTooltips = enabled;
        config.save();
        sendMsg(I18n.getString("translatormod.command.tooltip.state", (enabled ? "§aON" : "§cOFF")));
        return 1;
    }

    private static int executeWaitMsg(CommandContext<CommandSourceStack> ctx, boolean enabled) {
        TranslatorConfig config = TranslatorConfig.getInstance();
        // Controls whether /trt prints a notice when the handler returns the waiting text.
        config.showWaitMessage = enabled;
        config.save();
        sendMsg(I18n.getString("translatormod.command.waitmsg.state", (enabled ? "§aON" : "§cOFF")));
        return 1;
    }

    private static int executeCacheClear(CommandContext<CommandSourceStack> ctx) {
        // Clears cached translations without touching the config.
        TranslationHandler.clearCache();
        sendMsg(I18n.getString("translatormod.command.cache.clear.success"));
        return 1;
    }

    private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        // Each help line is a separate chat message, printed in this fixed order.
        sendMsg(I18n.getString("translatormod.command.help.header"));
        sendMsg(I18n.getString("translatormod.command.help.tr"));
        sendMsg(I18n.getString("translatormod.command.help.trt"));
        sendMsg(I18n.getString("translatormod.command.help.on"));
        sendMsg(I18n.getString("translatormod.command.help.off"));
        sendMsg(I18n.getString("translatormod.command.help.status"));
        sendMsg(I18n.getString("translatormod.command.help.key"));
        sendMsg(I18n.getString("translatormod.command.help.cache"));
        sendMsg(I18n.getString("translatormod.command.help.gui"));
        return 1;
    }

    private static void sendMsg(String msg) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, for example before a world is joined, the message is silently dropped.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal(msg));
        }
    }

    private static String maskKey(String key) {
        // Keys of four characters or fewer show as "****"; longer ones show only their last four
        // characters, so "abcd-1234:fx" displays as "4:fx".
        if (key.length() <= 4) return "****";
        return key.substring(key.length() - 4);
    }
}
