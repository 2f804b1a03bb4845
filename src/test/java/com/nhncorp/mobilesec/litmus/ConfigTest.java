/*
 * Checks the config round trip: LitmusUpdate fetches the config from the local server and stores
 * it in litmus.cfg, and LitmusInit or ConfigFileLoader then parses each section. It also checks
 * the results that BaseChecker.update documents: 0 for no file, 1 for a file that can't be read or
 * parsed, and 2 for a loaded one.
 */
package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigTest extends LitmusTestBase {
    /** The sample config that stubs/ ships, which holds each section. */
    private static String sampleConfig() throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void updateStoresTheConfigAndInitParsesEverySection() throws Exception {
        // Drops earlier server output, so the check below sees only this download.
        takeServerOutput();
        loadConfig(sampleConfig());
        assertTrue(configFile.isFile());
        assertTrue(takeServerOutput().contains("config tag="));

        // A new Litmus loads the stored file, so the config outlives the instance that downloaded
        // it.
        assertEquals(2, new Litmus().LitmusInit(context));
        ConfigFileLoader loader = new ConfigFileLoader();
        assertEquals(2, loader.loadConfig(context));
        // The lists hold plain objects, so each section's entry is cast to its type.
        DexDigestInfo rule = (DexDigestInfo) loader.getRules().get(0);
        assertEquals("com.example.cheat", rule.packageName);
        assertEquals("0123456789abcdef0123456789abcdef", rule.md5);
        assertEquals(Collections.singletonList("com.example.cheat:service"), rule.processNames);
        DexDigestReader condition = (DexDigestReader) loader.getConditions().get(0);
        // Condition packages map a digest to a package name.
        assertEquals("com.example.player", condition.packages.get("fedcba9876543210fedcba9876543210"));
        assertEquals(Collections.singletonList("com.example.player"), condition.processNames);
        MatchRule entry = (MatchRule) loader.getEntries().get(0);
        assertEquals("com.example.mirror", entry.packages.get("mirror"));
        assertEquals(Collections.singletonList("com.example.mirror"), entry.processNames);
        assertEquals(1, entry.type);
        assertEquals(Arrays.asList("com.example.superuser"), loader.getPatterns().getPackages());

        // the tag is unchanged: the stored file is kept
        assertEquals(2, litmus.LitmusUpdate(context, Litmus.CDN_HSP));
        // The update check was asked, but no second config download was made.
        String output = takeServerOutput();
        assertTrue(output.contains("update tag="));
        assertFalse(output.contains("config tag="));
    }

    @Test
    public void initGivesZeroWithoutAFileAndOneForADamagedFile() throws Exception {
        // setUp deleted litmus.cfg, so there is no file and the result is 0.
        assertEquals(0, litmus.LitmusInit(context));

        // Braces are not Base64, so decodeText gives "" and the load gives 1.
        FileOutputStream notBase64 = new FileOutputStream(configFile);
        notBase64.write("0123456789{not encoded}".getBytes());
        notBase64.close();
        assertEquals(1, litmus.LitmusInit(context));

        loadConfig(sampleConfig());
        byte[] stored = Files.readAllBytes(configFile.toPath());
        // Swapping A and B at byte 20 keeps the file Base64 but changes the bytes it decodes to.
        stored[20] = (byte) (stored[20] == 'A' ? 'B' : 'A');
        Files.write(configFile.toPath(), stored);
        assertEquals(1, litmus.LitmusInit(context));
    }
}
