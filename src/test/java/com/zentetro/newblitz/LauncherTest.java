/*
 * Checks BlitzLauncher's routing. With no ROM it starts setup; with a ROM it starts the game and
 * passes the launcher's recipe answer on. It also checks which file names count as ROMs and which
 * display the game is sent to.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplayManager;

public class LauncherTest extends BlitzTest {
    @Test
    public void startsSetupWithoutRomAndTheGameWithOne() throws Exception {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BlitzLauncher.class.getName(), main.getComponent().getClassName());
        // The launcher finishes itself once the next screen is started.
        assertTrue(Robolectric.buildActivity(BlitzLauncher.class, main).setup().get().isFinishing());
        assertEquals(BlitzRomFirst.class.getName(), nextStarted().getComponent().getClassName());
        // This test build names a Hub and bundles no season pack: the sticky remote.
        assertEquals(BlitzRemote.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Files.write(HUB.resolve("recipe"), "name=fast two=1".getBytes("UTF-8"));
        // An upper-case extension still counts as a ROM.
        rom("GAME.V64");
        Robolectric.buildActivity(BlitzLauncher.class, main).setup();
        Intent game = nextStarted();
        assertEquals(BlitzActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra(BlitzRecipe.LAUNCHER_ASKED, false));
        // The game takes the launcher's answer, not a second one.
        Files.write(HUB.resolve("recipe"), "name=slow".getBytes("UTF-8"));
        Robolectric.buildActivity(BlitzActivity.class, game).setup().get().finish();
        // fast came from the launcher's fetch; seeing it here, after slow was posted, shows the
        // game didn't ask the Hub again.
        assertEquals("fast", Os.getenv("BLITZ_RECIPE_NAME"));
    }

    @Test
    public void onlyRomNamesCountAndTheGameGoesUp() throws Exception {
        new File(roms(), "picking.tmp").createNewFile();
        new File(roms(), "notes.txt").createNewFile();
        // A folder with a ROM-like name must not count.
        new File(roms(), "old.z64").mkdir();
        assertFalse(BlitzLauncher.hasRom(app));
        new File(roms(), "Game.Zip").createNewFile();
        assertTrue(BlitzLauncher.hasRom(app));

        // With one display there is nothing to move, so no options are returned.
        assertNull(BlitzLauncher.launchOptions(app));
        int lower = ShadowDisplayManager.addDisplay("w320dp-h240dp");
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        // On the upper screen nothing is asked; on the lower one the game goes up.
        assertNull(BlitzLauncher.launchOptions(app));
        Context onLower = app.createDisplayContext(dm.getDisplay(lower));
        ActivityOptions o = ActivityOptions.fromBundle(BlitzLauncher.launchOptions(onLower));
        // The default display, id 0, is the upper one, so the game is sent there.
        assertEquals(0, o.getLaunchDisplayId());
    }
}
