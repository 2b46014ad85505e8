package com.zentetro.newblitz;

import android.content.Context;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Asks the Hub once before the game starts for a recipe (a bundle of run
 * settings) on /res/recipe. A recipe is whitespace, ';' or ',' separated
 * KEY=VALUE pairs; each known key must match its pattern below, or the
 * whole recipe is rejected. The accepted values reach the game as
 * BLITZ_RECIPE_* environment variables.
 */
final class BlitzRecipe {
    /** Intent extra: the launcher has just asked for this run's recipe. */
    static final String LAUNCHER_ASKED = "blitz_recipe_asked";

    private static final String TAG = "ZenteTro";

    // How long the Hub gets to answer.
    private static final long WAIT_MS = 1500;

    // Most bytes read from an answer, and the longest recipe accepted.
    private static final int MOST_BYTES = 4096;

    /** This run's validated recipe; empty when none applies. */
    private static Map<String, String> values = new HashMap<>();

    /** What the log says about this run's recipe; null when there is
     *  nothing to say. It also reaches the game as BLITZ_RECIPE_LOG, so
     *  its wording is what the game shows or records. */
    private static String logLine;

    /** A line for the game's screen; null when there is nothing to say. */
    private static String showLine;

    /** When the recipe was last asked for (elapsed realtime). */
    private static long askedAt;

    /** How long an answer stays good before a later start asks again. */
    private static final long FRESH_MS = 15000;

    // key -> the only form the value may take.
    private static final Map<String, String> KEYS = new LinkedHashMap<>();
    static {
        KEYS.put("name", "[A-Za-z0-9._-]{1,40}");
        KEYS.put("two", "[01]");
        KEYS.put("scale", "1|1\\.25|1\\.5|1\\.75|2");
        KEYS.put("frame_copy", "[012]");
        KEYS.put("barriers", "narrow|full");
        KEYS.put("flat1x", "[01]");
        KEYS.put("ram_panels", "[01]");
        KEYS.put("texmode", "[A-Za-z0-9_]{1,20}");
        KEYS.put("evict", "[0-9]{1,6}");
        KEYS.put("evictfix", "[01]");
        KEYS.put("depthclamp", "spec|legacy");
    }

    private BlitzRecipe() {}

    // The recipe's "two" setting, or null when the recipe does not set it.
    static Boolean two() {
        String t = values.get("two");
        return t == null ? null : t.equals("1");
    }

