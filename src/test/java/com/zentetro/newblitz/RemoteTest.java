/*
 * Drives the remote services against the file-backed Hub. A command is posted with hub.command,
 * and its result is read with reply once the Hub holds it. The tests check file transfer, listing,
 * input, the game's log, logcat, start and restart. They also check that paths stay inside the ROM
 * folder and that failures go to the Hub's error reply.
 */
package com.zentetro.newblitz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class RemoteTest extends BlitzTest {
    private ServiceController<? extends BlitzRemote> remote;

    @After
    public void stopRemote() { if (remote != null) remote.destroy(); }

    /**
     * The lean remote, created and then started as a command.
     */
    private void startRemote() { remote = Robolectric.buildService(BlitzRemote.class).create().startCommand(0, 1); }

    @Test
    public void remoteRunsTheHubsCommands() throws Exception {
        startRemote();
        byte[] up = { 1, 2, 3 };
        Files.write(HUB.resolve("up1"), up);
        Files.write(new File(roms(), "blitz.log").toPath(), "the game's line\n".getBytes("UTF-8"));
        Log.i("ZenteTro", "a line for logcat");
        // Commands run in order: put stores up1 as data/a.bin, get returns it as g1, and mv
        // renames it. That is why the ls of data lists only b.bin, at 3 bytes.
        for (String c : new String[] { "put data/a.bin up1", "get g1 data/a.bin", "mv data/a.bin data/b.bin",
                "ls l1 data", "live tap 10 20", "log l2", "logcat c1", "nosuch", "start" })
            hub.command(c);
        // ISO-8859-1 maps each byte to one char, so the raw bytes survive the String round trip.
        assertArrayEquals(up, reply("g1").getBytes("ISO-8859-1"));
        assertEquals("f 3 b.bin\n", reply("l1"));
        assertEquals("the game's line\n", reply("l2"));
        assertTrue(reply("c1").contains("a line for logcat"));
        until(this::gameStarted);
        // live tap 10 20 ends up as a line in remote_input.txt.
        assertEquals("tap 10 20\n", read("remote_input.txt"));
        // None of these commands, the unknown nosuch included, leaves an error reply.
        assertFalse(Files.exists(HUB.resolve("error")));
    }

    @Test
    public void localRemoteIsNotStickyAndAnswersToo() throws Exception {
        remote = Robolectric.buildService(BlitzRemoteLocal.class).create();
        // Unlike the lean remote, the local one asks not to be restarted by the system once it has
        // been killed.
        assertEquals(Service.START_NOT_STICKY, remote.get().onStartCommand(new Intent(), 0, 1));
        new File(roms(), "game.z64").createNewFile();
        hub.command("ls l1");
        assertEquals("f 0 game.z64\n", reply("l1"));
    }

    @Test
    public void remoteKeepsToTheRomFolderAndReportsFailures() throws Exception {
        startRemote();
        File outside = roms().getParentFile();
        Files.write(new File(outside, "x").toPath(), "secret".getBytes("UTF-8"));
        // A link inside the folder that points out of it must not give a way out either.
        Files.createSymbolicLink(new File(roms(), "link").toPath(), outside.toPath());
        // A large file that get is expected not to send back.
        Files.write(new File(roms(), "big.bin").toPath(), new byte[1_500_001]);
        Files.write(HUB.resolve("up1"), new byte[] { 1 });
        for (String c : new String[] { "get e1 ../x", "get e2 link/x", "put ../y up1", "get e3 big.bin",
                "get e4 missing.bin", "ls done" })
            hub.command(c);
        // ls done is posted last, so its reply comes after the earlier commands have been handled.
        reply("done");
        assertFalse(Files.exists(HUB.resolve("e1")) || Files.exists(HUB.resolve("e2")) || Files.exists(HUB.resolve("e3")));
        assertFalse(new File(outside, "y").exists());
        // The missing file's failure is reported under error, naming the command and the
        // exception.
        assertTrue(reply("error").startsWith("get e4 missing.bin: java.nio.file.NoSuchFileException"));
    }

    @Test
    public void restartFromTheGamesOwnProcessSetsAnAlarm() throws Exception {
        startRemote();
        // Under Robolectric the game's process is this one: both are pid 0.
        hub.command("restart");
        assertTrue(reply("restart").startsWith("this is the game's own process"));
        // From the game's own process the restart goes through an alarm, and the game is then
        // started again.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        until(this::gameStarted);
    }
}
