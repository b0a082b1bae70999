// Stand-in for the game's Language (plain stand-in: the game language's lang files on the class path).
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
    private static volatile Map<String, String> entries = Map.of();

    /** Reads assets/NAMESPACE/lang/CODE.json of each namespace, as the game does for its language. */
    public static void load(String code, List<String> namespaces) throws Exception {
        Map<String, String> loaded = new HashMap<>();
        for (String namespace : namespaces) {
            try (InputStream in = Language.class.getResourceAsStream("/assets/" + namespace + "/lang/" + code + ".json")) {
                if (in != null) {
                    loaded.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() {}.getType()));
                }
            }
        }
        entries = loaded;
    }

    /** A missing key shows the key itself. */
    public static String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }
}
