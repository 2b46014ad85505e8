/*
 * Runs the game screen: on create it applies this run's recipe through BlitzRecipe, reads the
 * recipe's log and display lines back from the process environment, and shows the ROM's name and
 * that line as centred labels. It registers a receiver for the remote's shot broadcast. That
 * receiver draws the window into a bitmap and posts it as a PNG to the Hub on a background thread.
 * The static secondActivity and secondActivityOpening fields are set by BlitzSecondScreen and
 * checked here, so that a second screen is asked for once and is finished with the game. report
 * appends timestamped lines to blitz.log in the ROM folder, and onCreate must set that file before
 * any line is kept.
 */
package com.zentetro.newblitz;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * The game screen. The emulator that draws the game is native code outside this project, so
 * the content here is a plain stand-in view: the ROM's name and the recipe's line. Everything
 * around it is the game's own: the recipe, its log, the shot and the second screen.
 */
public class BlitzActivity extends Activity {
    private static final String TAG = "ZenteTro";
    /** The second display's screen while it is open. */
    static Activity secondActivity;
    /** True from asking for the second screen until its onCreate. */
    static boolean secondActivityOpening;
    /** The game's own log, blitz.log in the ROM folder (what the remote's "log" reads). */
    private static File log;

    /**
     * Answers the broadcast named by the package name plus BlitzRemote.SHOT. The intent's name
     * extra becomes the last part of the upload path under /res/.
     */
    private final BroadcastReceiver shot = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            View root = getWindow().getDecorView();
            // Before the first layout the decor view has no size, and createBitmap cannot make a
            // zero-width bitmap, so the shot is dropped and nothing is posted.
            if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
            // Drawn on the UI thread; the PNG and the POST go off it.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            String url = BlitzRemote.base(BlitzActivity.this) + "/res/" + i.getStringExtra("name");
            new Thread(() -> {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
                // The bitmap is recycled as soon as it is compressed, because only this worker
                // uses it after onReceive returns.
                bmp.recycle();
                // A failed upload is written to blitz.log with a [shot] prefix and is not retried.
                try { BlitzRemote.post(url, png.toByteArray()); } catch (Exception e) { report("[shot] " + e); }
            }).start();
        }
    };

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set first so the recipe's failure and log lines below have a file to go to; report drops
        // lines while log is null.
        log = new File(getExternalFilesDir(null), "blitz.log");
        try {
            // The second flag is true when BlitzLauncher already fetched the recipe, so forThisRun
            // can reuse that answer. safe_start makes the run go without a recipe.
            BlitzRecipe.forThisRun(this, getIntent().getBooleanExtra("safe_start", false),
                    getIntent().getBooleanExtra(BlitzRecipe.LAUNCHER_ASKED, false));
        } catch (Exception e) { report("[recipe] couldn't apply: " + e); }
        // The recipe reaches the game through its environment, as it would the native game.
        String line = Os.getenv("BLITZ_RECIPE_LOG");
        if (line != null) report("[recipe] " + line);
        File rom = BlitzLauncher.rom(this);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(0xFF000000);
        v.addView(label(this, rom == null ? "No ROM" : rom.getName(), 24, 0xFFFFFFFF));
        String show = Os.getenv("BLITZ_RECIPE_SHOW");
        // BLITZ_RECIPE_SHOW is unset when no recipe was posted, so no second line appears then.
        if (show != null) v.addView(label(this, show, 16, 0xFFFFFFFF));
        setContentView(v);
        IntentFilter f = new IntentFilter(getPackageName() + BlitzRemote.SHOT);
        // From API 33 a receiver registered at runtime must say whether other apps may send to it.
        // This one is not exported, so broadcasts from other apps don't reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(shot, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(shot, f);
        openSecond();
    }

    private static TextView label(Context c, String text, int sizeSp, int colour) {
        TextView t = new BlitzLook(c).text(text, sizeSp, colour);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /** Opens BlitzSecondScreen on the other display, once, unless the recipe says one screen. */
    private void openSecond() {
        // two() returning FALSE means the recipe asked for one screen; a null answer still opens
        // the second screen. The static flags stop a recreated game, or a game created again
        // before BlitzSecondScreen's onCreate, from opening another.
        if (Boolean.FALSE.equals(BlitzRecipe.two()) || secondActivity != null || secondActivityOpening) return;
        // The first display other than the one this window is on gets the second screen. With a
        // single display the loop ends without starting anything.
        int here = getWindowManager().getDefaultDisplay().getDisplayId();
        for (Display d : BlitzLauncher.allDisplays(this)) {
            if (d.getDisplayId() == here) continue;
            // Set before startActivity, because the new activity's onCreate runs later and clears
            // the flag only then.
            secondActivityOpening = true;
            startActivity(new Intent(this, BlitzSecondScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    ActivityOptions.makeBasic().setLaunchDisplayId(d.getDisplayId()).toBundle());
            return;
        }
    }

    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate; without it the receiver would outlive this
        // instance.
        unregisterReceiver(shot);
        // The second screen closes with the game, not on a mere recreation.
        if (isFinishing() && secondActivity != null) secondActivity.finish();
        super.onDestroy();
    }

    /** The second display's stand-in view. */
    static View makeSecondView(Activity a) {
        TextView t = label(a, "New Blitz", 32, BlitzLook.GOLD);
        t.setBackgroundColor(0xFF000000);
        return t;
    }

    /** Keeps the second screen on and its system bars hidden. */
    static void setupSecondWindow(Window w) {
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = w.getInsetsController();
            // Bars come back briefly on a swipe and then hide again. Below Android R nothing is
            // hidden, and the screen is only kept on.
            if (c != null) { c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        }
    }

    /** Reports a touch's down or up, and where. */
    static void rawTouch(String where, MotionEvent e) {
        int a = e.getActionMasked();
        // Moves, cancels and extra pointers are dropped, so a single tap writes exactly two lines.
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_UP) return;
        // Coordinates are printed with no decimals, and Locale.US keeps the format fixed: a down
        // at 10,20 on the second screen gives "[touch] second down at 10,20".
        report(String.format(Locale.US, "[touch] %s %s at %.0f,%.0f", where,
                a == MotionEvent.ACTION_DOWN ? "down" : "up", e.getX(), e.getY()));
    }

    /** A line in the game's own log (BlitzRecipe has already put the recipe's in logcat). */
    private static void report(String line) {
        if (log == null) return;
        // Opened in append mode and closed after each line, so a reader of blitz.log sees every
        // line written so far.
        try (OutputStream out = new FileOutputStream(log, true)) {
            // %tT gives the time of day as HH:MM:SS in front of each line.
            out.write((String.format(Locale.US, "%tT ", System.currentTimeMillis()) + line + "\n").getBytes("UTF-8"));
        } catch (Exception e) { Log.w(TAG, "[game] log: " + e); }
    }
}
