/*
 * Runs each check against real child processes started through bash, packages installed in
 * Robolectric's package manager, and configs that loadConfig serves through the local server. Most
 * tests load a config first, since the checks read their rules from it. They then start or stop
 * processes and add or remove packages to change the result. They assert both the blocking return
 * value and the Message that the Handler form posts, which carries the check id in what and the
 * result under Litmus.LITMUS_KEY.
 */
package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Each check of Litmus, in its blocking and its Handler form, after a config from the stand-in. */
public class ChecksTest extends LitmusTestBase {
    /**
     * Lower-case hex, as fileMd5 writes it; the game cheat tests rely on it matching the APK file
     * they write with the text "cheat apk", since a file with other bytes is not reported.
     */
    private static final String CHEAT_MD5 = "44290dc31997c852d8e9d0c53a8b47b7";
    /**
     * Digest that the BlueStacks condition names for the "player apk" file.
     */
    private static final String PLAYER_MD5 = "a8d0a039be28ae531c4f7917eb4e7da5";

    /**
     * Waits up to 10 seconds for the next queued message and fails on a timeout (null) or another
     * check id; the queue is first in, first out, so a late post from an earlier call would be
     * taken first.
     */
    private Message handlerResult(int expectedWhat) throws InterruptedException {
        Message msg = takeMessage(10);
        assertNotNull(msg);
        assertEquals(expectedWhat, msg.what);
        return msg;
    }

    @Test
    public void checkRootFindsARootPackageOrARootProcess() throws Exception {
        // One root package and no files; nothing is installed yet, so the check gives false.
        loadConfig("{\"patterns\":{\"files\":[],\"packages\":[\"com.root.app\"]}}");
        assertFalse(litmus.CheckRoot());

        installPackage("com.root.app", writeFile("root.apk", "root apk"), "com.root.app");
        assertTrue(litmus.CheckRoot());
        // The Handler form runs the same check and posts a boolean under LITMUS_KEY with
        // CHECK_ROOT as what.
        litmus.CheckRoot(handler());
        assertTrue(handlerResult(Litmus.CHECK_ROOT).getData().getBoolean(Litmus.LITMUS_KEY));

        // With the package gone only a process rule can give true, and daemonsu is one of the su
        // process names in the string table.
        shadowOf(context.getPackageManager()).removePackage("com.root.app");
        startNamedProcess("daemonsu");
        assertTrue(litmus.CheckRoot());
    }

    @Test
    public void checkRootProcessRulesLookAtTheParent() throws Exception {
        // No root packages, so only the process rules decide below.
        loadConfig("{\"patterns\":{\"files\":[],\"packages\":[]}}");
        // an unspecialized app process that the zygote keeps as root
        Process zygote = startProcess("exec -a zygote64 bash -c 'exec -a usap64 sleep 60 & wait'");
        // A usap64 child under zygote64 is not reported.
        assertFalse(litmus.CheckRoot());
        stopProcess(zygote);
        // Any other child of zygote64, here a plain sleep, makes the check true.
        zygote = startProcess("exec -a zygote64 bash -c 'sleep 60 & wait'");
        assertTrue(litmus.CheckRoot());
        stopProcess(zygote);

        // LitmusLoader matches adbd by the part after the last slash; a child of it that is
        // neither a shell nor logcat counts as root.
        Process adbd = startProcess("exec -a /system/bin/adbd bash -c 'sleep 60 & wait'");
        assertTrue(litmus.CheckRoot());
        stopProcess(adbd);

        // a root process whose parent runs as an app's uid
        startProcess("sleep 60 & exec setpriv --reuid=10001 --regid=10001 --clear-groups sleep 60");
        // exec turns bash, the parent of the background sleep, into a process with uid 10001, so
        // that sleep keeps the test's uid under an app-uid parent.
        assertTrue(litmus.CheckRoot());
    }

    @Test
    public void checkRootMonitorPostsEachPeriodUntilStopped() throws Exception {
        loadConfig("{\"patterns\":{\"files\":[],\"packages\":[\"com.root.app\"]}}");
        installPackage("com.root.app", writeFile("root.apk", "root apk"), "com.root.app");

        // Period 1; each of the two results below must arrive within its 10-second wait.
        assertTrue(litmus.CheckRootStart(handler(), 1));
        assertTrue(handlerResult(Litmus.CHECK_ROOT).getData().getBoolean(Litmus.LITMUS_KEY));
        assertTrue(handlerResult(Litmus.CHECK_ROOT).getData().getBoolean(Litmus.LITMUS_KEY));
        // The first 1.5-second sleep lets a post already under way arrive before the clear, so
        // only a post made after the stop could show up in the second window.
        assertTrue(litmus.CheckRootStop());
        Thread.sleep(1500);
        messages.clear();
        Thread.sleep(1500);
        assertTrue(messages.isEmpty());
    }

