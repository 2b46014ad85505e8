/*
 * Sets up each Robolectric test. It empties and restarts the file-backed Hub under
 * target/test-hub, clears the app statics that an earlier test would otherwise carry over, and
 * moves the main looper's clock on. Subclasses write ROMs and recipes, drive the looper with idle
 * or until, and read each reply the Hub saves as a file named after the command's reply name.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Hub;

/** What the tests share: the Hub stand-in on the address the test build names, a device
 *  that booted a while ago, and app state that outlives one test reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class BlitzTest {
    /**
     * A relative path, so it resolves against the directory the tests run in.
     */
    static final Path HUB = Paths.get("target/test-hub");
    /** The start of a big-endian N64 ROM. */
    static final byte[] Z64 = { (byte) 0x80, 0x37, 0x12, 0x40, 1, 2, 3, 4 };
    Hub hub;
    Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reverse order puts children before their folder, so each folder is already empty when
        // its turn comes.
        if (Files.exists(HUB)) try (Stream<Path> s = Files.walk(HUB)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        hub = new Hub(HUB);
        // The app's statics live on from one test to the next; a fresh process has none.
        Field asked = BlitzRecipe.class.getDeclaredField("askedAt");
        asked.setAccessible(true);
        asked.setLong(null, 0);
        BlitzActivity.secondActivity = null;
        BlitzActivity.secondActivityOpening = false;
        // A device that booted a while ago.
        idle(20_000);
    }

    @After
    public void stopHub() { hub.stop(); }

    File roms() { return app.getExternalFilesDir(null); }

    /** The text of the file NAME in the ROM folder. */
    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(roms(), name).toPath()), "UTF-8");
    }

    /** Runs the main looper and its clock on by ms. */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Waits up to 10 s, running the main looper, for the condition. */
    void until(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        // At most 100 rounds of a looper pass plus a 100 ms sleep, about 10 s in all. The sleep
        // gives background threads time to run. met holds the last check, so the assert fails only
        // after the final round.
        for (int i = 0; i < 100 && !(met = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(met);
    }

    /** Waits for the Hub to get the reply NAME, and answers it. */
    String reply(String name) throws Exception {
        until(() -> Files.exists(HUB.resolve(name)));
        return new String(Files.readAllBytes(HUB.resolve(name)), "UTF-8");
    }

    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    boolean gameStarted() {
        Intent i = nextStarted();
        // Takes the next started intent off the queue, so two calls look at two different starts.
        return i != null && i.getComponent().getClassName().equals(BlitzActivity.class.getName());
    }

    void rom(String name) throws Exception {
        // Only these few bytes are written, because the launcher judges a ROM by its name alone.
        Files.write(new File(roms(), name).toPath(), Z64);
    }
}
