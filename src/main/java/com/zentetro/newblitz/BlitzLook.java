/*
 * Builds setup's views in code rather than from layouts. A BlitzLook holds a Context and its
 * density, turns dp into pixels, and hands out text views, panels, rules, buttons and key hints in
 * a fixed dark-and-gold palette. Every factory goes through text and box, so sizes and colours are
 * set in one place. bitmap loads an optional PNG from the APK's assets.
 */
package com.zentetro.newblitz;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

/** The look that setup's screens are built from: dark panels, gold accents, plain views. */
public class BlitzLook {
    static final int VEIL = 0xE6080B12;  // the scrim behind a panel
    static final int STEEL = 0xFF9AA4B4; // muted text
    static final int TEXT = 0xFFF2F4F8;  // light text
    static final int GOLD = 0xFFE0B040;  // the accent
    /**
     * Shades used only inside these factories: FILL fills panels and plain buttons, INK is the
     * dark text on gold, and FOCUS fills a focused plain button.
     */
    private static final int FILL = 0xFF151A24, INK = 0xFF10131A, FOCUS = 0xFF3A4456;

    final Context context;
    /** The scale: the display density. */
    final float s;

    BlitzLook(Context context) {
        this.context = context;
        s = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 18 dp is 49.5 and becomes 50.
     */
    int px(int dp) { return Math.round(dp * s); }

    /** A dark panel with a gold edge. */
    static class Panel extends FrameLayout {
        Panel(BlitzLook l) {
            super(l.context);
            // A 2 dp gold edge and 10 dp corners around the FILL colour.
            setBackground(l.box(FILL, GOLD, 2, 10));
            setPadding(l.px(24), l.px(20), l.px(24), l.px(20));
        }
    }

    Panel panel() { return new Panel(this); }

    /**
     * Edge width and corner radius are given in dp and scaled here, so callers never deal in
     * pixels. hint passes zeros for both and then turns the shape into an oval.
     */
    private GradientDrawable box(int fill, int edge, int edgeDp, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(px(edgeDp), edge);
        d.setCornerRadius(px(radiusDp));
        return d;
    }

    TextView text(String text, float sizeSp, int colour) {
        TextView t = new TextView(context);
        t.setText(text);
        // Sizes are in sp, so text follows the user's font scale as well as the density.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(colour);
        return t;
    }

    TextView eyebrow(String text) {
        TextView t = text(text, 12, GOLD);
        t.setLetterSpacing(0.15f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    TextView title(String text) {
        TextView t = text(text, 24, TEXT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** A gold line; the caller sets its height. */
    View rule() {
        View v = new View(context);
        v.setBackgroundColor(GOLD);
        return v;
    }

    TextView para(String text, int sizeSp, int colour) {
        TextView t = text(text, sizeSp, colour);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    /** Focused and pressed differ plainly from plain, since controller players move focus
     *  with the D-pad. */
    TextView button(String label, boolean primary, int heightDp) {
        // Labels are upper-cased with Locale.US so that letters such as i keep the same capital
        // under every device locale; a primary button gets dark text on its gold fill.
        TextView b = text(label.toUpperCase(Locale.US), 14, primary ? INK : TEXT);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(px(heightDp));
        b.setPadding(px(18), 0, px(18), 0);
        b.setFocusable(true);
        b.setClickable(true);
        // Where focus first lands without touch: the first button added, when no request held.
        b.setFocusedByDefault(true);
        // States are matched in the order they are added, so pressed wins over focused when both
        // hold. The empty state set, added last, is the fallback.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, box(primary ? 0xFFA07818 : GOLD, TEXT, 2, 6));
        bg.addState(new int[] { android.R.attr.state_focused },
                box(primary ? 0xFFFFD87A : FOCUS, primary ? TEXT : GOLD, 3, 6));
        bg.addState(new int[0], primary ? box(GOLD, GOLD, 1, 6) : box(FILL, STEEL, 1, 6));
        b.setBackground(bg);
        // Pressed plain buttons turn gold, so their text turns dark with them.
        b.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
                new int[] { INK, primary ? INK : TEXT }));
        return b;
    }

    /** The key in a small round badge, then what it does. */
    View hint(String key, String label) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = text(key, 12, INK);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable round = box(GOLD, GOLD, 0, 0);
        round.setShape(GradientDrawable.OVAL);
        badge.setBackground(round);
        // The badge is fixed at 22 by 22 dp so the oval stays a circle whatever its text.
        row.addView(badge, new LinearLayout.LayoutParams(px(22), px(22)));
        TextView l = text(label, 12, STEEL);
        l.setLetterSpacing(0.15f);
        // -2 is WRAP_CONTENT for both width and height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = px(8);
        row.addView(l, lp);
        return row;
    }

    /** The PNG assets/res/NAME.png, or null when the APK has none. */
    Bitmap bitmap(String name) {
        try (InputStream in = context.getAssets().open("res/" + name + ".png")) {
            // decodeStream returns null for data that isn't an image, so callers get null for that
            // case as well as for a missing file.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