    @Test
    public void checkGameCheatNeedsTheApkDigestAndEveryProcess() throws Exception {
        // A rule is [package, APK digest, process names]; the package is reported only when its
        // APK has that digest and each listed process runs.
        loadConfig("{\"rules\":[[\"com.cheat.app\",\"" + CHEAT_MD5 + "\",[\"cheat.proc\"]]]}");
        installPackage("com.cheat.app", writeFile("cheat.apk", "cheat apk"), "com.cheat.app");
        // The package and digest match but cheat.proc is not running yet, so the result is null
        // rather than an empty Bundle.
        assertNull(litmus.CheckGameCheat());

        startNamedProcess("cheat.proc");
        // Three parallel lists under the keys in string table entries 3 to 5: label, package name
        // and digest.
        Bundle found = litmus.CheckGameCheat();
        assertEquals(Arrays.asList("com.cheat.app label"), found.getStringArrayList("appNames"));
        assertEquals(Arrays.asList("com.cheat.app"), found.getStringArrayList("packageNames"));
        assertEquals(Arrays.asList(CHEAT_MD5), found.getStringArrayList("md5s"));

        litmus.CheckGameCheat(handler());
        Bundle posted = handlerResult(Litmus.CHECK_GAMECHEAT).getData().getBundle(Litmus.LITMUS_KEY);
        assertEquals(Arrays.asList("com.cheat.app"), posted.getStringArrayList("packageNames"));

        // The monitor posts under the same id; only its first post is taken before the stop.
        assertTrue(litmus.CheckGameCheatStart(handler(), 1));
        posted = handlerResult(Litmus.CHECK_GAMECHEAT).getData().getBundle(Litmus.LITMUS_KEY);
        assertEquals(Arrays.asList(CHEAT_MD5), posted.getStringArrayList("md5s"));
        assertTrue(litmus.CheckGameCheatStop());

        // a label of over 60 bytes is cut after whole characters
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.cheat.app").applicationInfo
                .nonLocalizedLabel = "게임".repeat(15);
        // Each Korean character is three bytes in UTF-8, so 30 characters make 90 bytes; the label
        // is cut to 20 characters, 60 bytes, without splitting one.
        assertEquals(Arrays.asList("게임".repeat(10)), litmus.CheckGameCheat().getStringArrayList("appNames"));
    }

    @Test
    public void checkGameCheatIgnoresAnApkWithAnotherDigest() throws Exception {
        loadConfig("{\"rules\":[[\"com.cheat.app\",\"" + CHEAT_MD5 + "\",[\"cheat.proc\"]]]}");
        // Same rule and running process, but other APK bytes give another digest, so nothing
        // matches.
        installPackage("com.cheat.app", writeFile("cheat.apk", "repacked apk"), "com.cheat.app");
        startNamedProcess("cheat.proc");
        assertNull(litmus.CheckGameCheat());
    }

    @Test
    public void checkAdbFindsAShellUnderTheAdbDaemon() throws Exception {
        // An empty config is enough, as this check works from the process list.
        loadConfig("{}");
        // A shell with no adbd parent does not count.
        startNamedProcess("/system/bin/sh");
        assertFalse(litmus.CheckAdb());

        // exec -a names the bash /system/bin/adbd and its child /system/bin/sh, the shell under
        // the adb daemon that the check looks for.
        startProcess("exec -a /system/bin/adbd bash -c 'exec -a /system/bin/sh sleep 60 & wait'");
        assertTrue(litmus.CheckAdb());
        litmus.CheckAdb(handler());
        assertTrue(handlerResult(Litmus.CHECK_ADB).getData().getBoolean(Litmus.LITMUS_KEY));
        // a root shell that the adb daemon started is not a sign of root
        assertFalse(litmus.CheckRoot());
    }

    @Test
    public void checkAvdNeedsAllThreeEmulatorValues() throws Exception {
        // No config is loaded; CheckAvd reads telephony values only.
        litmus.LitmusInit(context);
        // The three values match string table entries 41 to 43.
        ShadowTelephonyManager telephony = emulatorValues();
        assertTrue(litmus.CheckAvd());
        litmus.CheckAvd(handler());
        assertTrue(handlerResult(Litmus.CHECK_AVD).getData().getBoolean(Litmus.LITMUS_KEY));

        // One value that differs is enough for false, and so is a null operator name.
        telephony.setNetworkOperatorName("Carrier");
        assertFalse(litmus.CheckAvd());
        telephony.setNetworkOperatorName(null);
        assertFalse(litmus.CheckAvd());
    }

