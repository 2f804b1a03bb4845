package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The string table read through getString, the encoding of the config download, the update-check
 * reply and the stored config file, and the digests of files and signing certificates.
 */
public final class LitmusUtil {
    /**
     * The table behind getString, filled once by decodeStrings. The server addresses share the
     * base given by the system property litmus.server.
     */
    static String[] strings;

    public static synchronized void decodeStrings() {
        if (strings != null) {
            return;
        }
        String server = System.getProperty("litmus.server", "http://localhost:8080");
        String[] table = new String[97];
        // separator of a "data" + separator + "tag" config text
        table[0] = "::";
        // stored files: app data folder + package name + file name
        table[1] = "/data/data/";
        table[2] = "/litmus.sig";
        table[58] = "/litmus.cfg";
        // Bundle keys of the game cheat result
        table[3] = "appNames";
        table[4] = "packageNames";
        table[5] = "md5s";
        // integrity message and reply
        table[6] = "state";
        table[7] = "results";
        table[8] = "result";
        table[9] = "version";
        table[10] = "appName";
        table[11] = "packageName";
        table[12] = "versionCode";
        table[13] = "md5";
        table[14] = "dexDigest";
        table[15] = "signatures";
        table[16] = "applications";
        // process names of the root rules
        table[17] = "usap64";
        table[18] = "/system/xbin/su";
        table[19] = "/system/bin/su";
        table[20] = "/sbin/su";
        table[21] = "daemonsu";
        table[22] = "/sh";
        table[23] = "sh";
        table[24] = "/logcat";
        table[25] = "logcat";
        // the Android emulator's device id, subscriber id and operator name
        table[41] = "000000000000000";
        table[42] = "310260000000000";
        table[43] = "Android";
        table[44] = "litmus_result";
        // report address and form fields
        table[45] = server + "/report";
        table[46] = "ver";
        table[47] = "app_name";
        table[48] = "cfg_tag";
        table[49] = "package_name";
        table[50] = "os_version";
        table[51] = "country";
        table[52] = "model";
        table[53] = "device_hash";
        table[54] = "app_names";
        table[55] = "package_names";
        table[56] = "md5s";
        table[57] = "result";
        table[83] = "game_sno";
        table[84] = "game_version";
        table[85] = "game_udid";
        // config keys
        table[59] = "rules";
        table[60] = "conditions";
        table[61] = "entries";
        table[62] = "patterns";
        table[63] = "files";
        table[64] = "packages";
        table[65] = "processes";
        table[66] = "type";
        // update check address and the keys of its reply
        table[67] = server + "/update";
        table[68] = "url";
        table[69] = "tag";
        table[86] = server + "/integrity";
        // file checks of CheckBlueStacks: expected value, watched keys and their file; line
        // pattern and its file
        table[87] = "BlueStacks";
        table[88] = "ro.product.brand";
        table[89] = "ro.product.manufacturer";
        table[90] = "ro.product.model";
        table[91] = "ro.product.name";
        table[92] = "/system/build.prop";
        table[95] = ".*bstfolder.*";
        table[96] = "/proc/mounts";
        // marker that stops LitmusUpdate, and the file it is looked for in
        table[93] = "XposedBridge";
        table[94] = "/proc/self/maps";
        strings = table;
    }

    public static String getString(int index) {
        return strings[index];
    }

    /**
     * Reverses the encoding that transformStream writes: Base64 of the ByteEncoder bytes of the
     * UTF-8 text. Returns "" for text that is not Base64.
     */
    public static String decodeText(String text) {
        byte[] data = text.trim().getBytes();
        if (!Base64Codec.isValidBase64(data)) {
            return "";
        }
        try {
            return new String(ByteEncoder.encode(Base64Codec.decode(data)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String readDecoded(InputStream in) throws IOException {
        return decodeText(new String(readAll(in), "US-ASCII"));
    }

    public static void transformStream(InputStream in, OutputStream out) throws IOException {
        out.write(Base64Codec.encode(ByteEncoder.encode(readAll(in))));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * @return the lower-case hex MD5 of the file, or null when it can't be read
     */
    public static String fileMd5(String path) {
        if (path == null) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(path);
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(readAll(in));
                return String.format("%032x", new BigInteger(1, md5.digest()));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the CRC32 values (Long) of the package's signing certificates; empty when it has none
     */
    public static List getSignatureCrcs(Context context, String packageName) {
        List crcs = new ArrayList();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (int i = 0; signatures != null && i < signatures.length; i++) {
                CRC32 crc = new CRC32();
                crc.update(signatures[i].toByteArray());
                crcs.add(Long.valueOf(crc.getValue()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no package: no signatures
        }
        return crcs;
    }
}
