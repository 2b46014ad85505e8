/*
 * Routes the app's start. When BlitzRemote.base names a Hub, it first starts the remote as a
 * foreground service. Then it sends the user to BlitzRomFirst when the ROM folder holds no ROM, or
 * fetches the recipe and starts BlitzActivity on the upper display. It finishes itself in both
 * cases, so it never stays on the back stack. Its static helpers find the ROM, list the displays
 * and pick the upper one, and the game and the tests use them as well.
 */
package com.zentetro.newblitz;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The app's start: the remote where this build names a Hub, then setup or the game. */
public class BlitzLauncher extends Activity {
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // An empty base means this build names no Hub, so no remote runs. A lean build gets
        // BlitzRemote and any other build gets BlitzRemoteLocal.
        if (!BlitzRemote.base(this).isEmpty())
            startForegroundService(new Intent(this, lean(this) ? BlitzRemote.class : BlitzRemoteLocal.class));
        if (!hasRom(this)) {
            startActivity(new Intent(this, BlitzRomFirst.class));
        } else {
            // Asked once here; the game reuses this answer instead of asking again.
            BlitzRecipe.fetch(this);
            startActivity(new Intent(this, BlitzActivity.class).putExtra(BlitzRecipe.LAUNCHER_ASKED, true),
                    launchOptions(this));
        }
        finish();
    }

    /** True when this APK bundles no season pack. */
    static boolean lean(Context c) {
        // Only whether the asset opens matters; any failure, including a missing file, counts as
        // lean.
        try (InputStream s = c.getAssets().open("res/packs/blitz2026/pack.json")) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** The first ROM in the ROM folder, or null when there is none. */
    static File rom(Context c) {
        File dir = c.getExternalFilesDir(null);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files)
            if (f.isFile() && f.getName().toLowerCase(Locale.US).matches(".*\\.(z64|n64|v64|zip)")) return f;
        return null;
    }

    static boolean hasRom(Context c) { return rom(c) != null; }

    static List<Display> allDisplays(Context c) {
        return Arrays.asList(c.getSystemService(DisplayManager.class).getDisplays());
    }

    /** True when a sits above b: the built-in display, id 0, is the upper one on dual-screen
     *  handhelds, so the lower id is the upper screen. */
    static boolean firstIsUpper(Context c, Display a, Display b) {
        return a.getDisplayId() < b.getDisplayId();
    }

    /** Options that start the game on the upper display when c is on another; else null. */
    static Bundle launchOptions(Context c) {
        List<Display> all = allDisplays(c);
        // With one display there is nowhere to move the game.
        if (all.size() < 2) return null;
        Display upper = all.get(0);
        // Keeps the display with the lowest id: with ids 0 and 2 the loop ends on 0.
        for (Display d : all) if (firstIsUpper(c, d, upper)) upper = d;
        // Already on the upper display: null options start the game on the same display as the
        // launcher.
        if (c.getSystemService(WindowManager.class).getDefaultDisplay().getDisplayId() == upper.getDisplayId())
            return null;
        return ActivityOptions.makeBasic().setLaunchDisplayId(upper.getDisplayId()).toBundle();
    }
}
