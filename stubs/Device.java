package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Stand-in for the device (the host's part of the run, no more): starts the activity that the
 * manifest marks MAIN/LAUNCHER, then for -Dseconds=N (default 60) starts each activity and
 * service the app asks for, as Android would, and saves a PNG of each screen, and of the
 * pictures the app keeps in its cache, under target/screens/. -Dpick=FILE presses A on the
 * setup screen and answers the system picker with FILE; -Dsend=FILE copies FILE into the ROM
 * folder with builder_done, as Blitz Builder would; -Ddisplays=2 adds a second display.
 * Run by name: mvn test -Dtest=Device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi") // a handheld's upper screen
public class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File shots = new File("target/screens");

    /** A picked file as the system picker hands it over: its bytes and its display name. */
    public static Uri picked(File f) {
        Uri uri = Uri.fromFile(f);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return f.getName(); }
            public void close() { }
        });
        return uri;
    }

    /** Runs the main looper and its clock on by ms, then does what the app asked for. */
    private void step(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
            services.get(name).withIntent(i).startCommand(0, services.size());
        }
        for (IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(r.intent.getAction())) {
                String pick = System.getProperty("pick");
                Intent data = pick == null ? null : new Intent().setData(picked(new File(pick)));
                shadowOf(front()).receiveResult(r.intent, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            } else {
                screens.add(Robolectric.buildActivity(Class.forName(r.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), r.intent, r.options).setup());
            }
        }
        // A finished screen is taken down, as Android would.
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens))
            if (c.get().isFinishing()) { c.pause().stop().destroy(); screens.remove(c); }
    }

    /** The screen started last that is still up. */
    private Activity front() { return screens.get(screens.size() - 1).get(); }

    private void stopAll() {
        for (ActivityController<? extends Activity> c : screens) c.pause().stop().destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
    }

    @Test
    public void run() throws Exception {
        // A device that booted a while ago.
        step(20_000);
        // A handheld played with its controller, not in touch mode: focus shows.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        if ("2".equals(System.getProperty("displays"))) ShadowDisplayManager.addDisplay("w620dp-h540dp-xhdpi");
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screens.add(Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup());
        shots.mkdirs();
        long start = System.currentTimeMillis(), end = start + 1000 * Long.getLong("seconds", 60);
        boolean acted = false;
        for (long tick = 0; System.currentTimeMillis() < end; tick++) {
            Thread.sleep(100);
            step(100);
            // A second in, the player or Blitz Builder acts.
            if (!acted && System.currentTimeMillis() - start > 1000) {
                acted = true;
                if (System.getProperty("pick") != null)
                    front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
                String send = System.getProperty("send");
                if (send != null) {
                    File dir = app.getExternalFilesDir(null), rom = new File(send);
                    Files.copy(rom.toPath(), new File(dir, rom.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    new File(dir, "builder_done").createNewFile();
                }
            }
            if (tick % 10 == 0) for (ActivityController<? extends Activity> c : screens) save(c.get());
        }
        File[] kept = app.getCacheDir().listFiles((d, n) -> n.endsWith(".png"));
        for (File f : kept) Files.copy(f.toPath(), new File(shots, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        stopAll();
    }

    private void save(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (OutputStream out = new FileOutputStream(new File(shots, a.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
