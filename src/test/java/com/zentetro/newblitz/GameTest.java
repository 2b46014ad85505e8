/*
 * Runs BlitzActivity under Robolectric with a ROM and a recipe posted to the Hub. It checks the
 * shown labels, the log lines, the second screen on an added display, a one-screen recipe, safe
 * start, and the remote's shot command. NATIVE graphics mode lets the shot test draw the window
 * into a bitmap with real pixels.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.system.Os;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends BlitzTest {
    private String log() throws Exception {
        return read("blitz.log");
    }

    /**
     * Writes the ROM and the recipe before setup, since onCreate reads both.
     */
    private ActivityController<BlitzActivity> game(String recipe, Intent i) throws Exception {
        rom("game.z64");
        Files.write(HUB.resolve("recipe"), recipe.getBytes("UTF-8"));
        return Robolectric.buildActivity(BlitzActivity.class, i).setup();
    }

    @Test
    public void gameOpensItsSecondScreenWhichReportsTouchesAndStays() throws Exception {
        // The added display gets a new id, so the game, on the default display, has to send its
        // second screen there.
        int lower = ShadowDisplayManager.addDisplay("w320dp-h240dp");
        ActivityController<BlitzActivity> game = game("name=fast two=1", null);
        ViewGroup shown = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("game.z64", ((TextView) shown.getChildAt(0)).getText().toString());
        assertEquals("Recipe: fast", ((TextView) shown.getChildAt(1)).getText().toString());
        assertTrue(log().contains("[recipe] fast, this run only: two=1"));

        // Read with its options so the launch display id can be checked.
        IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BlitzSecondScreen.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(lower, ActivityOptions.fromBundle(opened.options).getLaunchDisplayId());
        assertTrue(BlitzActivity.secondActivityOpening);
        // Creating the second screen is what sets secondActivity and clears the opening flag.
        BlitzSecondScreen second = Robolectric.buildActivity(BlitzSecondScreen.class, opened.intent).setup().get();
        assertSame(second, BlitzActivity.secondActivity);
        assertFalse(BlitzActivity.secondActivityOpening);
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(log().contains("[touch] second down at 10,20"));
        // Back on the second screen must not close it; only finishing the game does.
        second.onBackPressed();
        assertFalse(second.isFinishing());
        // finish before destroy makes isFinishing true, which is the case where onDestroy also
        // finishes the second screen.
        game.get().finish();
        game.pause().stop().destroy();
        assertTrue(second.isFinishing());
    }

    @Test
    public void oneScreenRecipeAndSafeStartAreHeeded() throws Exception {
        ShadowDisplayManager.addDisplay("w320dp-h240dp");
        game("name=solo two=0", null);
        // two=0 starts no second screen even with two displays present.
        assertNull(nextStarted());
        assertEquals("0", Os.getenv("BLITZ_RECIPE_TWO"));

        idle(16_000);
        // safe_start makes this run ignore the posted recipe, so NAME stays unset and the log says
        // why.
        game("name=fast", new Intent().putExtra("safe_start", true));
        assertNull(Os.getenv("BLITZ_RECIPE_NAME"));
        assertTrue(log().contains("[recipe] none: a safe start runs without one"));
    }

    @Test
    public void shotCommandPostsThePictureOfTheGame() throws Exception {
        game("name=fast", null);
        // The remote must be running to take the Hub's shot command and pass it on to the game.
        ServiceController<BlitzRemote> remote = Robolectric.buildService(BlitzRemote.class).create().startCommand(0, 1);
        try {
            hub.command("shot s1");
            // Waits until the Hub holds a valid PNG under the name given in the command.
            until(() -> RomFirstTest.isPng(HUB.resolve("s1").toFile()));
        } finally {
            remote.destroy();
        }
    }
}
