package com.zentetro.newblitz;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/** The second display's own Activity, holding the view BlitzActivity makes for it. */
public class BlitzSecondScreen extends Activity {
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registers itself and clears the opening flag before its view is built.
        BlitzActivity.secondActivity = this;
        BlitzActivity.secondActivityOpening = false;
        setContentView(BlitzActivity.makeSecondView(this));
        BlitzActivity.setupSecondWindow(getWindow());
    }
    protected void onDestroy() {
        // Cleared only while it still points here, so a newer screen's entry survives.
        if (BlitzActivity.secondActivity == this) BlitzActivity.secondActivity = null;
        super.onDestroy();
    }
    public void onBackPressed() {
        // Back must not dismiss this screen.
    }
    public boolean dispatchTouchEvent(MotionEvent e) {
        BlitzActivity.rawTouch("second", e);
        // Touches are reported, then still delivered to the views.
        return super.dispatchTouchEvent(e);
    }
}
