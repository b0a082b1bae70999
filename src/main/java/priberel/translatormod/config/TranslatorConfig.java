package priberel.translatormod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

public class TranslatorConfig {

    /**
     * Gson writes only the public instance fields, because it skips static fields such as instance
     * and CONFIG_PATH by default.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH =
            FMLPaths.CONFIGDIR.get().resolve("translatormod.json");

    /**
     * Loaded lazily by the first getInstance call, and every caller shares this one object.
     */
    private static TranslatorConfig instance;

    // --- Global ---
    public boolean enabled = false;
    public String apiKey = "";

    // --- Send settings ---
    public Map<String, String> rules = new LinkedHashMap<>();

    // --- Receive settings ---
    public boolean translateTooltips = true;
    /** Enable system chat message translation */
    public boolean translateSystemMessages = true;
    public boolean showWaitMessage = true;
    /** Ignore words: messages equal to these are not translated (compared case-insensitively, trimmed) */
    public List<String> ignoreWords = new ArrayList<>();

    // --- /tr command output language ---
    public String trTargetLang = "EN";

    // --- Hypixel Filter ---
    public boolean hypixelMode = false;
    /**
     * Per-channel mode:
     *   "AUTO"  - translate immediately
     *   "CLICK" - translate on click
     *   "OFF"   - disabled
     */
    public String hypixelParty   = "AUTO";
    public String hypixelGuild   = "AUTO";
    public String hypixelDM      = "CLICK";
    public String hypixelAllChat = "CLICK";

    // --- Receive auto-translate target language settings ---
    /** Target language for auto-translated received messages */
    public String receiveTargetLang = "JA";
    
    // --- UI Language ---
    /** UI language for translations. "AUTO" = automatic */
    public String uiLanguage = "AUTO";

    // --- Language Code Validation ---
    private static final Set<String> VALID_LANGS = Set.of(
        // Simple codes (used in rules, trTargetLang, receiveTargetLang, etc.)
        "AR", "BG", "CS", "DA", "DE", "EL", "EN", "EN-GB", "EN-US", "ES", "ET", "FI", "FR",
        "HU", "ID", "IT", "JA", "KO", "LT", "LV", "NB", "NL", "PL", "PT", "PT-BR", "PT-PT",
        "RO", "RU", "SK", "SL", "SV", "TR", "UK", "ZH-HANS", "ZH-HANT",
        "TH", "VI",
        // Minecraft locale style codes
        "JA_JP", "EN_US", "ZH_HANS", "FR_FR", "ES_ES", "PT_BR", "KO_KR", "TH_TH", "DE_DE", "VI_VN"
    );

    /**
     * Validates if a language code is in the list of known codes.
     * Accepts both lowercase and uppercase; surrounding whitespace is ignored.
     *
     * @param lang Language code to validate (e.g., "ja", "EN-US")
     * @return true if valid, false otherwise
     */
    public static boolean isValidLang(String lang) {
        // A null or blank code is invalid, so validate replaces it with the field's default.
        if (lang == null || lang.isBlank()) return false;
        // Matching ignores case and surrounding spaces, so " ja_jp " matches "JA_JP"; the caller's
        // value itself is not changed.
        return VALID_LANGS.contains(lang.trim().toUpperCase());
    }

    /**
     * Gson builds loaded objects through this no-argument constructor, so keys missing from the
     * JSON keep the field defaults.
     */
    private TranslatorConfig() {}