    @Test
    public void checkBlueStacksFindsAConditionGroupOrTheFileSigns() throws Exception {
        // strings is static and shared by all tests, so the two paths are saved and the finally
        // block puts them back.
        String buildProp = LitmusUtil.strings[92];
        String mounts = LitmusUtil.strings[96];
        try {
            // Points the build.prop and mounts reads at temp files without any BlueStacks sign, so
            // only the condition group can decide.
            LitmusUtil.strings[92] = writeFile("build.prop", "ro.product.brand=google\nro.product.model=Pixel\n").getPath();
            LitmusUtil.strings[96] = writeFile("mounts", "/dev/root / ext4 ro 0 0\n").getPath();
            loadConfig("{\"conditions\":[{\"packages\":[{\"md5\":\"" + PLAYER_MD5.toUpperCase()
                    + "\",\"packages\":\"com.player.app\"}],\"processes\":[\"player.proc\"]}]}");
            installPackage("com.player.app", writeFile("player.apk", "player apk"), "com.player.app");
            // The package is installed but player.proc is not running, so the group does not
            // match.
            assertFalse(litmus.CheckBlueStacks());

            Process player = startNamedProcess("player.proc");
            assertTrue(litmus.CheckBlueStacks());
            litmus.CheckBlueStacks(handler());
            assertTrue(handlerResult(Litmus.CHECK_BLUESTACKS).getData().getBoolean(Litmus.LITMUS_KEY));
            // Stopping the player and waiting for it leaves only the file signs to decide.
            player.destroyForcibly().waitFor();

            // A mounts line matching .*bstfolder.* is a sign on its own.
            LitmusUtil.strings[96] = writeFile("mounts", "/dev/sdb /mnt/bstfolder ext4 rw 0 0\n").getPath();
            assertTrue(litmus.CheckBlueStacks());
            LitmusUtil.strings[96] = mounts;
            // With mounts restored, build.prop values equal to BlueStacks for the watched keys are
            // a sign.
            LitmusUtil.strings[92] = writeFile("build.prop", "ro.product.brand=BlueStacks\nro.product.model=BlueStacks\n").getPath();
            assertTrue(litmus.CheckBlueStacks());
        } finally {
            LitmusUtil.strings[92] = buildProp;
            LitmusUtil.strings[96] = mounts;
        }
    }

    @Test
    public void checkMobizenTellsIpv4FromIpv6Rules() throws Exception {
        // Appending 1 picks IPv4 sockets (/proc/net/tcp) and 0 picks IPv6 (/proc/net/tcp6).
        String rule = "{\"packages\":[{\"md5\":\"k\",\"packages\":\"com.mirror.app\"}],\"processes\":[\"mirror.proc\"],\"type\":";
        loadConfig("{\"entries\":[" + rule + "1}]}");
        // The package's process name is mirror.proc, which the rule also lists.
        installPackage("com.mirror.app", writeFile("mirror.apk", "mirror apk"), "mirror.proc");
        // -1 means no rule matched.
        assertEquals(-1, litmus.CheckMobizen());

        // Opens an IPv4 TCP connection to the server on descriptor 3; exec keeps that socket open
        // while it renames the process mirror.proc.
        Process ipv4 = startProcess("exec 3<>/dev/tcp/127.0.0.1/" + server.port() + "; exec -a mirror.proc sleep 60");
        // A type 1 rule gives MOBIZEN_OTHER.
        assertEquals(Litmus.MOBIZEN_OTHER, litmus.CheckMobizen());
        litmus.CheckMobizen(handler());
        assertEquals(Litmus.MOBIZEN_OTHER, handlerResult(Litmus.CHECK_MOBIZEN).getData().getInt(Litmus.LITMUS_KEY));

        // A listener on the IPv6 loopback at a free port with a backlog of 1, closed by
        // try-with-resources.
        try (ServerSocket ipv6 = new ServerSocket(0, 1, InetAddress.getByName("::1"))) {
            loadConfig("{\"entries\":[" + rule + "0}]}");
            startProcess("exec 3<>/dev/tcp/::1/" + ipv6.getLocalPort() + "; exec -a mirror.proc sleep 60");
            // two mirror.proc processes run now, and each named process must run once
            assertEquals(-1, litmus.CheckMobizen());
            // After the IPv4 process ends, one mirror.proc is left, and its socket is in the IPv6
            // table.
            ipv4.destroyForcibly().waitFor();
            // A type 0 rule gives MOBIZEN_USB.
            assertEquals(Litmus.MOBIZEN_USB, litmus.CheckMobizen());
        }
    }
}
