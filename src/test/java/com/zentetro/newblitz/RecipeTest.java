/*
 * Calls BlitzRecipe.forThisRun directly and reads back the BLITZ_RECIPE_ environment entries it
 * sets: the keys, the log line and the shown line. The cases cover a good recipe, unknown keys,
 * recipes rejected as a whole, no recipe at all, and a failing or silent Hub on a raw socket. They
 * also cover safe start and the reuse of a fresh answer.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.system.Os;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import stubs.Hub;

public class RecipeTest extends BlitzTest {
    private static String env(String key) { return Os.getenv("BLITZ_RECIPE_" + key); }

    /** Posts TEXT as the recipe, then starts a run that asks for it. */
    private void run(String text) throws Exception {
        Files.write(HUB.resolve("recipe"), text.getBytes("UTF-8"));
        idle(16_000); // past the last answer's freshness
        BlitzRecipe.forThisRun(app, false, false);
    }

    @Test
    public void leanRunTakesTheHubsRecipe() throws Exception {
        // Entries may be separated by spaces or by semicolons. name goes to NAME and leads the log
        // line, and the other keys are listed as "this run only".
        run("name=fast two=1;scale=1.5");
        assertEquals("fast", env("NAME"));
        assertEquals("1", env("TWO"));
        assertEquals("1.5", env("SCALE"));
        assertEquals("fast, this run only: two=1 scale=1.5", env("LOG"));
        assertEquals("Recipe: fast", env("SHOW"));
    }

    @Test
    public void recipeIsTakenWholeOrNotAtAll() throws Exception {
        // Key names match in any case and a trailing comma is accepted. The unknown key foo is
        // named in the log but does not spoil the recipe.
        run("NAME=fast, foo=3 two=1");
        assertEquals("fast", env("NAME"));
        assertEquals("fast, this run only: two=1, unknown keys ignored: foo", env("LOG"));
        // A bad value, a word without "=", or a very long recipe each reject the whole recipe, so
        // no key reaches the environment.
        for (String bad : new String[] { "name=fast two=2", "name=fast junk", "name=fast" + " two=1".repeat(700) }) {
            run(bad);
            assertNull(bad, env("NAME"));
            assertNull(env("TWO"));
            assertEquals("not understood, the saved settings", env("LOG"));
            assertEquals("Recipe: not understood", env("SHOW"));
        }
        // With no recipe posted, the log says so and there is no SHOW line at all.
        Files.delete(HUB.resolve("recipe"));
        idle(16_000);
        BlitzRecipe.forThisRun(app, false, false);
        assertEquals("none posted, the saved settings", env("LOG"));
        assertNull(env("SHOW"));
    }

    /** A stand-in Hub that takes one request and answers it with REPLY, or never. */
    private ServerSocket hubAnswering(String reply) throws IOException {
        // Listens on loopback port 8765 with a backlog of one; the test stops the file-backed Hub
        // before using it and starts a new one afterwards.
        ServerSocket s = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket c = s.accept()) {
                // Reads once to take the request, then either answers it or holds the socket for 3
                // s with no reply.
                c.getInputStream().read(new byte[4096]);
                if (reply != null) c.getOutputStream().write(reply.getBytes("UTF-8"));
                else Thread.sleep(3000);
            } catch (Exception e) { }
        }).start();
        return s;
    }

    @Test
    public void failedOrSilentHubLeavesTheSavedSettings() throws Exception {
        hub.stop();
        try (ServerSocket s = hubAnswering("HTTP/1.1 500 Broken\r\nContent-Length: 0\r\n\r\n")) {
            BlitzRecipe.forThisRun(app, false, false);
        }
        // The 500 status shows up in the log line, while the shown line only says there was no
        // answer.
        assertEquals("none: java.io.IOException: HTTP 500, the saved settings", env("LOG"));
        assertEquals("Recipe: none (no answer)", env("SHOW"));
        idle(16_000);
        try (ServerSocket s = hubAnswering(null)) {
            BlitzRecipe.forThisRun(app, false, false);
        }
        // The silent Hub holds its socket for 3 s, longer than the 1500 ms the recipe waits, so
        // the run counts it as no answer.
        assertEquals("none: no answer in 1500 ms, the saved settings", env("LOG"));
        hub = new Hub(HUB);
    }

    @Test
    public void safeStartAppliesNoneAndFreshAnswersAreReused() throws Exception {
        run("name=fast");
        Files.write(HUB.resolve("recipe"), "name=slow".getBytes("UTF-8"));
        // fast was fetched at 0 s. At 10 s it is still reused even though slow is posted, and at
        // 16 s slow is fetched.
        idle(10_000);
        BlitzRecipe.forThisRun(app, false, false);
        assertEquals("fast", env("NAME"));
        idle(6_000);
        BlitzRecipe.forThisRun(app, false, false);
        assertEquals("slow", env("NAME"));
        // A safe start applies no recipe even when a fresh one is at hand.
        BlitzRecipe.forThisRun(app, true, false);
        assertNull(env("NAME"));
        assertEquals("none: a safe start runs without one", env("LOG"));
    }
}
