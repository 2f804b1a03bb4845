package com.nhncorp.mobilesec.litmus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfigTest extends LitmusTestBase {
    static final String CONFIG = "{\"rules\":[[\"com.cheat.app\",\"0123456789abcdef0123456789abcdef\",[\"cheat.proc\"]]],"
            + "\"conditions\":[{\"packages\":[{\"md5\":\"fedcba9876543210fedcba9876543210\",\"packages\":\"com.player.app\"}],"
            + "\"processes\":[\"player.proc\"]}],"
            + "\"entries\":[{\"packages\":[{\"md5\":\"k\",\"packages\":\"com.mirror.app\"}],\"processes\":[\"mirror.proc\"],\"type\":1}],"
            + "\"patterns\":{\"files\":[\"/system/xbin/su\"],\"packages\":[\"com.root.app\"]}}";

    @Test
    public void updateStoresTheConfigAndInitParsesEverySection() throws Exception {
        takeServerOutput();
        loadConfig(CONFIG);
        assertTrue(configFile.isFile());
        assertTrue(takeServerOutput().contains("config tag="));

        assertEquals(2, new Litmus().LitmusInit(context));
        ConfigFileLoader loader = new ConfigFileLoader();
        assertEquals(2, loader.loadConfig(context));
        DexDigestInfo rule = (DexDigestInfo) loader.getRules().get(0);
        assertEquals("com.cheat.app", rule.digest);
        assertEquals("0123456789abcdef0123456789abcdef", rule.path);
        assertEquals(Collections.singletonList("cheat.proc"), rule.entries);
        DexDigestReader condition = (DexDigestReader) loader.getConditions().get(0);
        assertEquals("com.player.app", condition.resultMap.get("fedcba9876543210fedcba9876543210"));
        assertEquals(Collections.singletonList("player.proc"), condition.resultList);
        MatchRule entry = (MatchRule) loader.getEntries().get(0);
        assertEquals("com.mirror.app", entry.packages.get("k"));
        assertEquals(Collections.singletonList("mirror.proc"), entry.ids);
        assertEquals(1, entry.type);
        assertEquals(Arrays.asList("com.root.app"), loader.getPatterns().getSecond());

        // the tag is unchanged: the stored file is kept
        assertEquals(2, litmus.LitmusUpdate(context, Litmus.CDN_HSP));
        String output = takeServerOutput();
        assertTrue(output.contains("update tag="));
        assertFalse(output.contains("config tag="));
    }

    @Test
    public void initGivesZeroWithoutAFileAndOneForADamagedFile() throws Exception {
        assertEquals(0, litmus.LitmusInit(context));

        FileOutputStream notBase64 = new FileOutputStream(configFile);
        notBase64.write("0123456789{not encoded}".getBytes());
        notBase64.close();
        assertEquals(1, litmus.LitmusInit(context));

        loadConfig(CONFIG);
        byte[] stored = java.nio.file.Files.readAllBytes(configFile.toPath());
        stored[20] = (byte) (stored[20] == 'A' ? 'B' : 'A');
        java.nio.file.Files.write(configFile.toPath(), stored);
        assertEquals(1, litmus.LitmusInit(context));
    }
}
