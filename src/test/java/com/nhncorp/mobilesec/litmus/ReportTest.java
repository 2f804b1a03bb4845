package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The reports that the checks send to the stand-in, and Litmus.CheckIntegrity. */
public class ReportTest extends LitmusTestBase {

    @Test
    public void aDetectionSendsItsIdTheGameValuesAndTheSelectedFields() throws Exception {
        loadConfig("{}");
        Litmus.setLogOpt(Litmus.Log_Opt.OPT_PACKAGENAME | Litmus.Log_Opt.OPT_DEVICEMODEL);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_AVD);
        Litmus.setGameSno(42);
        Litmus.setGameUDID("udid 1");
        Litmus.setGameVersion("1.2.3");
        emulatorValues();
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
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_ALL & ~Litmus.Log_Func_Opt.OPT_CHECK_AVD);
        emulatorValues();
        takeServerOutput();

        assertTrue(litmus.CheckAvd());
        assertEquals("", takeServerOutput());
    }

    @Test
    public void aGameCheatReportCarriesTheThreeLists() throws Exception {
        String md5 = "44290dc31997c852d8e9d0c53a8b47b7";
        loadConfig("{\"rules\":[[\"com.cheat.app\",\"" + md5 + "\",[\"cheat.proc\"]]]}");
        installPackage("com.cheat.app", writeFile("cheat.apk", "cheat apk"), "com.cheat.app");
        startNamedProcess("cheat.proc");
        Litmus.setLogOpt(Litmus.Log_Opt.OPT_APPNAME);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_CHEAT);
        takeServerOutput();

        litmus.CheckGameCheat();
        String report = takeServerOutput();
        assertTrue(report, report.contains(" app_names=com.cheat.app label^ package_names=com.cheat.app^ md5s=" + md5 + "^ result=2\n"));
    }

    @Test
    public void checkIntegrityComparesTheAppWithItsRecord() throws Exception {
        byte[] dex = "dex\n035\0 classes".getBytes(StandardCharsets.UTF_8);
        String dexDigest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest(dex));
        File apk = new File(Files.createTempDirectory("apk").toFile(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\n\r\nName: classes.dex\r\nSHA1-Digest: " + dexDigest + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
        }
        context.getApplicationInfo().sourceDir = apk.getPath();
        byte[] certificate = {1, 2, 3, 4};
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        CRC32 crc = new CRC32();
        crc.update(certificate);
        String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))));
        File record = new File(new File(data, "apps"), context.getPackageName() + ".properties");
        String genuine = "md5=" + md5 + "\ndexDigest=" + dexDigest + "\nsignatures=[" + crc.getValue() + "]\n";
        litmus.LitmusInit(context);
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_CHECK_INTEG);
        try {
            assertFalse(litmus.CheckIntegrity());

            Files.write(record.toPath(), genuine.getBytes(StandardCharsets.UTF_8));
            takeServerOutput();
            assertFalse(litmus.CheckIntegrity());
            litmus.CheckIntegrity(handler());
            assertFalse(takeMessage(10).getData().getBoolean(Litmus.LITMUS_KEY));

            Files.write(record.toPath(), genuine.replace("md5=", "md5=0").getBytes(StandardCharsets.UTF_8));
            assertTrue(litmus.CheckIntegrity());
            litmus.CheckIntegrity(handler());
            assertTrue(takeMessage(10).getData().getBoolean(Litmus.LITMUS_KEY));
            String output = takeServerOutput();
            assertTrue(output, output.contains("result=8\n"));
        } finally {
            record.delete();
        }
    }
}
