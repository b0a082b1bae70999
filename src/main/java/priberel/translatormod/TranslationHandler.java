package priberel.translatormod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import priberel.translatormod.config.TranslatorConfig;
import priberel.translatormod.util.I18n;

/**
 * Handles DeepL translation requests with throttling, caching, and error tracking.
 *
 * Uses java.net.http.HttpClient for the HTTP calls and Gson for parsing responses.
 */
public class TranslationHandler {

    /**
     * エラーメッセージの先頭に付けるセンチネル（null バイト）。
     * 呼び出し元はこの接頭辞を取り除いてメッセージテキストを取り出すこと。
     */
    public static final String ERR_SENTINEL = "\0";
    /** Maximum translation cache entries (LRU, evicts eldest on overflow). */
    private static final int CACHE_SIZE = 200;

    /**
     * LRU キャッシュ。翻訳済みテキストを保持して同じテキストへの
     * 重複リクエストを防ぐ。LinkedHashMap の accessOrder=true で
     * 最近使ったものを末尾に移動、removeEldestEntry で自動的に古いエントリを削除。
     */
    private static final Map<String, String> cache = Collections.synchronizedMap(
        new LinkedHashMap<String, String>(CACHE_SIZE, 0.75f, true) {
            // Runs after every put: with accessOrder=true a get also refreshes an entry, so the
            // 201st distinct key evicts whichever entry was read or written longest ago.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > CACHE_SIZE;
            }
        }
    );

    /** 実行中のリクエストキー (lang:text) を追跡し重複 API 呼び出しを防ぐ */
    private static final Set<String> inProgress = Collections.synchronizedSet(new HashSet<>());

    // Suspension state (401 = invalid key, 456 = quota exceeded)
    private static volatile boolean suspended = false;
    /**
     * Only read while suspended is true; getSuspendReason hides a stale value once suspension is
     * cleared.
     */
    private static volatile String suspendReason = null;

    // Rate limiting (429 = too many requests)
    private static volatile long rateLimitUntil = 0;
    /** 次回の 429 発生時に設定する待機時間（秒）。成功のたびに30にリセット。 */
    private static volatile int rateLimitBackoffSec = 30;

    /**
     * タイムアウト付きの共用 HttpClient。
     * connectTimeout 5秒：接続フェーズのタイムアウト。
     * 実際の読み取りタイムアウトは各リクエストの .timeout() で制御。
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    // ──────────────────────────────────────────────────────────
    // Public API
    // ──────────────────────────────────────────────────────────

    /**
     * Attempts to translate the given message asynchronously.
     *
     * Flow:
     *   1. Disability check (enabled / API key present)
     *   2. Suspension check (401/456 error state)
     *   3. Rate limit check (429 backoff period)
     *   4. Ignore list check
     *   5. Noise filter (numbers only, 1-2 characters only)
     *   6. Target language resolution
     *   7. Cache & in-progress check
     *   8. DeepL API call
     *   9. Same-language check (skip if detected lang == target lang)
     *  10. Unchanged-text check (skip if translation equals the input)
     *  11. Cache store and return
     *
     * @param text The message to translate
     * @return Future containing the translated text, or null if not translatable
     */
    public static CompletableFuture<String> translateAsync(String text) {
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (!config.enabled || config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        if (suspended) {
            return CompletableFuture.completedFuture(
                    ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended_with_reason", suspendReason));
        }

        if (System.currentTimeMillis() < rateLimitUntil) {
            // Same rounding as the usage cooldown: 4500 ms left shows as 5 s.
            long waitSec = (rateLimitUntil - System.currentTimeMillis()) / 1000 + 1;
            return CompletableFuture.completedFuture(
                    ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit_with_time", waitSec));
        }

        // Strip a leading "<name>" tag before running the filters
        String textToCheck = text.replaceAll("^<[^>]+>\\s*", "").trim();

        // Ignore list check
        if (config.isIgnored(textToCheck)) {
            return CompletableFuture.completedFuture(null);
        }

        // Filter out messages that are only numbers (and spaces)
        if (textToCheck.matches("^[0-9\\s]+$")) {
            return CompletableFuture.completedFuture(null);
        }

        // Filter for very short messages (1 or 2 characters)
        if (textToCheck.length() <= 2) {
            return CompletableFuture.completedFuture(null);
        }

        // Resolve the target language; null means nothing to translate
        String targetLang = config.resolveTargetLang();
        if (targetLang == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Cache check
        String cacheKey = targetLang + ":" + text;
        String cached = cache.get(cacheKey);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        // Avoid duplicate concurrent requests for the same text
        if (!inProgress.add(cacheKey)) {
            return CompletableFuture.completedFuture(null);
        }

        // No executor is given, so the blocking HTTP call runs on the common ForkJoinPool, not the
        // caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 訳文と DeepL が検出した元言語を受け取る
                String[] result = callDeepLApi(text, targetLang, config.apiKey);
                String translated    = result[0];
                String detectedLang  = result[1];

                // 送信元言語がすでにターゲット言語の場合は翻訳不要
                if (detectedLang.equalsIgnoreCase(targetLang)) return null;

                // 翻訳テキストが元テキストと同じ場合はスキップ
                if (translated.equalsIgnoreCase(text)) return null;

                // Reached only when a translation is stored; skipped or failed results keep the
                // doubled backoff.
                rateLimitBackoffSec = 30; // 成功時にバックオフをリセット
                cache.put(cacheKey, translated);
                return translated;

            } catch (DeepLException e) {
                // Errors come back as sentinel-prefixed strings rather than failed futures, and
                // are never cached.
                return handleDeepLError(e);
            } catch (Exception e) {
                // Also catches timeouts and JSON parse failures, all reported as a network error.
                System.err.println("[TranslatorMod] Network error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.network");
            } finally {
                // Runs on every outcome, so a failed key can be requested again later.
                inProgress.remove(cacheKey);
            }
        });
    }

    /**
     * テキストを指定した言語に翻訳する非同期呼び出し（/trt コマンド用）。
     * 有効フラグや無視リスト、ノイズフィルタは確認しない。
     *
     * @param text       翻訳するテキスト
     * @param targetLang ターゲット言語コード
     * @return 翻訳結果を含む Future。エラー時は ERR_SENTINEL 付きのメッセージ、翻訳不要時は null。
     */
    public static CompletableFuture<String> translateAsync(String text, String targetLang) {
        // Skips the enabled flag and every noise filter; shares cache entries with the automatic
        // path when the language and full text match.
        System.out.println("[DEBUG_LOG] translateAsync(text, lang) called -> " + targetLang);
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        if (suspended) {
            return CompletableFuture.completedFuture(
                    ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended_with_reason", suspendReason));
        }
        if (System.currentTimeMillis() < rateLimitUntil) {
            long waitSec = (rateLimitUntil - System.currentTimeMillis()) / 1000 + 1;
            return CompletableFuture.completedFuture(
                    ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit_with_time", waitSec));
        }

        // キャッシュ確認
        String cacheKey = targetLang + ":" + text;
        String cached = cache.get(cacheKey);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        // Avoid duplicate concurrent requests for the same text
        if (!inProgress.add(cacheKey)) {
            // Returns the plain waiting text without the sentinel; shouldIgnore filters that text
            // if it comes back through chat.
            return CompletableFuture.completedFuture(I18n.getString("translatormod.command.trt.waiting"));
        }

        // 非同期で API を呼び出す
        return CompletableFuture.supplyAsync(() -> {
            try {
                String[] result = callDeepLApi(text, targetLang, config.apiKey);
                String translated   = result[0];
                String detectedLang = result[1]; // DeepL が実際に検出した言語コード

                // 送信元言語がターゲット言語と同じ場合は翻訳不要
                if (detectedLang.equalsIgnoreCase(targetLang)) return null;

                // 翻訳テキストが入力と全く同じ場合はスキップ
                if (translated.equalsIgnoreCase(text)) return null;

                rateLimitBackoffSec = 30; // 成功時にバックオフをリセット
                cache.put(cacheKey, translated);
                return translated;

            } catch (DeepLException e) {
                return handleDeepLError(e);
            } catch (Exception e) {
                System.err.println("[TranslatorMod] Network error: " + e.getMessage());
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.network");
            } finally {
                inProgress.remove(cacheKey);
            }
        });
    }

    /**
     * Returns the cached translation for the given text, or null if not yet translated.
     * Also triggers an async translation request if not already cached/in-progress.
     */
    public static String getCachedTranslation(String text) {
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (!config.enabled || config.apiKey.isBlank()) return null;

        String textToCheck = text.replaceAll("^<[^>]+>\\s*", "").trim();
        if (config.isIgnored(textToCheck)) return null;

        if (textToCheck.matches("^[0-9\\s]+$")) return null;

        if (textToCheck.length() <= 2) return null;

        String targetLang = config.resolveTargetLang();
        if (targetLang == null) return null;

        String cacheKey = targetLang + ":" + text;
        // A hit via get also refreshes the entry's LRU position.
        if (cache.containsKey(cacheKey)) return cache.get(cacheKey);    // ヒット！
        if (inProgress.contains(cacheKey)) return null;                  // 処理中

        // キャッシュなし＆未処理 → 非同期でトリガーし、まだキャッシュされていないため null を返す
        translateAsync(text);
        return null;
    }

    /** Clears the translation cache and resets the suspension and rate-limit state. */
    public static void clearCache() {
        // inProgress and the usage cooldown are left as they are.
        cache.clear();
        suspended = false;
        suspendReason = null;
        rateLimitUntil = 0;
        rateLimitBackoffSec = 30;
    }

    /** Returns the reason translation is suspended, or null if it is not suspended. */
    public static String getSuspendReason() {
        return suspended ? suspendReason : null;
    }

    // ──────────────────────────────────────────────────────────
    // Usage fetch (async, rate-limited to once per 30 s)
    // ──────────────────────────────────────────────────────────

    /** /usage 取得の最小インターバル（秒）。1分に2回以内を保証。 */
    private static final int USAGE_COOLDOWN_SEC = 30;
    /** 次回 /usage が許可される System.currentTimeMillis()。0 = 即時OK。 */
    private static volatile long usageCooldownUntil = 0;

    /**
     * DeepL /v2/usage を非同期でフェッチして formatted な使用量文字列を返す。
     *
     * <p>1分に2回以内に制限するためにクールダウンロジックを内包。
     * クールダウン中の場合は「クールダウン(残りN秒)」を返す。
     */
    public static CompletableFuture<String> fetchUsageAsync() {
        TranslatorConfig config = TranslatorConfig.getInstance();

        if (config.apiKey.isBlank()) {
            return CompletableFuture.completedFuture(I18n.getString("translatormod.usage.error.no_api"));
        }

        // The check and the set happen under one lock, so of two concurrent callers only one
        // passes.
        synchronized (TranslationHandler.class) {
            long now = System.currentTimeMillis();
            if (now < usageCooldownUntil) {
                // Example: 4.5 s left gives 4500 / 1000 + 1 = 5, so the user never sees 0 while
                // still blocked.
                long remaining = (usageCooldownUntil - now) / 1000 + 1;
                return CompletableFuture.completedFuture(I18n.getString("translatormod.usage.error.cooldown", remaining));
            }
            // クールダウンを即座にセットして重複呼び出しを防ぐ
            usageCooldownUntil = now + USAGE_COOLDOWN_SEC * 1000L;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Keys ending in ":fx" go to the free endpoint, the same rule as callDeepLApi.
                String endpoint = config.apiKey.endsWith(":fx")
                    ? "https://api-free.deepl.com/v2/usage"
                    : "https://api.deepl.com/v2/usage";

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(withBaseUrl(endpoint)))
                    .header("Authorization", "DeepL-Auth-Key " + config.apiKey)
                    .timeout(Duration.ofSeconds(8))
                    .GET()
                    .build();

                HttpResponse<String> response =
                    HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

                System.out.println("[DEBUG_LOG] fetchUsageAsync: code=" + response.statusCode());

                // HTTP error codes keep the 30 s cooldown; only exceptions reset it below.
                if (response.statusCode() == 401) return I18n.getString("translatormod.usage.error.auth");
                if (response.statusCode() == 403) return I18n.getString("translatormod.usage.error.forbidden");
                if (response.statusCode() != 200) {
                    return I18n.getString("translatormod.usage.error.http", response.statusCode());
                }

                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                long used  = json.get("character_count").getAsLong();
                long limit = json.get("character_limit").getAsLong();
                // Example: 250000 used of 500000 gives 50.0; a zero limit yields 0.0 instead of
                // Infinity or NaN.
                double pct = limit > 0 ? (used * 100.0 / limit) : 0.0;

                return I18n.getString("translatormod.usage.info", used, limit, pct);

            } catch (HttpTimeoutException e) {
                // タイムアウトはユーザーが再試行できるようにクールダウンをリセット
                usageCooldownUntil = 0;
                return I18n.getString("translatormod.usage.error.timeout");
            } catch (Exception e) {
                usageCooldownUntil = 0; // 失敗時もクールダウンをリセット
                System.err.println("[TranslatorMod] Usage fetch error: " + e.getMessage());
                return I18n.getString("translatormod.usage.error.failed");
            }
        });
    }

    /** 次回 /usage が許可されるまで残り秒数を返す（0 = 許可済み）。 */
    public static int getUsageCooldownRemaining() {
        // 0 once the cooldown has passed, e.g. when usageCooldownUntil is 0.
        long remainingMs = usageCooldownUntil - System.currentTimeMillis();
        return remainingMs <= 0 ? 0 : (int) (remainingMs / 1000 + 1);
    }

    // ──────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────

    /**
     * Maps a {@link DeepLException} to an appropriate suspension / rate-limit state
     * and returns an error message suitable for sending to the player's action bar.
     *
     * <ul>
     *   <li>401: invalid API key → suspension until the state is cleared</li>
     *   <li>456: quota exceeded  → suspension until the state is cleared</li>
     *   <li>429: rate limited    → temporary ban; doubles the backoff on each hit</li>
     *   <li>503: service unavailable → 60-second cooldown</li>
     * </ul>
     *
     * The error message is prefixed with {@link #ERR_SENTINEL} so callers can
     * easily distinguish it from a successful translation result.
     */
    private static String handleDeepLError(DeepLException e) {
        // 401 and 456 set a suspension that nothing in this class lifts except clearCache.
        switch (e.statusCode) {
            case 401 -> { // Invalid Key (Fatal)
                suspended = true;
                suspendReason = I18n.getString("translatormod.chat.error.reason.auth");
                System.err.println("[TranslatorMod] Invalid API key. Translation suspended.");
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.suspended");
            }
            case 429 -> { // Rate Limit (Temporary)
                // The ban uses the current backoff, then doubles it for the next 429: 30 s, 60,
                // 120, 240, then 300 s from then on until a success resets it.
                rateLimitUntil = System.currentTimeMillis() + (rateLimitBackoffSec * 1000L);
                System.err.println("[TranslatorMod] Rate limited. Waiting " + rateLimitBackoffSec + "s.");
                // 指数的バックオフ：最大5分 (300秒)
                rateLimitBackoffSec = Math.min(rateLimitBackoffSec * 2, 300);
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.rate_limit");
            }
            case 456 -> { // Quota Exceeded (Fatal)
                suspended = true;
                suspendReason = I18n.getString("translatormod.chat.error.reason.quota");
                System.err.println("[TranslatorMod] Character quota exceeded. Translation suspended.");
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.quota");
            }
            case 503 -> {
                // 503 reuses the rate-limit window with a fixed 60 s but leaves the 429 backoff
                // untouched.
                rateLimitUntil = System.currentTimeMillis() + 60_000;
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.service_down");
            }
            // No state change, so the next message tries the API again right away.
            default -> {
                System.err.println("[TranslatorMod] DeepL HTTP " + e.statusCode + ": " + e.body);
                return ERR_SENTINEL + I18n.getString("translatormod.chat.error.http", e.statusCode);
            }
        }
    }

    /**
     * The JVM system property translatormod.deepl.url (e.g. http://127.0.0.1:8765), when set, stands in
     * place of the scheme and host of both endpoints; unset, the endpoint is used as it is.
     */
    private static String withBaseUrl(String endpoint) {
        String base = System.getProperty("translatormod.deepl.url");
        return base == null ? endpoint : endpoint.replaceFirst("^https://[^/]+", base);
    }

    /** DeepL API HTTP エラーを運ぶ内部例外。statusCode でハンドラを切り替える。 */
    private static class DeepLException extends Exception {
        /**
         * Thrown only for non-200 responses; handleDeepLError switches on this code.
         */
        final int    statusCode;
        final String body;
        DeepLException(int statusCode, String body) {
            super("HTTP " + statusCode);
            this.statusCode = statusCode;
            this.body       = body;
        }
    }

    /**
     * DeepL API v2 を呼び出す。
     * エンドポイント: api.deepl.com/v2/translate (通常キー)
     *               api-free.deepl.com/v2/translate (:fx で終わるフリーキー)
     * 成功した場合は [translatedText, detectedSourceLang] を返す。
     * API エラーの場合は DeepLException をスロー。
     */
    private static String[] callDeepLApi(String text, String targetLang, String apiKey) throws Exception {
        System.out.println("[DEBUG_LOG] callDeepLApi: lang=" + targetLang);
        String endpoint;

        // DeepL のフリーキーは ":fx" で終わる。エンドポイントを自動判定する。
        if (apiKey.endsWith(":fx")) {
            endpoint = "https://api-free.deepl.com/v2/translate";
        } else {
            endpoint = "https://api.deepl.com/v2/translate";
        }

        // Form encoding turns spaces into "+", which application/x-www-form-urlencoded accepts.
        String body = "text=" + URLEncoder.encode(text, StandardCharsets.UTF_8)
                + "&target_lang=" + URLEncoder.encode(targetLang, StandardCharsets.UTF_8);

        // connectTimeout は HTTP_CLIENT 側で 5秒。リクエスト全体は 8秒でタイムアウト。
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(withBaseUrl(endpoint)))
                .header("Authorization", "DeepL-Auth-Key " + apiKey)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(8))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        // Blocks the calling thread; callers reach this only from inside supplyAsync.
        HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            throw new DeepLException(response.statusCode(), response.body());
        }

        // Parse: {"translations":[{"detected_source_language":"XX","text":"..."}]}
        JsonObject json        = JsonParser.parseString(response.body()).getAsJsonObject();
        // Only the first element is read, matching the single text parameter sent; a missing or
        // empty array throws and callers report it as a network error.
        JsonObject translation = json.getAsJsonArray("translations").get(0).getAsJsonObject();

        // Returns [translatedText, detectedSourceLang]
        return new String[]{
            translation.get("text").getAsString(),
            translation.get("detected_source_language").getAsString()
        };
    }
}