    public static synchronized TranslatorConfig getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static TranslatorConfig load() {
        // Every path that doesn't return a parsed config ends by writing defaults: no file, an
        // empty file (Gson returns null) or a parse failure.
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                TranslatorConfig loaded = GSON.fromJson(reader, TranslatorConfig.class);
                if (loaded != null) {
                    loaded.validate();
                    return loaded;
                }
            } catch (Exception e) {
                System.err.println("[TranslatorMod] Failed to load config: " + e.getMessage());
                // The broken file must be moved aside before defaults.save() below overwrites
                // CONFIG_PATH.
                backupCorruptedConfig();
            }
        }
        TranslatorConfig defaults = new TranslatorConfig();
        defaults.save();
        return defaults;
    }

    /** Backup corrupted config file before creating new defaults */
    private static void backupCorruptedConfig() {
        try {
            // Produces translatormod.json.bak beside the config, and REPLACE_EXISTING keeps only
            // the latest backup. If the move fails, the defaults overwrite the unreadable file.
            Path backupPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName() + ".bak");
            Files.move(CONFIG_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
            System.err.println("[TranslatorMod] Corrupted config moved to " + backupPath);
        } catch (IOException e) {
            System.err.println("[TranslatorMod] Failed to backup corrupted config: " + e.getMessage());
        }
    }

    private static final Set<String> VALID_CHANNEL_MODES = Set.of("AUTO", "CLICK", "OFF");

    private static final Set<String> VALID_UI_LANGUAGES = Set.of(
        "AUTO", "ja_jp", "en_us", "zh_hans", "fr_fr", "es_es", "pt_br", "ko_kr", "th_th", "de_de", "vi_vn"
    );

    /**
     * Validates all config fields after loading from JSON.
     * Resets invalid values to defaults.
     */
    private void validate() {
        // The JSON may set these to null explicitly, so they are replaced before apiKey.trim() and
        // any list or map use.
        if (apiKey == null) apiKey = "";
        if (rules == null) rules = new LinkedHashMap<>();
        if (ignoreWords == null) ignoreWords = new ArrayList<>();
        apiKey = apiKey.trim();

        // Language codes: reset to safe defaults if unknown
        if (!isValidLang(receiveTargetLang)) receiveTargetLang = "JA";
        if (!isValidLang(trTargetLang))      trTargetLang      = "EN";

        // UI language: ensure it's a recognized value
        if (uiLanguage == null || !VALID_UI_LANGUAGES.contains(uiLanguage.toLowerCase())) {
            uiLanguage = "AUTO";
        }

        // Hypixel channel modes: must be AUTO/CLICK/OFF; "OFF" is not allowed for hypixelAllChat
        if (hypixelParty == null || !VALID_CHANNEL_MODES.contains(hypixelParty))   hypixelParty   = "AUTO";
        if (hypixelGuild == null || !VALID_CHANNEL_MODES.contains(hypixelGuild))   hypixelGuild   = "AUTO";
        if (hypixelDM == null || !VALID_CHANNEL_MODES.contains(hypixelDM))         hypixelDM      = "CLICK";
        // An OFF for all chat, which the filter screen doesn't offer, becomes CLICK at load.
        if (hypixelAllChat == null || !VALID_CHANNEL_MODES.contains(hypixelAllChat) || "OFF".equals(hypixelAllChat))
            hypixelAllChat = "CLICK";
    }

    public void setApiKey(String key) {
        this.apiKey = (key == null) ? "" : key.trim();
        save();
    }

    /**
     * Thread-safe save: synchronized to prevent concurrent file writes.
     */
    public synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[TranslatorMod] Failed to save config: " + e.getMessage());
        }
    }

    // --- Rule helpers ---

    public void putRule(String sourceLang, String targetLang) {
        // Keys and values are upper-cased so resolveTargetLang(String) finds them after it
        // upper-cases the detected code. Codes are not validated here, and null arguments throw.
        rules.put(sourceLang.toUpperCase(), targetLang.toUpperCase());
        save();
    }

    public boolean removeRule(String sourceLang) {
        boolean removed = rules.remove(sourceLang.toUpperCase()) != null;
        if (removed) save();
        return removed;
    }

    // --- Ignore word helpers ---

    public void addIgnoreWord(String word) {
        String w = word.trim();
        // Blank words are dropped and duplicates are found ignoring case, so the first spelling
        // added is the one kept.
        if (!w.isEmpty() && ignoreWords.stream().noneMatch(s -> s.equalsIgnoreCase(w))) {
            ignoreWords.add(w);
            save();
        }
    }

    public void removeIgnoreWord(String word) {
        // Removes every case variant of the word, for example both "GG" and "gg".
        boolean removed = ignoreWords.removeIf(s -> s.equalsIgnoreCase(word.trim()));
        if (removed) save();
    }

    /** Returns true if the given message text matches an ignore word (case-insensitive, trimmed) */
    public boolean isIgnored(String text) {
        return ignoreWords.stream().anyMatch(w -> w.equalsIgnoreCase(text.trim()));
    }

    // --- Receive auto-translate target language resolution ---

    /**
     * Resolves the target language for auto-translated received messages.
     * Uses receiveTargetLang if set, otherwise the AUTO rule's target, otherwise the first rule's target,
     * otherwise null.
     */
    public String resolveTargetLang() {
        // validate turns a blank receiveTargetLang into "JA" on load, so the rule fallbacks below
        // apply only if the field is blanked afterwards.
        if (receiveTargetLang != null && !receiveTargetLang.isBlank()) {
            return receiveTargetLang;
        }
        if (!rules.isEmpty()) {
            if (rules.containsKey("AUTO")) {
                return rules.get("AUTO");
            }
            // Without an AUTO rule, the first value in the map's iteration order is used.
            return rules.values().iterator().next();
        }
        return null;
    }

    /**
     * Resolves the target language for a detected source language using the rules.
     * Returns null if no matching rule exists and no AUTO catch-all is configured.
     */
    public String resolveTargetLang(String detectedSourceLang) {
        if (rules.isEmpty()) return null;
        // Example: with rules {"KO"→"EN", "AUTO"→"JA"}, "ko" gives "EN" and "fr" gives "JA";
        // without the AUTO entry, "fr" gives null.
        String upper = detectedSourceLang == null ? null : detectedSourceLang.toUpperCase();
        if (upper != null && rules.containsKey(upper)) {
            return rules.get(upper);
        }
        if (rules.containsKey("AUTO")) {
            return rules.get("AUTO");
        }
        return null;
    }
}
