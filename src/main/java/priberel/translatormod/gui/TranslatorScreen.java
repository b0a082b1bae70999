/*
 * Presents a settings panel centered over the game, split into four tabs, and writes every change
 * straight into the shared TranslatorConfig instance, saving it per change. init() computes the
 * panel geometry, adds the tab buttons, the active tab's widgets and a close button. Switching
 * tabs, adding or removing a word and changing the UI language all call rebuildWidgets(), which
 * clears the widgets and runs init() again. Rendering draws the backdrop, title and field labels,
 * then the widgets, then a scrollable list of entries with delete boxes. mouseClicked and
 * mouseScrolled repeat the list geometry that rendering uses.
 */
package priberel.translatormod.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import priberel.translatormod.TranslationHandler;
import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

/**
 * 設定画面UIスクリーン。
 * 4タブのパネルレイアウトでカスタム描画を使用します。
 *
 * <p>全テキストラベルは {@link I18n#translate} 経由で取得されます。
 */
public class TranslatorScreen extends Screen {

    /**
     * Screen restored by onClose().
     */
    private final Screen parent;
    /**
     * Fetched again on every init(), so each rebuild reads the current shared instance.
     */
    private TranslatorConfig config;

    /** UI タブ定義 */
    private enum Tab { BASIC, RULES, IGNORE, LANGUAGE }
    /**
     * Kept across rebuildWidgets() because init() reads it to pick the widgets; only the four tab
     * buttons change it.
     */
    private Tab currentTab = Tab.BASIC;

    // ===== タブ共通ウィジェット =====
    private EditBox apiKeyField;
    /**
     * Kept in fields so extractRenderState can place each label just above its field, using the
     * field's Y.
     */
    private EditBox ignoreWordField;
    private EditBox trLangField;
    private EditBox receiveLangField;

    // ===== タブ間共有ジオメトリ定数 =====
    private static final int PADDING = 8;
    /**
     * Used as the lower clamp bound of the panel width unless the screen is narrower.
     */
    private static final int MIN_PANEL_WIDTH = 320;
    private static final int MIN_PANEL_HEIGHT = 380;
    /**
     * Upper bound on panel height; MIN_PANEL_HEIGHT gives way when the screen is short.
     */
    private static final int MAX_PANEL_HEIGHT = 520;
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIELD_HEIGHT = 20;
    private static final int TAB_HEIGHT = 20;
    private static final int HEADER_HEIGHT = 14;   // 見出しのスペース
    /**
     * Space reserved at the bottom for the close button: 20 + 8 + 8 = 36 px.
     */
    private static final int FOOTER_HEIGHT = BUTTON_HEIGHT + PADDING + 8;
    /**
     * Row height shared by list drawing, click hit tests and the scroll step.
     */
    private static final int ENTRY_HEIGHT = 22;

    // ===== パネルジオメトリ（init()で計算）=====
    private int panelWidth;
    /**
     * Computed in init() and read by the render and mouse handlers.
     */
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int contentX;
    private int contentWidth;

    // ===== スクロール状態 =====
    private int scrollOffset = 0;
    /**
     * Assigned only in initIgnoreTab; they bound the list that is drawn, clicked and scrolled.
     */
    private int listTop;
    private int listBottom;
    /**
     * Parallel lists: the action at index i deletes the entry at index i. Each tab's init clears
     * both.
     */
    private final List<String> listEntries = new ArrayList<>();
    private final List<Runnable> listActions = new ArrayList<>();

    /**
     * APIクォータ表示ボタン。
     * クールダウン残り時間をラベルに毎フレーム反映するため、フィールドで保持。
     */
    private Button usageButton = null;

    /** パネルタイトル（言語設定に連動）。言語ボタン押下時にも更新。 */
    private Component translatorTitle = Component.empty();

    /**
     * タイトルを現在の言語設定から取得して更新。
     */
    private void refreshTitle() {
        // Re-read so that a UI language change shows up without reopening the screen.
        this.translatorTitle = I18n.translate("translatormod.title");
    }

