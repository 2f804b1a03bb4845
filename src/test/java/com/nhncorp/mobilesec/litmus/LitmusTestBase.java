package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.StandInServer;

/**
 * Starts one stand-in server for all tests, points the library at it, and gives each test a new
 * Litmus, the app's data folder (which a phone has), named processes and installed packages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LitmusTestBase {
    static StandInServer server;
    static File data;
    static ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    protected Application context;
    protected Litmus litmus;
    protected File configFile;
    private final List<Process> processes = new ArrayList<>();
    private HandlerThread handlerThread;

    @Before
    public void setUpLitmus() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("stand-in").toFile();
            new File(data, "apps").mkdirs();
            server = new StandInServer(0, data, new PrintStream(serverOutput, true));
            System.setProperty("litmus.server", "http://localhost:" + server.port());
        }
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        File appFolder = new File("/data/data/" + context.getPackageName());
        appFolder.mkdirs();
        configFile = new File(appFolder, "litmus.cfg");
        configFile.delete();
        litmus = new Litmus();
        Litmus.setFuncLogOpt(Litmus.Log_Func_Opt.OPT_NONE);
    }

    @After
    public void tearDownLitmus() {
        processes.forEach(LitmusTestBase::stopProcess);
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /** Serves the config object through the stand-in and loads it with LitmusUpdate. */
    protected void loadConfig(String json) throws IOException {
        Files.write(new File(data, "config.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, litmus.LitmusUpdate(context, Litmus.CDN_HSP));
    }

    /** Gives the device the Android emulator's device id, subscriber id and operator name. */
    protected ShadowTelephonyManager emulatorValues() {
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("000000000000000");
        telephony.setSubscriberId("310260000000000");
        telephony.setNetworkOperatorName("Android");
        return telephony;
    }

    /** What the stand-in printed since the last call. */
    protected static String takeServerOutput() {
        synchronized (serverOutput) {
            String text = serverOutput.toString();
            serverOutput.reset();
            return text;
        }
    }

    /** Starts a process that runs the bash command and waits until its processes are up. */
    protected Process startProcess(String command) throws Exception {
        Process process = new ProcessBuilder("bash", "-c", command).start();
        processes.add(process);
        Thread.sleep(500);
        return process;
    }

    /** Stops the process and the processes it started. */
    protected static void stopProcess(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** Starts a process whose /proc/pid/cmdline gives the name. */
    protected Process startNamedProcess(String name) throws Exception {
        return startProcess("exec -a '" + name + "' sleep 60");
    }

    protected File writeFile(String name, String content) throws IOException {
        File file = new File(Files.createTempDirectory("litmus").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Installs a package whose APK is the given file and whose process has the given name. */
    protected void installPackage(String packageName, File apk, String processName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.processName = processName;
        info.applicationInfo.nonLocalizedLabel = packageName + " label";
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** A Handler on its own thread, whose messages the test takes with takeMessage. */
    protected final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private Handler handler;

    protected Handler handler() {
        if (handler == null) {
            handlerThread = new HandlerThread("litmus-test");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    messages.add(Message.obtain(msg));
                }
            };
        }
        return handler;
    }

    protected Message takeMessage(int seconds) throws InterruptedException {
        return messages.poll(seconds, TimeUnit.SECONDS);
    }
}
