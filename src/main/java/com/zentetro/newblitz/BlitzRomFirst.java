package com.zentetro.newblitz;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The setup screen that asks for the ROM: it waits for Blitz Builder to send one, or lets
 * the player pick a file, and starts the game once a ROM is in place. Any other screen
 * that is on says where to look.
 */
public class BlitzRomFirst extends Activity {
    private static final String TAG = "ZenteTro";
    private static final int PICK = 1;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private long lastSize = -1;
    private boolean busy;
    private TextView primary;
    private BlitzLook look;
    /** Intent extra: the display the game should start on. */
    static final String GAME_DISPLAY = "game_display";
    private Presentation other;
    private LinearLayout content;
    private final Runnable watch = new Runnable() {
        public void run() {
            if (isFinishing()) return;
            // Reposted before the checks, so the loop keeps running while a copy is busy or no ROM
            // exists yet; only a start removes it.
            ui.postDelayed(this, 2000);
            // While busy, a picked file is being copied, and that path starts the game itself.
            if (busy || !BlitzLauncher.hasRom(BlitzRomFirst.this)) return;
            File dir = getExternalFilesDir(null); long size = 0;
            if (dir != null) for (File f : (dir.listFiles() == null ? new File[0] : dir.listFiles())) size += f.length();
            // builder_done marks a finished send; otherwise the folder's size holding
            // still between two checks means the copy is done.
            boolean done = dir != null && new File(dir, "builder_done").isFile();
            // lastSize is -1 after each resume, so the first check never counts as still. Two
            // equal sums 2 s apart are needed: 8 MB then 16 MB keeps waiting, and 16 MB then 16 MB
            // starts the game.
            if (done || size == lastSize) {
                ui.removeCallbacks(this);
                report(BlitzRomFirst.this, "[romfirst] a ROM arrived" + (done ? " from Blitz Builder" : "") + ": the game starts");
                startGame();
            }
            lastSize = size;
        }
    };