    public TranslatorScreen(Screen parent) {
        // The base title stays empty; the visible title is drawn from translatorTitle instead.
        super(Component.empty());
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.config = TranslatorConfig.getInstance();
        // Reset on every init, so any rebuild, including one after a word is removed, scrolls the
        // list back to the top.
        this.scrollOffset = 0;

        // タイトルをここでも更新（画面リサイズ時なども想定）
        refreshTitle();

        // ===== パネルサイズを計算 =====
        int maxPanelW = Math.max(MIN_PANEL_WIDTH, width - 4);
        int maxPanelH = Math.max(200, height - 4);
        // Example: clamp(640, 320, 850) gives 640 and clamp(408, 380, 476) gives 408. Each lower
        // bound is a min() with the upper bound, so min never exceeds max and clamp cannot throw.
        panelWidth  = Math.clamp((int)(width  * 0.75), Math.min(MIN_PANEL_WIDTH,  maxPanelW), maxPanelW);
        panelHeight = Math.clamp((int)(height * 0.85), Math.min(MIN_PANEL_HEIGHT, maxPanelH), Math.min(MAX_PANEL_HEIGHT, maxPanelH));
        // Example: panelX = (854 - 640) / 2 = 107, and panelY = max(2, 36) = 36.
        panelX = (width  - panelWidth)  / 2;
        panelY = Math.max(2, (height - panelHeight) / 2);

        contentX     = panelX + PADDING;
        // Content is inset by PADDING on both sides. A 640 px panel leaves 624 px.
        contentWidth = panelWidth - PADDING * 2;

        // ===== タブヘッダ行（4つ，横並び，選択されたタブは黄色で強調）=====
        // パネルタイトルは extractRenderState() でテキスト描画するためここでは省略
        int tabWidth = contentWidth / 4;
        // Places the tabs below the title band. Example: 36 + 14 + 8 = 58.
        int tabY = panelY + HEADER_HEIGHT + PADDING;

        // copy() yields a MutableComponent that withStyle can colour. Each tab button sets its
        // tab, resets the scroll and rebuilds the screen.
        addRenderableWidget(Button.builder(
                currentTab == Tab.BASIC
                        ? I18n.translate("translatormod.tab.basic").copy().withStyle(ChatFormatting.YELLOW)
                        : I18n.translate("translatormod.tab.basic"),
                btn -> { currentTab = Tab.BASIC; scrollOffset = 0; rebuildWidgets(); }
        ).bounds(contentX, tabY, tabWidth - 2, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(
                currentTab == Tab.RULES
                        ? I18n.translate("translatormod.tab.rules").copy().withStyle(ChatFormatting.YELLOW)
                        : I18n.translate("translatormod.tab.rules"),
                btn -> { currentTab = Tab.RULES; scrollOffset = 0; rebuildWidgets(); }
        ).bounds(contentX + tabWidth, tabY, tabWidth - 2, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(
                currentTab == Tab.IGNORE
                        ? I18n.translate("translatormod.tab.ignore").copy().withStyle(ChatFormatting.YELLOW)
                        : I18n.translate("translatormod.tab.ignore"),
                btn -> { currentTab = Tab.IGNORE; scrollOffset = 0; rebuildWidgets(); }
        ).bounds(contentX + tabWidth * 2, tabY, tabWidth - 2, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(
                currentTab == Tab.LANGUAGE
                        ? I18n.translate("translatormod.tab.language").copy().withStyle(ChatFormatting.YELLOW)
                        : I18n.translate("translatormod.tab.language"),
                btn -> { currentTab = Tab.LANGUAGE; scrollOffset = 0; rebuildWidgets(); }
        ).bounds(contentX + tabWidth * 3, tabY, tabWidth - 2, BUTTON_HEIGHT).build());

        // ===== タブ別コンテンツ行の初期化 =====
        int contentY = tabY + TAB_HEIGHT + PADDING + font.lineHeight + 4;
        switch (currentTab) {
            case BASIC    -> initBasicTab   (contentX, contentY, contentWidth);
            case RULES    -> initRulesTab   (contentX, contentY, contentWidth);
            case IGNORE   -> initIgnoreTab  (contentX, contentY, contentWidth);
            case LANGUAGE -> initLanguageTab(contentX, contentY, contentWidth);
        }

        // ===== 閉じるボタン =====
        int closeY = panelY + panelHeight - BUTTON_HEIGHT - PADDING;
        addRenderableWidget(Button.builder(
                I18n.translate("translatormod.button.close"),
                btn -> onClose()
        ).bounds(contentX, closeY, contentWidth, BUTTON_HEIGHT).build());
    }

    // =========================================================================
    //  タブ1: 基本設定（有効/無効 + APIキー + キャッシュクリア + 使用量確認）
    // =========================================================================

    private void initBasicTab(int x, int y, int w) {
        // This tab has no list. Rendering and clicks skip the list on BASIC anyway.
        listEntries.clear();
        listActions.clear();

        // モード切替（有効/無効）― 最初に配置
        addRenderableWidget(Button.builder(getToggleText(),
                btn -> {
                    // Turning the mod on with a blank API key is refused and shown as an overlay
                    // message. Turning it off is always allowed.
                    if (!config.enabled && config.apiKey.isBlank()) {
                        if (minecraft != null && minecraft.player != null) {
                            minecraft.player.sendOverlayMessage(I18n.translate("translatormod.command.on.no_api"));
                        }
                        return;
                    }
                    config.enabled = !config.enabled;
                    config.save();
                    // The label is updated in place, so no rebuild is needed.
                    btn.setMessage(getToggleText());
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // APIキー入力行
        y += font.lineHeight + 4; // API Keyラベル描画スペース

        // The field leaves 82 px on the right: 80 for the save button plus a 2 px gap.
        apiKeyField = new EditBox(font, x, y, w - 82, FIELD_HEIGHT,
                I18n.translate("translatormod.label.api_key"));
        apiKeyField.setMaxLength(256);
        // The hint passes the last four characters of the stored key. max(0, length - 4) keeps
        // keys shorter than four characters whole, so "abc" gives "abc".
        apiKeyField.setHint(I18n.translate(
                config.apiKey.isBlank()
                        ? "translatormod.placeholder.api_key_empty"
                        : "translatormod.placeholder.api_key_filled",
                config.apiKey.substring(Math.max(0, config.apiKey.length() - 4))
        ));
        addRenderableWidget(apiKeyField);

        addRenderableWidget(Button.builder(
                I18n.translate("translatormod.button.save"),
                btn -> {
                    // Trimmed input that is empty is ignored, so saving an empty field never
                    // erases the stored key.
                    String input = apiKeyField.getValue().trim();
                    if (!input.isEmpty()) {
                        config.setApiKey(input);
                        TranslationHandler.clearCache();
                        // The field is emptied after saving so that the key is not left visible,
                        // and so that onClose does not save it a second time.
                        apiKeyField.setValue("");
                        apiKeyField.setHint(I18n.translate("translatormod.placeholder.api_key_filled",
                                config.apiKey.substring(Math.max(0, config.apiKey.length() - 4))));
                    }
                }
        ).bounds(x + w - 80, y, 80, FIELD_HEIGHT).build());
        y += FIELD_HEIGHT + 8;

        // ツールチップ翻訳トグル
        addRenderableWidget(Button.builder(getTooltipText(),
                btn -> {
                    config.translateTooltips = !config.translateTooltips;
                    config.save();
                    btn.setMessage(getTooltipText());
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // システムメッセージ翻訳トグル
        addRenderableWidget(Button.builder(getSystemMsgText(),
                btn -> {
                    config.translateSystemMessages = !config.translateSystemMessages;
                    config.save();
                    btn.setMessage(getSystemMsgText());
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // キャッシュクリア ＋ 使用量確認（並び）
        int halfW = w / 2 - 2;
        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.cache_clear"),
                btn -> TranslationHandler.clearCache()
        ).bounds(x, y, halfW, BUTTON_HEIGHT).build());

        // 使用量確認：結果は%に応じて色分けしてチャットに表示
        usageButton = Button.builder(getUsageButtonText(),
                btn -> {
                    // Clicks during the cooldown do nothing; the label shows the remaining count
                    // instead.
                    if (TranslationHandler.getUsageCooldownRemaining() > 0) return;
                    btn.setMessage(I18n.translate("translatormod.button.usage_loading"));
                    // The callback may run off the client thread, so the chat message and the
                    // label update are posted through minecraft.execute.
                    TranslationHandler.fetchUsageAsync().thenAccept(result -> {
                        // デバッグログ：結果が無事に返ってきたか確認
                        System.out.println("[DEBUG_LOG] Usage result received: " + result);

                        if (minecraft != null && minecraft.player != null) {
                            System.out.println("[DEBUG_LOG] Sending message to player: " + minecraft.player.getName().getString());
                            // The chat is client state, so the message is added on the client thread.
                            minecraft.execute(() -> minecraft.player.sendSystemMessage(buildUsageChatMessage(result)));
                        } else {
                            System.out.println("[DEBUG_LOG] Player or Client is null! client=" + (minecraft != null) + ", player=" + (minecraft != null && minecraft.player != null));
                        }

                        // ボタンの表示更新
                        if (minecraft != null) {
                            // Reads the field when the task runs, so after a rebuild it updates
                            // whichever usage button currently exists.
                            minecraft.execute(() -> {
                                if (usageButton != null) {
                                    usageButton.setMessage(getUsageButtonText());
                                }
                            });
                        }
                    });
                }
        ).bounds(x + halfW + 4, y, halfW, BUTTON_HEIGHT).build();
        // Stored in a field so that rendering can refresh its label every frame.
        addRenderableWidget(usageButton);
        y += BUTTON_HEIGHT + 8;
    }

    // =========================================================================
    //  タブ4: 言語設定（UI言語変更）
    // =========================================================================

    private void initLanguageTab(int x, int y, int w) {
        // The language tab has no list either, so the shared list is emptied.
        listEntries.clear();
        listActions.clear();

        // The label shows the current UI language. Pressing it advances to the next one.
        addRenderableWidget(Button.builder(getLanguageButtonText(),
                btn -> {
                    config.uiLanguage = nextUiLanguage(config.uiLanguage);
                    config.save();
                    // タイトルも即時更新
                    refreshTitle();
                    // Every label was translated when init() ran, so a rebuild is what
                    // re-translates the whole screen into the new language.
                    rebuildWidgets();
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
    }

    /**
     * Cycles case-insensitively through eleven values: AUTO, JA_JP, EN_US, ZH_HANS, FR_FR, ES_ES,
     * PT_BR, KO_KR, TH_TH, DE_DE, VI_VN, then back to AUTO. Any unknown value restarts at AUTO.
     */
    private String nextUiLanguage(String current) {
        return switch (current.toUpperCase()) {
            case "AUTO"     -> "JA_JP";
            case "JA_JP"    -> "EN_US";
            case "EN_US"    -> "ZH_HANS";
            case "ZH_HANS"  -> "FR_FR";
            case "FR_FR"    -> "ES_ES";
            case "ES_ES"    -> "PT_BR";
            case "PT_BR"    -> "KO_KR";
            case "KO_KR"    -> "TH_TH";
            case "TH_TH"    -> "DE_DE";
            case "DE_DE"    -> "VI_VN";
            default          -> "AUTO";
        };
    }

    private Component getLanguageButtonText() {
        // An unrecognized value is shown with the auto label, matching nextUiLanguage's default.
        String key = switch (config.uiLanguage.toUpperCase()) {
            case "JA_JP"   -> "translatormod.ui_lang.ja_jp";
            case "EN_US"   -> "translatormod.ui_lang.en_us";
            case "ZH_HANS" -> "translatormod.ui_lang.zh_hans";
            case "FR_FR"   -> "translatormod.ui_lang.fr_fr";
            case "ES_ES"   -> "translatormod.ui_lang.es_es";
            case "PT_BR"   -> "translatormod.ui_lang.pt_br";
            case "KO_KR"   -> "translatormod.ui_lang.ko_kr";
            case "TH_TH"   -> "translatormod.ui_lang.th_th";
            case "DE_DE"   -> "translatormod.ui_lang.de_de";
            case "VI_VN"   -> "translatormod.ui_lang.vi_vn";
            default         -> "translatormod.ui_lang.auto";
        };
        // The language name is resolved to a plain string and inserted into the label template.
        return I18n.translate("translatormod.ui_lang.label", I18n.getString(key));
    }

    /**
     * 使用量の結果文字列をチャット用メッセージに変換。
     * エラーは赤、括弧内の%値が95以上→赤・80以上→黄・それ以外→緑、%が読めなければ灰色。
     */
    private Component buildUsageChatMessage(String result) {
        String prefix = I18n.getString("translatormod.msg.prefix");
        String errorPrefix = I18n.getString("translatormod.usage.error_prefix");
        String noApiMsg = I18n.getString("translatormod.usage.error.no_api");
        // A result counts as an error if it starts with the translated error prefix or equals the
        // translated no-API message exactly.
        boolean isError = result.startsWith(errorPrefix) || result.equals(noApiMsg);
        if (isError) {
            return Component.literal(prefix + " " + result).withStyle(ChatFormatting.RED);
        }
        try {
            // The percentage is read between the last '(' and the last '%'. Example: "... (85,3%)"
            // gives "85,3", which becomes "85.3" and 85.3, so the message is yellow.
            int pctStart = result.lastIndexOf('(') + 1;
            int pctEnd = result.lastIndexOf('%');
            // Without a '(' pctStart is 0, and if '%' does not come after '(' the check also
            // fails; both cases fall through to grey.
            if (pctStart > 0 && pctEnd > pctStart) {
                // Replacing the comma lets locales that write decimals with a comma parse the same
                // way.
                String pctStr = result.substring(pctStart, pctEnd).trim().replace(",", ".");
                double pct = Double.parseDouble(pctStr);
                // 95 and above is red, 80 up to 95 is yellow, and anything lower is green.
                ChatFormatting color = pct >= 95.0 ? ChatFormatting.RED
                        : pct >= 80.0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
                return Component.literal(prefix + " " + result).withStyle(color);
            }
        } catch (NumberFormatException e) {
            // 数値として読めない場合は灰色で表示
        }
        // Reached when no percentage is found or it cannot be parsed.
        return Component.literal(prefix + " " + result).withStyle(ChatFormatting.GRAY);
    }

    // =========================================================================
    //  タブ2: 受信/送信翻訳設定（Hypixelフィルター + 受信/送信言語 + 待機メッセージ）
    // =========================================================================

    private void initRulesTab(int x, int y, int w) {
        // 受信翻訳言語
        y += font.lineHeight + 4;
        // Codes are limited to 10 characters. A null setting shows "JA" in the field.
        receiveLangField = new EditBox(font, x, y, w - 82, FIELD_HEIGHT, Component.literal("receiveLang"));
        receiveLangField.setMaxLength(10);
        receiveLangField.setValue(config.receiveTargetLang != null ? config.receiveTargetLang : "JA");
        receiveLangField.setHint(I18n.translate("translatormod.placeholder.lang_code"));
        addRenderableWidget(receiveLangField);
        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.save"),
                btn -> {
                    // Upper-cased before validation. Empty input is ignored; an invalid code shows
                    // an overlay message and leaves the config unchanged.
                    String lang = receiveLangField.getValue().trim().toUpperCase();
                    if (!lang.isEmpty()) {
                        if (!TranslatorConfig.isValidLang(lang)) {
                            if (minecraft != null && minecraft.player != null) {
                                minecraft.player.sendOverlayMessage(
                                        I18n.translate("translatormod.msg.invalid_lang", lang));
                            }
                            return;
                        }
                        config.receiveTargetLang = lang;
                        config.save();
                        // The cache is cleared only when the receive language changes; saving the
                        // send language below does not clear it.
                        TranslationHandler.clearCache();
                    }
                }
        ).bounds(x + w - 80, y, 80, FIELD_HEIGHT).build());
        // The extra 16 px leaves room for the next row's label.
        y += FIELD_HEIGHT + 16;

        // 送信翻訳言語
        y += font.lineHeight + 4;
        trLangField = new EditBox(font, x, y, w - 82, FIELD_HEIGHT, Component.literal("trLang"));
        trLangField.setMaxLength(10);
        // A null setting shows "EN" in the field.
        trLangField.setValue(config.trTargetLang != null ? config.trTargetLang : "EN");
        trLangField.setHint(I18n.translate("translatormod.placeholder.lang_code"));
        addRenderableWidget(trLangField);
        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.save"),
                btn -> {
                    String lang = trLangField.getValue().trim().toUpperCase();
                    if (!lang.isEmpty()) {
                        if (!TranslatorConfig.isValidLang(lang)) {
                            if (minecraft != null && minecraft.player != null) {
                                minecraft.player.sendOverlayMessage(
                                        I18n.translate("translatormod.msg.invalid_lang", lang));
                            }
                            return;
                        }
                        config.trTargetLang = lang;
                        config.save();
                    }
                }
        ).bounds(x + w - 80, y, 80, FIELD_HEIGHT).build());
        y += FIELD_HEIGHT + 16;

        // Hypixelフィルター画面を開く
        addRenderableWidget(Button.builder(getHypixelButtonText(),
                btn -> {
                    // Passing this screen as the parent lets the filter screen come back here.
                    if (minecraft != null) minecraft.setScreen(new HypixelFilterScreen(this));
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // 待機メッセージトグル
        addRenderableWidget(Button.builder(getWaitMsgText(),
                btn -> {
                    config.showWaitMessage = !config.showWaitMessage;
                    config.save();
                    btn.setMessage(getWaitMsgText());
                }
        ).bounds(x, y, w, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + 8;

        // This tab has no list, so the shared list is emptied and rendering draws nothing for it.
        listEntries.clear();
        listActions.clear();
    }

    // =========================================================================
    //  タブ3: 除外ワード設定
    // =========================================================================

    private void initIgnoreTab(int x, int y, int w) {
        // The field leaves 52 px: a 48 px add button plus a 4 px gap.
        ignoreWordField = new EditBox(font, x, y, w - 52, FIELD_HEIGHT,
                Component.literal("ignoreWord"));
        ignoreWordField.setMaxLength(64);
        ignoreWordField.setHint(I18n.translate("translatormod.placeholder.ignore_word"));
        addRenderableWidget(ignoreWordField);

        addRenderableWidget(Button.builder(I18n.translate("translatormod.button.add"),
                btn -> {
                    String input = ignoreWordField.getValue().trim();
                    if (!input.isEmpty()) {
                        // After adding, the field is emptied and the screen is rebuilt so the new
                        // word appears as a row.
                        config.addIgnoreWord(input);
                        ignoreWordField.setValue("");
                        rebuildWidgets();
                    }
                }
        ).bounds(x + w - 48, y, 48, FIELD_HEIGHT).build());
        y += FIELD_HEIGHT + 8;

        // The list runs from below the add row down to above the footer. Example: listTop = 99 +
        // 20 + 8 = 127 and listBottom = 36 + 408 - 36 - 8 = 400, a 273 px view that holds 12 full
        // rows.
        listTop    = y;
        listBottom = panelY + panelHeight - FOOTER_HEIGHT - PADDING;

        listEntries.clear();
        listActions.clear();
        // Iterates over a copy of config.ignoreWords. Each action captures its own word, so a
        // deletion removes by value and then rebuilds the screen, which also resets the scroll to
        // the top.
        for (String word : new ArrayList<>(config.ignoreWords)) {
            listEntries.add(word);
            listActions.add(() -> { config.removeIgnoreWord(word); rebuildWidgets(); });
        }
    }

    // =========================================================================
    //  カスタム描画（グラフィックス）
    // =========================================================================

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // オーバーレイ背景
        context.fill(0, 0, width, height, 0x88000000);

        // パネル背景
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC000000);

        // パネル境界線
        context.fill(panelX,               panelY,                panelX + panelWidth, panelY + 1,                 0xFF555555);
        // Together with the line above, draws a 1 px border of four filled strips: top, bottom,
        // left and right.
        context.fill(panelX,               panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight,      0xFF555555);
        context.fill(panelX,               panelY,                panelX + 1,          panelY + panelHeight,       0xFF555555);
        context.fill(panelX + panelWidth - 1, panelY,             panelX + panelWidth, panelY + panelHeight,       0xFF555555);

        // パネルタイトル（言語設定に連動）
        context.centeredText(font, translatorTitle, width / 2, panelY + PADDING, 0xFFFFFFFF);

        // ===== タブ別ラベル描画 =====
        // APIキーラベル（BASICタブ）
        if (currentTab == Tab.BASIC) {
            // Labels are drawn in the line that init() reserved above each field; the null checks
            // cover fields not yet created.
            if (apiKeyField != null) {
                context.text(font, I18n.translate("translatormod.label.api_key"),
                        contentX, apiKeyField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
        } else if (currentTab == Tab.RULES) {
            if (receiveLangField != null) {
                context.text(font, I18n.translate("translatormod.label.receive_lang"),
                        contentX, receiveLangField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
            if (trLangField != null) {
                context.text(font, I18n.translate("translatormod.label.send_lang"),
                        contentX, trLangField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
        } else if (currentTab == Tab.IGNORE) {
            if (ignoreWordField != null) {
                context.text(font, I18n.translate("translatormod.label.ignore_word"),
                        contentX, ignoreWordField.getY() - font.lineHeight - 2, 0xFFAAAAAA, true);
            }
        }
        // UI言語設定タブはボタンのみで構成されているため個別ラベル描画は不要

        super.extractRenderState(context, mouseX, mouseY, delta);

        // 使用量ボタンは毎フレーム更新
        if (currentTab == Tab.BASIC && usageButton != null) {
            // Refreshed every frame so that the cooldown countdown stays current without any
            // click.
            usageButton.setMessage(getUsageButtonText());
        }

        // リスト描画（削除ボタン幅=24pxで矩形を計算）
        if (currentTab != Tab.BASIC && !listEntries.isEmpty()) {
            // The delete box is 24 px wide and sits 2 px in from the right edge. mouseClicked must
            // use the same numbers.
            int btnX1 = contentX + contentWidth - 26;
            int btnX2 = contentX + contentWidth - 2;
            // Rows start shifted up by the scroll offset.
            int y = listTop - scrollOffset;
            for (String listEntry : listEntries) {
                // A row is drawn in full whenever any part of it overlaps the list area.
                if (y + ENTRY_HEIGHT > listTop && y < listBottom) {
                    // The hover highlight covers the full row width, not only the delete box.
                    boolean hover = mouseX >= contentX && mouseX <= contentX + contentWidth
                            && mouseY >= y && mouseY <= y + ENTRY_HEIGHT;

                    // エントリ背景（ホバー時の）
                    if (hover) {
                        context.fill(contentX, y, contentX + contentWidth, y + ENTRY_HEIGHT, 0x44FFFFFF);
                    }

                    // テキスト
                    int textY = y + (ENTRY_HEIGHT - font.lineHeight) / 2;
                    context.text(font, Component.literal(listEntry), contentX + 4, textY, 0xFFFFFFFF, true);

                    // 削除ボタン（固定幅）
                    context.fill(btnX1, y + 2, btnX2, y + ENTRY_HEIGHT - 2, 0xFF883333);
                    context.centeredText(font, Component.literal("x"),
                            (btnX1 + btnX2) / 2, textY, 0xFFFFFFFF);
                }
                y += ENTRY_HEIGHT;
            }

            // スクロールバー描画
            int totalHeight   = listEntries.size() * ENTRY_HEIGHT;
            int visibleHeight = listBottom - listTop;
            if (totalHeight > visibleHeight) {
                int scrollbarHeight = Math.max(10, visibleHeight * visibleHeight / totalHeight);
                // The thumb moves in proportion to the scroll. Example: at the maximum offset of
                // 167 it sits at listTop + 167 * 104 / 167 = listTop + 104, which puts its bottom
                // at listBottom.
                int scrollbarY = listTop + scrollOffset * (visibleHeight - scrollbarHeight)
                        / Math.max(1, totalHeight - visibleHeight);
                context.fill(contentX + contentWidth - 3, listTop,
                        contentX + contentWidth, listBottom, 0x44FFFFFF);
                context.fill(contentX + contentWidth - 3, scrollbarY,
                        contentX + contentWidth, scrollbarY + scrollbarHeight, 0xFFAAAAAA);
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // 削除ボタンの矩形は extractRenderState と同じ計算式
        if (currentTab != Tab.BASIC && !listEntries.isEmpty()) {
            // The hit boxes repeat the rendering geometry, including the 2 px inset at the top and
            // bottom of each row. Only visible rows are tested.
            int btnX1 = contentX + contentWidth - 26;
            int btnX2 = contentX + contentWidth - 2;
            int y = listTop - scrollOffset;
            for (int i = 0; i < listEntries.size(); i++) {
                if (y + ENTRY_HEIGHT > listTop && y < listBottom) {
                    if (click.x() >= btnX1 && click.x() <= btnX2
                            && click.y() >= y + 2 && click.y() <= y + ENTRY_HEIGHT - 2) {
                        // The index pairs each row with its delete action. Returning true stops
                        // the click from reaching the widgets.
                        listActions.get(i).run();
                        return true;
                    }
                }
                y += ENTRY_HEIGHT;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling is handled only while the pointer is inside the list bounds and the tab is not
        // BASIC. Anywhere else it goes to the superclass.
        if (currentTab != Tab.BASIC && mouseX >= contentX && mouseX <= contentX + contentWidth
                && mouseY >= listTop && mouseY <= listBottom) {
            int totalHeight   = listEntries.size() * ENTRY_HEIGHT;
            int visibleHeight = listBottom - listTop;
            int maxScroll     = Math.max(0, totalHeight - visibleHeight);
            // One wheel unit moves one row, and a positive amount scrolls up. Example: offset 44
            // with amount -1 gives 66, capped to the range from 0 to maxScroll.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * ENTRY_HEIGHT));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    // =========================================================================
    //  ヘルパーメソッド（ボタン表示文字列）
    // =========================================================================

    private Component getHypixelButtonText() {
        // These helpers build the label from the current flag, so calling one after a toggle shows
        // the new state.
        return config.hypixelMode
                ? I18n.translate("translatormod.toggle.hypixel")
                : I18n.translate("translatormod.toggle.hypixel_off");
    }

    private Component getToggleText() {
        return config.enabled
                ? I18n.translate("translatormod.toggle.enabled_on")
                : I18n.translate("translatormod.toggle.enabled_off");
    }

    private Component getTooltipText() {
        return config.translateTooltips
                ? I18n.translate("translatormod.toggle.tooltip_on")
                : I18n.translate("translatormod.toggle.tooltip_off");
    }

    private Component getSystemMsgText() {
        return config.translateSystemMessages
                ? I18n.translate("translatormod.toggle.system_on")
                : I18n.translate("translatormod.toggle.system_off");
    }

    private Component getWaitMsgText() {
        return config.showWaitMessage
                ? I18n.translate("translatormod.toggle.waitmsg_on")
                : I18n.translate("translatormod.toggle.waitmsg_off");
    }

    private Component getUsageButtonText() {
        // A positive remaining value selects the wait label with that number filled in. Otherwise
        // the plain label is used.
        int remaining = TranslationHandler.getUsageCooldownRemaining();
        if (remaining > 0) {
            return I18n.translate("translatormod.button.usage_wait", remaining);
        }
        return I18n.translate("translatormod.button.usage");
    }

    @Override
    public void onClose() {
        // APIキーの未保存分を自動保存
        String input = (apiKeyField != null) ? apiKeyField.getValue().trim() : "";
        if (!input.isEmpty()) {
            config.setApiKey(input);
            TranslationHandler.clearCache();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