    /** Asks the Hub for this run's recipe, waiting at most WAIT_MS. Only a
     *  lean run with a Hub address asks.
     *
     * @param context the Android context of this run, used to read the
     *        Hub address from the APK's assets
     */
    static void fetch(Context context) {
        values = new HashMap<>();
        showLine = null;
        logLine = null;
        // Counts as asked whatever the answer.
        askedAt = SystemClock.elapsedRealtime();
        if (!BlitzLauncher.lean(context)) return;
        String base = BlitzRemote.base(context);
        if (base.isEmpty()) return;
        String url = base + "/res/recipe";
        // The request runs on its own thread so that the wait below can give up after WAIT_MS even
        // if the connection hangs.
        FutureTask<String> ask = new FutureTask<>(() -> get(url));
        Thread asking = new Thread(ask, "BlitzRecipe");
        asking.setDaemon(true);
        asking.start();
        String posted;
        try {
            posted = ask.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Nobody answered in time: the saved settings.
            ask.cancel(true);
            logLine = "none: no answer in " + WAIT_MS + " ms, the saved settings";
            showLine = "Recipe: none (no answer)";
            return;
        } catch (Exception e) {
            // An ExecutionException carries the request's own failure, for example an IOException
            // for a non-200 status, as its cause.
            logLine = "none: " + e.getCause() + ", the saved settings";
            showLine = "Recipe: none (no answer)";
            return;
        }
        read(posted);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout((int) WAIT_MS);
            c.setReadTimeout((int) WAIT_MS);
            c.setUseCaches(false);
            int code = c.getResponseCode();
            // An empty body is read as "none posted", which differs from a failed request.
            if (code == 404) return ""; // an answer: the Hub has none
            if (code != 200) throw new IOException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                // Reading stops once the answer passes MOST_BYTES, so at most 4096 + 1024 = 5120
                // bytes are read. Anything longer than MOST_BYTES is then rejected by read().
                while (out.size() <= MOST_BYTES && (n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static void read(String text) {
        text = text.trim();
        if (text.isEmpty()) {
            // Nothing posted: the saved settings stay.
            logLine = "none posted, the saved settings";
            return;
        }
        Map<String, String> got = new HashMap<>();
        StringBuilder dropped = new StringBuilder();
        // A text over MOST_BYTES runs no tokens and is rejected whole.
        boolean ok = text.length() <= MOST_BYTES;
        for (String tok : ok ? text.split("[\\s;,]+") : new String[0]) {
            int eq = tok.indexOf('=');
            // A token without '=' or with an empty key ("=1") rejects the whole recipe. An empty
            // value ("two=") fails its pattern and rejects it too.
            if (eq <= 0) { ok = false; break; }
            String key = tok.substring(0, eq).toLowerCase(Locale.US);
            String value = tok.substring(eq + 1);
            String pattern = KEYS.get(key);
            if (pattern == null) {
                // Unknown keys are skipped and listed in the log.
                dropped.append(' ').append(key.replaceAll("[^a-z0-9._-]", "?"));
            } else if (value.matches(pattern)) {
                // A repeated key keeps its last value.
                got.put(key, value);
            } else {
                // A known key with a bad value rejects the whole recipe.
                ok = false;
                break;
            }
        }
        if (!ok) {
            logLine = "not understood, the saved settings";
            showLine = "Recipe: not understood";
            return;
        }
        if (!got.containsKey("name")) got.put("name", "unnamed");
        values = got;
        // For example, "name=fast two=1 scale=1.5 foo=3" logs "fast, this run only: two=1
        // scale=1.5, unknown keys ignored: foo".
        StringBuilder line = new StringBuilder(got.get("name")).append(", this run only:");
        for (String key : KEYS.keySet()) {
            if (key.equals("name") || !got.containsKey(key)) continue;
            line.append(' ').append(key).append('=').append(got.get(key));
        }
        if (dropped.length() > 0)
            line.append(", unknown keys ignored:").append(dropped);
        logLine = line.toString();
        showLine = "Recipe: " + got.get("name");
    }

    /** Sets this run's recipe as environment variables, asking the Hub
     *  first unless this is a safe start or an earlier answer is reused.
     *
     * @param context the Android context of this run
     * @param safeStart true skips the fetch and applies nothing
     * @param launcherAsked true reuses an answer already asked for, if any
     */
    static void forThisRun(Context context, boolean safeStart, boolean launcherAsked) throws Exception {
        if (safeStart) {
            values = new HashMap<>();
            showLine = null;
            logLine = BlitzRemote.base(context).isEmpty() ? null
                    : "none: a safe start runs without one";
            // A safe start counts as asked, so a start within FRESH_MS after it does not fetch.
            askedAt = SystemClock.elapsedRealtime();
        } else if ((!launcherAsked || askedAt == 0) && SystemClock.elapsedRealtime() - askedAt > FRESH_MS) {
            fetch(context);
        }
        for (String key : KEYS.keySet()) {
            // For example, "frame_copy" becomes BLITZ_RECIPE_FRAME_COPY.
            String env = "BLITZ_RECIPE_" + key.toUpperCase(Locale.US);
            String v = values.get(key);
            if (v != null) Os.setenv(env, v, true);
            // Keys the recipe does not set are cleared.
            else Os.unsetenv(env);
        }
        if (logLine != null) {
            Log.i(TAG, "[recipe] " + logLine);
            Os.setenv("BLITZ_RECIPE_LOG", logLine, true);
        } else {
            Os.unsetenv("BLITZ_RECIPE_LOG");
        }
        if (showLine != null) {
            Os.setenv("BLITZ_RECIPE_SHOW", showLine, true);
        } else {
            Os.unsetenv("BLITZ_RECIPE_SHOW");
        }
    }
}
