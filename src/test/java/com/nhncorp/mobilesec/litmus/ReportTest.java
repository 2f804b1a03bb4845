/*
 * Tests the reports that Litmus checks send to a local server, and how CheckIntegrity and
 * DexDigestReader judge an APK. Each test first sets options through Litmus and the LitmusTestBase
 * helpers. It calls takeServerOutput to drop earlier output, runs the check, and then matches
 * substrings of the one decoded report line. The server prints form fields in the order they were
 * sent, so assertions include the leading space and the trailing newline to pin down neighbouring
 * fields. The apk helper writes a small zip holding a manifest and classes.dex, which the
 * integrity and digest tests share.
 */
package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The reports that the checks send to the stand-in, and Litmus.CheckIntegrity. */
public class ReportTest extends LitmusTestBase {
    private static final byte[] DEX = "dex\n035\0 classes".getBytes(StandardCharsets.UTF_8);
    /** The SHA1 digest of DEX, in Base64. */
    private static final String DEX_DIGEST = "F9NxDrnMaaTD05dL9LdoEqyO4S0=";

    @Test
    public void aDetectionSendsItsIdTheGameValuesAndTheSelectedFields() throws Exception {
        loadConfig("{}");
        // Log_Opt is a bitmask that selects only package name and device model, which is why
        // app_name and os_version must be absent below.
        Litmus.setLogOpt(Litmus.Log_Opt.OPT_PACKAGENAME | Litmus.Log_Opt.OPT_DEVICEMODEL);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_AVD);
        Litmus.setGameSno(42);
        Litmus.setGameUDID("udid 1");
        Litmus.setGameVersion("1.2.3");
        emulatorValues();
        // Drops the output from setup, so the next take holds only this detection's report.
        takeServerOutput();

