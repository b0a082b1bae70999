/*
 * Resolves UI strings by key in one of two ways. When the configured UI language is "AUTO", the
 * key is left for the game's own language files; otherwise a per-language JSON map is read from
 * the mod's resources, cached under its lowercase code, and used as a format template. getString
 * renders either result to plain text.
 */
package priberel.translatormod.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

import priberel.translatormod.config.TranslatorConfig;

public class I18n {
    private static final Map<String, Map<String, String>> CACHE = new HashMap<>();
    private static final Gson GSON = new Gson();

    public static Component translate(String key, Object... args) {
        String lang = TranslatorConfig.getInstance().uiLanguage;

        if ("AUTO".equals(lang)) {
            // AUTOの場合は Minecraft 標準の Component.translatable を使う
            // これなら実際の言語ファイルが読み込まれ、設定した言語に合わせて表示される
            return Component.translatable(key, args);
        }

        // 手動選択の場合は独自のJSONから取得
        Map<String, String> translations = getTranslations(lang.toLowerCase());
        // An unknown key becomes its own template, so the raw key is displayed.
        String template = translations.getOrDefault(key, key);

        // %s 引数を適用
        try {
            // If the template's specifiers don't match the arguments, for example "%d" given a
            // string, formatting throws and the unformatted template is shown instead.
            return Component.literal(String.format(template, args));
        } catch (Exception e) {
            return Component.literal(template);
        }
    }

    private static Map<String, String> getTranslations(String lang) {
        // A missing or unreadable file yields an empty map, which is cached too, so that language
        // is never reloaded and every lookup falls back to its key.
        return CACHE.computeIfAbsent(lang, l -> {
            String path = "/assets/translatormod/lang/" + l + ".json";
            try (InputStream is = I18n.class.getResourceAsStream(path)) {
                if (is != null) {
                    return GSON.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>(){}.getType());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new HashMap<>();
        });
    }

    public static String getString(String key, Object... args) {
        return translate(key, args).getString();
    }
}
