package com.zentetro.newblitz;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Remote control for game testing: polls the Blitz Hub for commands and
 * runs them (logs, files, screenshots, live input, start/restart/kill).
 * Answers go back as POSTs to /res/<name>. A foreground service, so it
 * keeps answering while another app is on screen.
 */
public class BlitzRemote extends Service {
    private static final long POLL_MS = 1500;
    private volatile boolean stopping = false;
    private Thread poller;
    private PowerManager.WakeLock awake;
    // one poller per process: a second start does not start another
    private static boolean started;

    /** The Hub's address, read from the assets file res/logs_hub without
     *  its trailing /up. Empty when the file is missing or does not end
     *  in /up. */
    static String base(Context c) {
        try (InputStream in = c.getAssets().open("res/logs_hub")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            String url = b.toString("UTF-8").trim();
            // For example, a file holding "X/up" gives "X".
            return url.endsWith("/up") ? url.substring(0, url.length() - 3) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** POST a body on a fresh connection.
     *
     * @param url full request URL
     * @param body bytes to send
     * @return HTTP status code of the Hub's reply
     */
    static int post(String url, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Fixed-length streaming sends the body without buffering a second copy of it.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** GET the whole response body; empty on anything but 200. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // A 404 or any other non-200 reply reads as empty, so "put" writes nothing for a
            // missing upload.
            if (c.getResponseCode() != 200) return new byte[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    static final String SHOT = ".REMOTE_SHOT";
    // Largest reply sent.
    private static final int MOST_SENT = 1_500_000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(android.app.NotificationManager.class).createNotificationChannel(
                new android.app.NotificationChannel("remote", "Remote testing",
                        android.app.NotificationManager.IMPORTANCE_LOW));
        // The notification is posted and the service brought to the foreground on every start,
        // even a repeat start that adds no poller.
        Notification n = new Notification.Builder(this, "remote")
                .setContentTitle("New Blitz: remote testing on")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Android 14+ needs a foreground service type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
        synchronized (BlitzRemote.class) {
            if (started) return afterItsProcessDies();
            started = true;
        }
        String base = base(this);
        poller = new Thread(() -> {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (!stopping) {
                try {
                    // pid is the game's main process, or 0 when it is not running. Every non-empty
                    // line of the reply runs in order.
                    byte[] b = fetch(base + "/cmd?pid=" + mainPid());
                    for (String cmd : new String(b, "UTF-8").split("\n"))
                        if (!cmd.trim().isEmpty()) run(base, cmd.trim());
                } catch (Exception e) { }   // a poll that fails, tries again
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "BlitzRemote");
        poller.start();
        return afterItsProcessDies();
    }

    /** What onStartCommand returns: sticky here, so the system restarts
     *  the service after killing its process. */
    protected int afterItsProcessDies() {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (BlitzRemote.class) {
            started = false;
        }
        stopping = true;
        if (poller != null) poller.interrupt();
        if (awake != null && awake.isHeld()) awake.release();
        super.onDestroy();
    }

    /** The app's data folder: the external files folder, or a private
     *  fallback when there is none. */
    private java.io.File app() {
        java.io.File ext = getExternalFilesDir(null);
        return ext != null ? ext : new java.io.File(getFilesDir(), "app");
    }

    /** A requested path resolved inside the data folder, or null when it
     *  falls outside it. Canonical paths, so a symlink out of the folder
     *  counts the same as a literal ../. */
    private java.io.File inApp(String rel) throws java.io.IOException {
        java.io.File root = app().getCanonicalFile();
        java.io.File f = new java.io.File(root, rel).getCanonicalFile();
        // The trailing "/" keeps a sibling folder from passing. With root /a/files, /a/files2/x is
        // refused.
        return (f.equals(root) || f.getPath().startsWith(root.getPath() + "/")) ? f : null;
    }

    private int mainPid() {
        for (ActivityManager.RunningAppProcessInfo p:
                getSystemService(ActivityManager.class).getRunningAppProcesses())
            if (p.processName.equals(getPackageName())) return p.pid;
        return 0;
    }

    private void startGame() {
        Intent i = new Intent(this, BlitzActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    // A restart answered from the game's own process must survive killing
    // that process: an alarm starts the game again.
    private void startGameAfterThisProcess() {
        Intent i = new Intent(this, BlitzActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(this, 0, i,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
        getSystemService(android.app.AlarmManager.class).set(
                android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                android.os.SystemClock.elapsedRealtime() + 1500, pi);
    }

    /** Send one reply back as a POST to /res/<name>. */
    private void result(String base, String name, byte[] body)
            throws java.io.IOException {
        post(base + "/res/" + name, body);
    }

    /** Runs one command line from the Hub: the command, then the reply
     *  name (or first path), then the rest as the argument. Failures are
     *  reported to /res/error. */
    private void run(String base, String line) {
        // Keep the device awake while the command runs, bounded to 10 minutes.
        if (awake == null) {
            awake = getSystemService(PowerManager.class).
                    newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "blitz:remote");
            // Without reference counting, each acquire just renews the 10-minute timeout (600000
            // ms), and a single release drops it.
            awake.setReferenceCounted(false);
        }
        awake.acquire(10*60*1000L);

        // For example, "put data/a.bin up1" gives filename "data/a.bin" and arg "up1". Commands
        // not listed below do nothing and send no reply.
        String[] p = line.split(" ", 3);
        String cmd = p[0], filename = p.length > 1 ? p[1] : "",
                arg = p.length > 2 ? p[2] : "";
        try {
            switch (cmd) {
                case "start":
                    startGame();
                    break;
                case "kill":
                case "restart": {
                    int pid = mainPid();
                    // pid == ours: killing the game kills this service with
                    // it, so the alarm has to bring the game back.
                    if (cmd.equals("restart") && pid == android.os.Process.myPid()) {
                        startGameAfterThisProcess();
                        // The reply goes out before the kill, because killing our own process ends
                        // this thread with it.
                        result(base, "restart", (
                                "this is the game's own process: killing it, and "
                                        + "an alarm starts it again in about 1.5 s\n"
                        ).getBytes("UTF-8"));
                    }
                    // When pid is 0 nothing is killed, but a restart still starts the game after
                    // 1.5 s.
                    if (pid != 0) android.os.Process.killProcess(pid);
                    if (cmd.equals("restart")) {
                        Thread.sleep(1500);
                        startGame();
                    }
                    break;
                }
                case "logcat": {
                    // The last 4000 lines of the Android log. The capture is
                    // killed after 20 s so a stuck logcat cannot hang here.
                    Process lp = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "4000"});
                    Thread waiter = new Thread(() -> {
                        try {
                            Thread.sleep(20000);
                            lp.destroyForcibly();
                        } catch (InterruptedException ignored) {
                        }
                    });
                    waiter.setDaemon(true);
                    waiter.start();
                    ByteArrayOutputStream dump = new ByteArrayOutputStream();
                    try (InputStream in = lp.getInputStream()) {
                        byte[] buf = new byte[65536];
                        // The loop ends when logcat exits or the waiter kills it, so this read
                        // takes at most about 20 s.
                        for (int n; (n = in.read(buf)) > 0; ) dump.write(buf, 0, n);
                    }
                    byte[] d = dump.toByteArray();
                    waiter.interrupt();
                    // Only the tail is sent. For example, a 2,000,000-byte dump sends its last
                    // 1,500,000 bytes.
                    int cut = Math.min(d.length, MOST_SENT);
                    result(base, filename, java.util.Arrays.copyOfRange(d, d.length - cut, d.length));
                    break;
                }
                case "log": {
                    // the game's own log (the tail, up to the cap), not Android's;
                    // same sandbox as "get"
                    java.io.File f = inApp(arg.isEmpty() ? "blitz.log" : arg);
                    if (f != null) {
                        byte[] d = java.nio.file.Files.readAllBytes(f.toPath());
                        int cut = Math.min(d.length, MOST_SENT);
                        result(base, filename, java.util.Arrays.copyOfRange(d, d.length - cut, d.length));
                    }
                    break;
                }
                case "shot":
                    // the capture itself runs in the game, which listens
                    // for this broadcast
                    sendBroadcast(new Intent(getPackageName() + SHOT)
                            .setPackage(getPackageName()).putExtra("name", filename));
                    break;
                case "put": {
                    // sandboxed to the data folder (inApp): a path out of it
                    // writes nothing
                    java.io.File f = inApp(filename);
                    byte[] d = fetch(base + "/res/" + arg);
                    // An empty upload writes nothing, so a file cannot be emptied this way.
                    if (f != null && d.length > 0) {
                        f.getParentFile().mkdirs();
                        try (OutputStream out = new java.io.FileOutputStream(f)) {
                            out.write(d);
                        }
                    }
                    break;
                }
                case "mv": {
                    // same sandbox as "put"
                    java.io.File src = inApp(filename), dst = inApp(arg);
                    if (src != null && dst != null && !src.renameTo(dst))
                        throw new IOException("could not move " + filename + " to " + arg);
                    break;
                }
                case "get": {
                    // only files up to the cap
                    java.io.File f = inApp(arg);
                    // A larger file sends no reply at all. A missing file fails to read and is
                    // reported to /res/error.
                    if (f != null && f.length() <= MOST_SENT)
                        result(base, filename, java.nio.file.Files.readAllBytes(f.toPath()));
                    break;
                }
                case "ls": {
                    java.io.File d = inApp(arg.isEmpty() ? "." : arg);
                    StringBuilder s = new StringBuilder();
                    java.io.File[] files = d != null ? d.listFiles() : null;
                    if (files != null)
                        for (java.io.File x : files)
                            s.append(x.isDirectory() ? "d " : "f ")
                                    .append(x.length()).append(' ')
                                    .append(x.getName()).append('\n');
                    result(base, filename, s.toString().getBytes("UTF-8"));
                    break;
                }
                case "live": {
                    // appends the rest of the line to the game's remote input file
                    try (OutputStream out = new java.io.FileOutputStream(
                            new java.io.File(app(), "remote_input.txt"), true)) {
                        // Everything after "live " is kept as one line, spaces included.
                        out.write((line.substring(5) + "\n").getBytes("UTF-8"));
                    }
                    break;
                }
            }
        } catch (Exception e) {
            try {
                // If the error report itself fails, it is dropped and polling goes on.
                result(base, "error", (line + ": " + e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        } finally {
            // the command is done: the screen may sleep again
            awake.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