        assertTrue(litmus.CheckAvd());
        String report = takeServerOutput();
        assertTrue(report, report.startsWith("report ver=21 cfg_tag="));
        assertTrue(report, report.contains(" package_name=" + context.getPackageName() + " model=robolectric device_hash="));
        assertTrue(report, report.contains(" game_sno=42 game_version=1.2.3 game_udid=udid 1 result=3\n"));
        assertFalse(report, report.contains("app_name="));
        assertFalse(report, report.contains("os_version="));
    }

    @Test
    public void aDetectionWithItsFlagClearSendsNothing() throws Exception {
        loadConfig("{}");
        // OPT_ALL with the AVD bit cleared keeps every other function flag, so only this one flag
        // is tested.
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_ALL & ~Litmus.Log_Func_Opt.OPT_CHECK_AVD);
        emulatorValues();
        takeServerOutput();

        assertTrue(litmus.CheckAvd());
        // The check still detects; the empty output shows that the flag controls only whether a
        // report is sent.
        assertEquals("", takeServerOutput());
    }

    @Test
    public void aGameCheatReportCarriesTheThreeLists() throws Exception {
        String md5 = "44290dc31997c852d8e9d0c53a8b47b7";
        // The rule gives a package, an md5 and a process name, matching the package installed and
        // the process started next.
        loadConfig("{\"rules\":[[\"com.cheat.app\",\"" + md5 + "\",[\"cheat.proc\"]]]}");
        installPackage("com.cheat.app", writeFile("cheat.apk", "cheat apk"), "com.cheat.app");
        startNamedProcess("cheat.proc");
        Litmus.setLogOpt(Litmus.Log_Opt.OPT_APPNAME);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_CHEAT);
        takeServerOutput();

        litmus.CheckGameCheat();
        String report = takeServerOutput();
        // Each list item ends with '^', so a one-item list reads "value^".
        assertTrue(report, report.contains(" app_names=com.cheat.app label^ package_names=com.cheat.app^ md5s=" + md5 + "^ result=2\n"));

        // a list that is not given is sent empty
        LitmusReporter.reportWithLists(context, 2, new ArrayList<>(Arrays.asList("one")), null, null);
        report = takeServerOutput();
        // Lists passed as null are sent as empty fields rather than being left out.
        assertTrue(report, report.contains(" app_names=one^ package_names= md5s= result=2\n"));
    }

    @Test
    public void checkIntegrityComparesTheAppWithItsRecord() throws Exception {
        File apk = apk("Name: classes.dex\r\nSHA1-Digest: " + DEX_DIGEST + "\r\n\r\n");
        context.getApplicationInfo().sourceDir = apk.getPath();
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        // The record's signatures value is the CRC32 of each certificate's bytes, written in list
        // form.
        CRC32 crc = new CRC32();
        crc.update(certificate);
        // %032x zero-pads the unsigned digest to 32 lowercase hex digits, the form the record
        // compares as text.
        String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
        // The same apps/<package>.properties path that the server reads for the record.
        File record = new File(new File(data, "apps"), context.getPackageName() + ".properties");
        String genuine = "md5=" + md5 + "\ndexDigest=" + DEX_DIGEST + "\nsignatures=[" + crc.getValue() + "]\n";
        litmus.LitmusInit(context);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_INTEG);
        try {
            // With no record file, the server answers state 0 and the check reports no tampering.
            assertFalse(litmus.CheckIntegrity());

            // Every record key equals the app's value, so the server returns result 0.
            Files.write(record.toPath(), genuine.getBytes(StandardCharsets.UTF_8));
            takeServerOutput();
            assertFalse(litmus.CheckIntegrity());
            // The handler form gives the same verdict in a message, under LITMUS_KEY.
            litmus.CheckIntegrity(handler());
            assertFalse(takeMessage(10).getData().getBoolean(Litmus.LITMUS_KEY));

            // Prefixing "0" makes the md5 differ, so the server returns result 1 and the report
            // carries result=8.
            Files.write(record.toPath(), genuine.replace("md5=", "md5=0").getBytes(StandardCharsets.UTF_8));
            assertTrue(litmus.CheckIntegrity());
            litmus.CheckIntegrity(handler());
            assertTrue(takeMessage(10).getData().getBoolean(Litmus.LITMUS_KEY));
            String output = takeServerOutput();
            assertTrue(output, output.contains("result=8\n"));
        } finally {
            // Deleting the record keeps it from affecting other tests that share the data folder.
            record.delete();
        }
    }

    @Test
    public void findDexDigestReadsTheClassesDexEntryWhereverItStands() throws Exception {
        // an entry that gives only a SHA-256 digest: the SHA1 digest is computed from classes.dex
        String entry = "Name: classes.dex\r\nSHA-256-Digest: " + Base64.getEncoder().encodeToString(new byte[32]) + "\r\n\r\n";
        assertEquals(DEX_DIGEST, DexDigestReader.findDexDigest(apk(entry).getPath()));

        // A manifest of over 64 KB is inflated in reads that can stop short of 1024 bytes. The
        // entry is moved over the first 300 places, so that it crosses where one stops short.
        for (int at = 0; at < 300; at++) {
            // A fixed seed makes the filler identical on every pass, so only the position of the
            // classes.dex entry changes.
            Random random = new Random(7);
            StringBuilder manifest = new StringBuilder();
            // 800 filler entries of about 83 bytes each give roughly 66,000 bytes, just over 64
            // KB.
            for (int i = 0; i < 800; i++) {
                if (i == at) {
                    manifest.append("Name: classes.dex\r\nSHA1-Digest: " + DEX_DIGEST + "\r\n\r\n");
                }
                byte[] digest = new byte[32];
                random.nextBytes(digest);
                manifest.append("Name: res/" + i + ".png\r\nSHA-256-Digest: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n");
            }
            File apk = apk(manifest.toString());
            assertEquals("entry " + at, DEX_DIGEST, DexDigestReader.findDexDigest(apk.getPath()));
            apk.delete();
            // Removes each APK and its temp directory, so 300 passes leave nothing behind.
            apk.getParentFile().delete();
        }
    }

    /** An APK of a manifest with the given entries and DEX as classes.dex. */
    private static File apk(String manifestEntries) throws IOException {
        // A new temp directory per call stops APKs from overwriting one another inside a loop.
        File apk = new File(Files.createTempDirectory("apk").toFile(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // The main section ends with a blank line before the per-file entries, as the manifest
            // format requires.
            zip.write(("Manifest-Version: 1.0\r\n\r\n" + manifestEntries).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(DEX);
        }
        return apk;
    }
}