    /** Log lines also land in the ROM dir, in a file restarted once it passes 64 KB. */
    private static void report(Activity a, String line) {
        Log.i(TAG, line);
        File d = a.getExternalFilesDir(null); if (d == null) return;
        File f = new File(d, "blitz.romfirst.log");
        // This appends while the log is under 64 KB. The first write past that truncates it and
        // starts over.
        try (OutputStream out = new FileOutputStream(f, f.length() < 64 * 1024)) {
            // %tT formats the millis as an HH:MM:SS time.
            out.write((String.format(Locale.US, "%tT ", System.currentTimeMillis()) + line + "\n").getBytes("UTF-8"));
        } catch (Exception e) { Log.w(TAG, "[romfirst] log: " + e); }
    }

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        look = new BlitzLook(this);
        Display display = getWindowManager().getDefaultDisplay();
        report(this, "[romfirst] setup's ROM screen on display " + display.getDisplayId()
                + ", " + BlitzLauncher.allDisplays(this).size() + " display(s), scale "
                + String.format(Locale.US, "%.2f", look.s));
        // A scrim behind the panel.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BlitzLook.VEIL);
        // Scrolls whenever the panel outgrows the visible area; fillViewport centres it while it fits.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout centre = new FrameLayout(this);
        BlitzLook.Panel panel = look.panel();
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        panel.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // At most 730 dp wide, and never more than 96% of the screen's width.
        int panelW = Math.min(look.px(730), Math.round(getResources().getDisplayMetrics().widthPixels * 0.96f));
        // bottom margin: the A hint pins to the root's floor, and nothing may run under it.
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(panelW, -2, Gravity.CENTER);
        // The 56 dp floor margin keeps the panel clear of the hint, which sits 18 dp above the
        // root's bottom.
        pl.setMargins(0, look.px(16), 0, look.px(56));
        centre.addView(panel, pl);
        scroll.addView(centre, new ViewGroup.LayoutParams(-1, -2));
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        View hint = look.hint("A", "CHOOSE");
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        fl.bottomMargin = look.px(18);
        root.addView(hint, fl);
        setContentView(root);
        hideSystemBars();
        showSend();
        showOther(display);
        // Posted so the root has its size by the time shoot runs.
        root.post(() -> shoot(root, "romfirst"));
    }

    /** Panel head: the step eyebrow, a title, and the gilded rule. */
    private void head(String title) {
        content.removeAllViews();
        // A season pack in the APK saves a step.
        int steps = seasonBundled() ? 3 : 4;
        add(look.eyebrow("SETUP \u00b7 STEP 1 OF " + steps), 0);
        add(look.title(title), 8);
        View rule = look.rule();
        add(rule, 8);
        // Set after add(), which gives the view its layout params. It is at least 2 px so the rule
        // stays visible at small scales.
        rule.getLayoutParams().height = Math.max(2, look.px(4));
    }

    /** Shown only when more than one display is present. */
    private void twoScreensNote() {
        if (BlitzLauncher.allDisplays(this).size() > 1)
            add(look.para("Two screens? New Blitz plays across both. For one, which runs a little faster, turn off Settings \u2192 General \u2192 Two Screens (Potato).",
                    13, BlitzLook.STEEL), 6);
    }

    /** The bottom row: an optional button on the left, Exit on the right. */
    private void bar(TextView left) {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        if (left != null) bar.addView(left);
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        TextView exit = look.button("Exit", false, 38);
        exit.setMinWidth(look.px(110));
        exit.setOnClickListener(v -> { report(this, "[romfirst] Exit: no ROM, the app closes"); finish(); });
        bar.addView(exit);
        add(bar, 12);
    }

    /** The front door: Blitz Builder sends the ROM, or the player picks a file here. */
    private void showSend() {
        head("Set up New Blitz from your computer");
        add(look.para("Open New Blitz on your Mac, Windows or Linux computer \u2192 Blitz Builder \u2192 Phone or Handheld. It sends the game, your ROM and your setup here over USB, and New Blitz starts here when they arrive.",
                15, BlitzLook.TEXT), 8);
        add(look.para("No computer? Pick a File Instead: your NFL Blitz 2000 ROM, the USA cartridge, v1.1 (.z64, .n64, .v64 or a .zip). No touch screen? Press L1 in the file picker for its sidebar.",
                13, BlitzLook.GOLD), 12);
        twoScreensNote();
        primary = look.button("Pick a File Instead", false, 38);
        primary.setOnClickListener(v -> openPicker());
        bar(primary);
        primary.requestFocus();
    }

    /** A picked file was refused: says why and offers another pick. */
    private void showRom(String message) {
        head("That ROM didn't work");
        add(look.para(message, 15, BlitzLook.TEXT), 8);
        add(look.para("The right file is NFL Blitz 2000 for the N64, USA, version 1.1. Or send it from Blitz Builder on your computer. No touch screen? Press L1 in the file picker for its sidebar.",
                13, BlitzLook.GOLD), 12);
        twoScreensNote();
        TextView pick = look.button("Try Another", true, 46);
        primary = pick;
        pick.setOnClickListener(v -> openPicker());
        add(pick, 12);
        bar(null);
        pick.requestFocus();
    }

    /** The watch loop runs only while this screen is in front. */
    protected void onResume() {
        super.onResume();
        // Resetting lastSize keeps a size read before the pause from counting as the second equal
        // reading.
        ui.removeCallbacks(watch); lastSize = -1;
        ui.postDelayed(watch, 2000);
    }

    /**
     * Stopping the loop means nothing starts the game from behind another screen.
     */
    protected void onPause() { ui.removeCallbacks(watch); super.onPause(); }

    /** The season pack ships in this APK, so setup has three steps, not four. */
    private boolean seasonBundled() {
        try { java.io.InputStream s = getAssets().open("res/packs/blitz2026/pack.json");
            // Only whether the asset opens matters. Any failure counts as not bundled.
            if (s != null) s.close(); return true; } catch (Exception e) { return false; }
    }

    private void add(View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = look.px(topDp); content.addView(v, lp);
    }
    /**
     * Labels whichever button is current as primary. Nothing happens while primary is null.
     */
    private void setStatus(String s) { if (primary != null) primary.setText(s.toUpperCase(Locale.US)); }

    /** Confirm keys click the focused view, or the primary button when nothing clickable
     *  has focus; every other key goes the usual way. */
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        if (k != KeyEvent.KEYCODE_DPAD_CENTER && k != KeyEvent.KEYCODE_ENTER
            && k != KeyEvent.KEYCODE_BUTTON_START && k != KeyEvent.KEYCODE_NUMPAD_ENTER
            && k != KeyEvent.KEYCODE_BUTTON_A && k != KeyEvent.KEYCODE_BUTTON_B) return super.dispatchKeyEvent(e);
        // Only the first down press acts. Repeats and key-ups are swallowed too, because every
        // confirm key returns true, even while busy.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && !busy) {
            View f = getCurrentFocus();
            // primary stands in when focus is on nothing, or on a view that can't be clicked.
            if (f == null || !f.isClickable()) f = primary;
            if (f != null) f.performClick();
        }
        return true;
    }

    private void openPicker() {
        if (busy) return;
        report(this, "[romfirst] Load ROM: the system picker");
        setStatus("Opening the File Picker\u2026");
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
        try { startActivityForResult(i, PICK); }
        catch (Exception e) {
            report(this, "[romfirst] no file picker: " + e);
            showRom("This device has no file picker for New Blitz to use. Copy the ROM into Android/data/" + getPackageName() + "/files with a file manager or a computer, then open New Blitz again.");
        }
    }

    protected void onActivityResult(int req, int res, Intent data) {
        if (req != PICK) return;
        // A cancelled pick and a result with no URI both go back to the send screen.
        Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) { report(this, "[romfirst] the picker closed without a file"); showSend(); return; }
        // busy holds off the watch loop, the picker and the confirm keys until the copy thread
        // answers on the UI thread.
        busy = true; setStatus("Copying the ROM\u2026");
        new Thread(() -> {
            String bad = copy(uri);
            runOnUiThread(() -> { busy = false;
                if (bad == null) startGame(); else showRom(bad); });
        }).start();
    }

    /** The extension a file's bytes earn, or null when they say it isn't an N64 ROM. */
    private static String romExtension(byte[] h) {
        // The first four bytes, read as a big-endian int.
        int magic = ((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        // The same header word in three byte orders: 0x37804012 swaps each byte pair of
        // 0x80371240, and 0x40123780 reverses all four bytes.
        return magic == 0x80371240 ? ".z64" : magic == 0x37804012 ? ".v64"
             : magic == 0x40123780 ? ".n64" : null;
    }

    /** PK\3\4, a zip's local file header. */
    private static boolean isZip(byte[] h) {
        return h[0] == 'P' && h[1] == 'K' && h[2] == 3 && h[3] == 4;
    }

    /** Fills the buffer as far as the stream allows, returning how many bytes were read. */
    private static int readHead(InputStream in, byte[] h) throws IOException {
        int n = 0, r;
        while (n < h.length && (r = in.read(h, n, h.length - n)) > 0) n += r;
        return n;
    }

    /** Copies the pick into the ROM dir, or names why it can't: null means the file on
     *  disk is one BlitzLauncher will accept. */
    private String copy(Uri src) {
        String name = "picked";
        try (Cursor c = getContentResolver().query(src, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // Only the last path segment of the display name is kept.
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = new File(c.getString(0)).getName();
        } catch (Exception e) { report(this, "[romfirst] no name for the picked file: " + e); }
        File dir = getExternalFilesDir(null);
        // Copied to a temp file first, and renamed only once it checks out.
        File tmp = new File(dir, "picking.tmp");
        long n = 0;
        try (InputStream in = getContentResolver().openInputStream(src); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536]; int r;
            while ((r = in.read(buf)) > 0) { out.write(buf, 0, r); n += r; }
        } catch (Exception e) { report(this, "[romfirst] couldn't copy the picked file: " + e); tmp.delete();
            return "Couldn't read that file. Check it isn't empty and that the app may open it."; }
        String ext = null;
        try (InputStream in = new FileInputStream(tmp)) {
            byte[] h = new byte[4];
            // A file shorter than four bytes leaves ext null and is refused as not a ROM.
            if (readHead(in, h) == 4) {
                ext = romExtension(h);
                // An empty string marks a zip with no ROM, so the message can differ from null's.
                if (ext == null && isZip(h)) ext = zipHoldsRom(tmp) ? ".zip" : "";
            }
        } catch (Exception e) { report(this, "[romfirst] couldn't read the copy: " + e); }
        report(this, "[romfirst] picked \"" + name + "\", " + n + " bytes: " + (ext == null ? "not an N64 ROM" : ext.isEmpty() ? "a zip with no ROM" : ext));
        if (ext == null || ext.isEmpty()) { tmp.delete(); return ext == null
            ? "That isn't an N64 ROM. Pick the game's .z64, .n64 or .v64 file, or a .zip holding one."
            : "That zip has no N64 ROM in it. Pick the game's .z64, .n64 or .v64 file, or a .zip holding one."; }
        // Slashes of either kind become underscores, so the name stays a single file inside dir.
        name = name.replaceAll("[/\\\\]", "_");
        // Keep the picked name, adding the extension the bytes earned when it's missing.
        if (!name.toLowerCase(Locale.US).endsWith(ext)) name += ext;
        // A file of the same name is removed first, so the rename can take its place.
        File dst = new File(dir, name); dst.delete();
        if (!tmp.renameTo(dst)) { tmp.delete(); return "Couldn't save the ROM in New Blitz's folder. Check the device has 16 MB free."; }
        return null;
    }

    /** True when some file entry in the zip starts with an N64 ROM's magic. */
    private static boolean zipHoldsRom(File z) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(z))) {
            byte[] h = new byte[4]; ZipEntry e;
            while ((e = zin.getNextEntry()) != null) if (!e.isDirectory() && readHead(zin, h) == 4 && romExtension(h) != null) return true;
        } catch (Exception e) { Log.w(TAG, "[romfirst] zip: " + e); }
        return false;
    }

    /** Starts BlitzActivity and closes this screen. */
    private void startGame() {
        Intent i = new Intent(this, BlitzActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle opts = BlitzLauncher.launchOptions(this);
        // Without launcher options, a display named in the intent that isn't this one
        // is where the game goes.
        int want = getIntent().getIntExtra(GAME_DISPLAY, -1);
        // With no display named (-1), or with this one named, the game starts without options.
        if (opts == null && want >= 0 && want != getWindowManager().getDefaultDisplay().getDisplayId())
            opts = ActivityOptions.makeBasic().setLaunchDisplayId(want).toBundle();
        report(this, "[romfirst] ROM saved: the game starts" + (opts == null ? "" : " (launch options)"));
        // If the options are refused, start it plainly.
        try { startActivity(i, opts); }
        catch (Exception e) { report(this, "[romfirst] couldn't start the game on its display: " + e); startActivity(i); }
        // This screen closes whether or not the display option held.
        finish();
    }

    /** Another screen that is on says where setup is. */
    private void showOther(Display setup) {
        Display game = null;
        for (Display d : BlitzLauncher.allDisplays(this))
            if (d.getDisplayId() != setup.getDisplayId() && d.getState() != Display.STATE_OFF) game = d;
        if (game == null) return;
        boolean otherUpper = BlitzLauncher.firstIsUpper(this, game, setup);
        try {
            other = new Presentation(this, game) { protected void onCreate(Bundle b) {
                super.onCreate(b); setContentView(otherScreen(new BlitzLook(getContext()), otherUpper));
                // Posted so the decor view has been laid out before its picture is taken; shoot
                // skips a view of zero size.
                getWindow().getDecorView().post(() ->
                    shoot(getWindow().getDecorView(), "romfirst_other"));
            } };
            other.show();
            report(this, "[romfirst] display " + game.getDisplayId() + " (the " + (otherUpper ? "upper" : "lower") + " screen) shows where to look");
        } catch (Exception e) { other = null; report(this, "[romfirst] nothing on display " + game.getDisplayId() + ": " + e); }
    }

    private View otherScreen(BlitzLook s, boolean otherUp) {
        LinearLayout v = new LinearLayout(s.context);
        v.setOrientation(LinearLayout.VERTICAL); v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(BlitzLook.VEIL);
        Bitmap lockup = s.bitmap("logo27_lockup");
        if (lockup != null) {
            ImageView icon = new ImageView(s.context);
            icon.setImageBitmap(lockup); icon.setAdjustViewBounds(true);
            // The height keeps the bitmap's aspect ratio: a 1000×250 bitmap at w = 960 px gets 240
            // px.
            int w = s.px(480); v.addView(icon, new LinearLayout.LayoutParams(w, lockup.getHeight() * w / lockup.getWidth()));
        }
        // otherUp says where this screen sits, so the text points to the opposite one.
        TextView where = s.title(otherUp ? "Setup is on the lower screen" : "Setup is on the upper screen");
        where.setTextSize(TypedValue.COMPLEX_UNIT_PX, s.px(32)); where.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.topMargin = s.px(28);
        v.addView(where, lp);
        TextView why = s.para("New Blitz asks for your ROM there.", 15, BlitzLook.STEEL);
        why.setGravity(Gravity.CENTER);
        lp = new LinearLayout.LayoutParams(-2, -2); lp.topMargin = s.px(8);
        v.addView(why, lp);
        return v;
    }

    protected void onDestroy() {
        // The Presentation is dismissed along with this activity, and an error from dismissing is
        // ignored.
        if (other != null) { try { other.dismiss(); } catch (Exception e) { } other = null; }
        super.onDestroy();
    }

    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            // Below Android 11 the system bars are left as they are.
            if (c != null) { c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        }
    }

    /** Saves a picture of the view as a PNG in the cache directory. */
    private void shoot(View root, String name) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        try {
            // Drawing happens here on the UI thread; only the PNG encoding moves off it.
            final Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The PNG is written off the UI thread.
            new Thread(() -> {
                try (OutputStream out = new FileOutputStream(new File(getCacheDir(), name + ".png"))) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) { Log.w(TAG, "[romfirst] shot: " + e); }
                // The bitmap is recycled on the writing thread, after the write finishes or fails.
                bmp.recycle();
            }).start();
        } catch (Throwable e) { Log.w(TAG, "[romfirst] shot: " + e); }
    }
}
