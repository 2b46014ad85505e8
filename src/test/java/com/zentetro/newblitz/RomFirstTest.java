/*
 * Robolectric tests for the BlitzRomFirst setup screen. They cover its texts and the PNG it
 * renders into the cache, and starting the game once a ROM lands in the ROM folder, either marked
 * by builder_done or after the file stops changing. They also cover ROMs picked through the system
 * document picker and judged by their bytes, exit, controller keys, and a second display that gets
 * a notice while the game is launched there. Folder, timing and game-start helpers are inherited
 * from BlitzTest; the helpers here build the activity, gather texts, find buttons and drive a pick
 * end to end.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;
import stubs.Device;

/**
 * Native graphics lets views draw real pixels, which the romfirst.png and romfirst_other.png
 * checks wait on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RomFirstTest extends BlitzTest {
    /**
     * setup() runs create, start and resume, so the screen is laid out when returned; a null
     * intent is what most tests pass.
     */
    private BlitzRomFirst setup(Intent i) { return Robolectric.buildActivity(BlitzRomFirst.class, i).setup().get(); }

    /** Every text on the screen, one per line. */
    private static String texts(View v) {
        // Buttons are TextViews too, so labels appear; a hint drawn as two adjacent texts yields
        // "A\nCHOOSE".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static View find(Activity a, String label) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so a paragraph that merely
        // mentions the label would also match.
        a.getWindow().getDecorView().findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT);
        out.removeIf(v -> !((TextView) v).getText().toString().equals(label)); // not a paragraph naming it
        // Throws IndexOutOfBoundsException when no view carries exactly this label, failing the
        // test.
        return out.get(0);
    }

    static boolean isPng(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").startsWith("\u0089PNG");
        } catch (Exception e) {
            return false;
        }
    }

    private String log() throws Exception {
        return read("blitz.romfirst.log");
    }

    /** Picks a file named NAME holding BYTES: null when the game starts, else what the
     *  screen says. A null name cancels the pick. */
    private String pick(String name, byte[] bytes) throws Exception {
        BlitzRomFirst a = setup(null);
        // Picking needs a click first; the picker request is then taken from the shadow instead of
        // a real system UI.
        find(a, "PICK A FILE INSTEAD").performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        if (name == null) {
            shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
            return texts(a.getWindow().getDecorView());
        }
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), bytes);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Device.picked(f)));
        // Waits for either outcome: the screen finishing, or the failure text appearing.
        until(() -> a.isFinishing() || texts(a.getWindow().getDecorView()).contains("didn't work"));
        // A screen that finishes without the game starting still returns its texts, so the
        // caller's assertNull fails.
        return a.isFinishing() && gameStarted() ? null : texts(a.getWindow().getDecorView());
    }

    @Test
    public void setupScreenShowsItsPanelAndPicture() throws Exception {
        BlitzRomFirst a = setup(null);
        String all = texts(a.getWindow().getDecorView());
        for (String s : new String[] { "SETUP \u00b7 STEP 1 OF 4", "Set up New Blitz from your computer",
                "No computer?", "PICK A FILE INSTEAD", "EXIT", "A\nCHOOSE" })
            assertTrue(s, all.contains(s));
        // With one display, the two-screen notice must not appear.
        assertFalse(all.contains("Two screens?"));
        File png = new File(a.getCacheDir(), "romfirst.png");
        until(() -> isPng(png));
        // The log names display 0 and the display count, checked against a single display here.
        assertTrue(log().contains("[romfirst] setup's ROM screen on display 0, 1 display(s)"));
    }

    @Test
    public void romFromBlitzBuilderStartsTheGame() throws Exception {
        BlitzRomFirst a = setup(null);
        rom("game.z64");
        // The builder_done marker lets the game start without the stillness wait.
        new File(roms(), "builder_done").createNewFile();
        idle(2000);
        assertTrue(gameStarted());
        assertTrue(a.isFinishing());
    }

    @Test
    public void romWithoutBuilderDoneWaitsUntilItHoldsStill() throws Exception {
        BlitzRomFirst a = setup(null);
        idle(2000);
        rom("game.z64");
        // Trace: seen at 2s, rewritten to 64 bytes at 4s, so at 6s it has only just changed and
        // the screen stays; at 8s it has held still and the game starts.
        idle(2000); // the first sight of it never counts as still
        Files.write(new File(roms(), "game.z64").toPath(), new byte[64]);
        idle(2000); // still growing
        assertFalse(a.isFinishing());
        idle(2000);
        assertTrue(gameStarted());
    }

    @Test
    public void pickedRomIsSavedAndTheGameStarts() throws Exception {
        // A name with no extension gets .z64 from the bytes, and the temporary picking.tmp is gone
        // afterwards.
        assertNull(pick("mygame", Z64));
        assertTrue(new File(roms(), "mygame.z64").isFile());
        assertFalse(new File(roms(), "picking.tmp").exists());
    }

    @Test
    public void pickedFilesAreJudgedByTheirBytes() throws Exception {
        // Bytes 37 80 40 12 lead to .v64 being appended to the given name.
        assertNull(pick("b.bin", new byte[] { 0x37, (byte) 0x80, 0x40, 0x12, 0 }));
        assertTrue(new File(roms(), "b.bin.v64").isFile());
        // The name already ends in an extension fitting these bytes, so it is kept as is and no
        // .n64 is appended.
        assertNull(pick("Blitz.N64", new byte[] { 0x40, 0x12, 0x37, (byte) 0x80 }));
        assertTrue(new File(roms(), "Blitz.N64").isFile());
        assertFalse(new File(roms(), "Blitz.N64.n64").exists());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("hi".getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("game.z64"));
            z.write(Z64);
        }
        // A zip holding a ROM entry among others is saved as pack.zip.
        assertNull(pick("pack", zip.toByteArray()));
        assertTrue(new File(roms(), "pack.zip").isFile());

        zip.reset();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("not a rom".getBytes("UTF-8"));
        }
        // A zip without any ROM is refused, offers another try, and nothing is saved.
        String said = pick("other.zip", zip.toByteArray());
        assertTrue(said, said.contains("That zip has no N64 ROM in it.") && said.contains("TRY ANOTHER"));
        assertFalse(new File(roms(), "other.zip").exists());
        // Three bytes are too few to pass as a ROM, so it is refused and not saved.
        said = pick("tiny.z64", new byte[] { (byte) 0x80, 0x37, 0x12 });
        assertTrue(said, said.contains("That isn't an N64 ROM."));
        assertFalse(new File(roms(), "tiny.z64").exists());

        // Cancelling leaves the setup screen up and logs the empty close.
        said = pick(null, null);
        assertTrue(said, said.contains("Set up New Blitz from your computer"));
        assertTrue(log().contains("the picker closed without a file"));
    }

    @Test
    public void exitClosesTheScreen() throws Exception {
        BlitzRomFirst a = setup(null);
        find(a, "EXIT").performClick();
        assertTrue(a.isFinishing());
        assertTrue(log().contains("[romfirst] Exit: no ROM, the app closes"));
    }

    @Test
    public void controllerKeysClickTheFocusedButtonOrThePrimary() throws Exception {
        // Outside touch mode, buttons can take focus, which requestFocus below relies on.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        BlitzRomFirst a = setup(null);
        View exit = find(a, "EXIT");
        assertTrue(exit.requestFocus());
        shadowOf(a).setCurrentFocus(exit); // Robolectric answers getCurrentFocus from its own field
        // Key-up is ignored: only ACTION_DOWN clicks, so the screen stays open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(a.isFinishing());

        // Nothing focused: the primary button, Pick a File Instead.
        BlitzRomFirst b = setup(null);
        // ENTER with no focused view falls back to the primary button, which opens the picker.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        IntentForResult picker = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    }

    @Test
    public void otherDisplaySaysWhereSetupIsAndTheGameGoesWhereAsked() throws Exception {
        // The new display's id is passed as GAME_DISPLAY, so setup stays on display 0 and the
        // notice goes to this one.
        int lower = ShadowDisplayManager.addDisplay("w320dp-h240dp");
        BlitzRomFirst a = setup(new Intent().putExtra(BlitzRomFirst.GAME_DISPLAY, lower));
        assertTrue(texts(a.getWindow().getDecorView()).contains("Two screens?"));
        View notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Layout check: the notice's content holds a group whose first child is the logo image.
        assertTrue(((ViewGroup) ((ViewGroup) notice).getChildAt(0)).getChildAt(0) instanceof ImageView); // the logo
        assertTrue(texts(notice).contains("Setup is on the upper screen"));
        File png = new File(a.getCacheDir(), "romfirst_other.png");
        until(() -> isPng(png));
        assertTrue(log().contains("display " + lower + " (the lower screen) shows where to look"));

        rom("game.z64");
        new File(roms(), "builder_done").createNewFile();
        idle(2000);
        // The game is started from the application rather than the finishing activity, so its
        // request is read from the app's shadow.
        IntentForResult game = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BlitzActivity.class.getName(), game.intent.getComponent().getClassName());
        // The launch options carry the asked-for display, so the game opens on the lower screen.
        assertEquals(lower, ActivityOptions.fromBundle(game.options).getLaunchDisplayId());
    }
}
