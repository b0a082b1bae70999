/*
 * Shows a centered panel that turns the Hypixel filter on or off and cycles each chat channel's
 * translate mode in the shared TranslatorConfig singleton, saving the file after every click. init
 * fetches the config, sizes the panel from the screen size, and stacks buttons downward from a
 * running y offset. extractRenderState draws the backdrop, border and title. While the filter is
 * off it also darkens the channel block, whose position repeats init's layout arithmetic, and then
 * lets the superclass draw the buttons. Closing hands control back to the parent screen.
 */
package priberel.translatormod.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

/**
 * Hypixel Translate Filter settings screen.
 * Behavior:
 * - If Hypixel Translate Filter Mode is OFF, the channel buttons are drawn greyed out.
 */
public class HypixelFilterScreen extends Screen {

    /**
     * Screen restored by onClose, which the back button also calls.
     */
    private final Screen parent;
    private TranslatorConfig config;

    private static final int PADDING = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;

    /**
     * Geometry set in init and read by extractRenderState, so drawing depends on init having run
     * for the current screen size.
     */
    private int panelWidth, panelHeight, panelX, panelY, contentX, contentWidth;

    public HypixelFilterScreen(Screen parent) {
        super(I18n.translate("translatormod.hypixel.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The same singleton other code reads, so a change made here is seen elsewhere at once.
        this.config = TranslatorConfig.getInstance();
        
        // Properly clamp panel dimensions to prevent negative values
        int maxPanelW = Math.max(320, this.width - 4);
        // The lower bound can never exceed the upper one, which Math.clamp needs to avoid
        // throwing. On a 300-wide screen maxPanelW is max(320, 296) = 320, so the panel is 320
        // wide and panelX becomes -10.
        int maxPanelH = Math.max(200, this.height - 4);
        int minPanelW = Math.min(320, maxPanelW);
        int minPanelH = Math.min(200, maxPanelH);
        this.panelWidth = Math.clamp((int)(this.width * 0.6), minPanelW, maxPanelW);
        // Height is also capped at 400: on an 800-high screen, 480 is clamped to min(400, 796) =
        // 400. The panel is never shorter than 200.
        this.panelHeight = Math.clamp((int)(this.height * 0.6), minPanelH, Math.min(400, maxPanelH));
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.contentX = this.panelX + PADDING;
        this.contentWidth = this.panelWidth - PADDING * 2;

        // Leaves the top padding, 14 pixels for the title drawn at panelY + PADDING, and another
        // padding before the first row.
        int y = this.panelY + PADDING + 14 + PADDING;

        // === Hypixel Translate Mode ===
        this.addRenderableWidget(Button.builder(getHypixelModeText(), btn -> {
            config.hypixelMode = !config.hypixelMode;
            config.save();
            // The label is set again because the builder captured only the text from when the
            // button was built.
            btn.setMessage(getHypixelModeText());
        }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        // The extra PADDING separates the toggle from the four channel rows. The overlay offset in
        // extractRenderState adds the same gap.
        y += BUTTON_HEIGHT + PADDING + BUTTON_GAP;

        // Party
        this.addRenderableWidget(Button.builder(
                getChannelText(I18n.getString("translatormod.hypixel.channel.party"), config.hypixelParty),
                btn -> {
                    // nextMode steps OFF to AUTO, AUTO to CLICK, and CLICK to OFF.
                    config.hypixelParty = nextMode(config.hypixelParty);
                    config.save();
                    btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.party"), config.hypixelParty));
                }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // Guild
        this.addRenderableWidget(Button.builder(
                getChannelText(I18n.getString("translatormod.hypixel.channel.guild"), config.hypixelGuild),
                btn -> {
                    config.hypixelGuild = nextMode(config.hypixelGuild);
                    config.save();
                    btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.guild"), config.hypixelGuild));
                }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // DM
        this.addRenderableWidget(Button.builder(
                getChannelText(I18n.getString("translatormod.hypixel.channel.dm"), config.hypixelDM),
                btn -> {
                    config.hypixelDM = nextMode(config.hypixelDM);
                    config.save();
                    btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.dm"), config.hypixelDM));
                }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());
        y += BUTTON_HEIGHT + BUTTON_GAP;

        // All / Public
        this.addRenderableWidget(Button.builder(
                getChannelText(I18n.getString("translatormod.hypixel.channel.all"), config.hypixelAllChat),
                btn -> {
                    // All chat has no OFF (validate allows none), so it cycles between AUTO and CLICK only
                    config.hypixelAllChat = "AUTO".equals(config.hypixelAllChat) ? "CLICK" : "AUTO";
                    // Each click writes the whole config file.
                    config.save();
                    btn.setMessage(getChannelText(I18n.getString("translatormod.hypixel.channel.all"), config.hypixelAllChat));
                }).bounds(contentX, y, contentWidth, BUTTON_HEIGHT).build());

        // === Back button ===
        int backY = this.panelY + this.panelHeight - BUTTON_HEIGHT - PADDING;
        // Pinned to the panel bottom instead of following y. With the minimum 200-high panel it
        // starts at panelY + 172, below the last channel row, which ends at panelY + 154.
        this.addRenderableWidget(Button.builder(
                        I18n.translate("translatormod.button.back"),
                        btn -> onClose())
                .bounds(contentX, backY, contentWidth, BUTTON_HEIGHT).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // A half-transparent black backdrop.
        context.fill(0, 0, this.width, this.height, 0x88000000);
        // Colors are ARGB. The panel body is mostly opaque black.
        context.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xCC000000);
        // This line and the next three draw a one-pixel grey border: top, bottom, left, then
        // right.
        context.fill(panelX, panelY, panelX + panelWidth, panelY + 1, 0xFF555555);
        context.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, 0xFF555555);
        context.fill(panelX, panelY, panelX + 1, panelY + panelHeight, 0xFF555555);
        context.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF555555);
        context.centeredText(this.font, this.title, this.width / 2, panelY + PADDING, 0xFFFFFFFF);

        // Grey-out the channel buttons block while the filter mode is off
        if (!config.hypixelMode) {
            // Repeats init's offsets for the first channel row: title space plus the toggle row
            // and its gap. Change both if the layout changes.
            int overlayY = panelY + PADDING + 14 + PADDING + BUTTON_HEIGHT + PADDING + BUTTON_GAP;
            // Four rows of 24 pixels minus the trailing gap, so the block is 92 pixels tall.
            int overlayBottom = overlayY + (BUTTON_HEIGHT + BUTTON_GAP) * 4 - BUTTON_GAP;
            // Only the drawing changes. The channel buttons still respond and save while the
            // filter is off.
            context.fill(contentX, overlayY, contentX + contentWidth, overlayBottom, 0x88000000);
        }
        // Draws the buttons registered in init.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override public void onClose() { this.minecraft.setScreen(parent); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // --- Mode cycling for channel modes ---
    private static String nextMode(String current) {
        return switch (current) {
            // Used only for party, guild and DM; all chat toggles inline instead.
            case "OFF"  -> "AUTO";    // OFF -> AUTO (first step)
            case "AUTO" -> "CLICK";   // AUTO -> CLICK
            // Catches CLICK and any other string.
            default     -> "OFF";     // CLICK -> OFF  (last step is OFF)
        };
    }

    private Component getHypixelModeText() {
        return config.hypixelMode ? I18n.translate("translatormod.hypixel.toggle_on")
                : I18n.translate("translatormod.hypixel.toggle_off");
    }

    private Component getChannelText(String channelName, String mode) {
        return switch (mode) {
            case "AUTO"  -> I18n.translate("translatormod.hypixel.mode.auto", channelName);
            case "CLICK" -> I18n.translate("translatormod.hypixel.mode.click", channelName);
            // Covers OFF and any unrecognized value.
            default      -> I18n.translate("translatormod.hypixel.mode.off", channelName);
        };
    }
}
