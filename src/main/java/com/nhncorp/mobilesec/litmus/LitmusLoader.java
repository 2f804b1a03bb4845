package com.nhncorp.mobilesec.litmus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the running processes from /proc.
 */
public final class LitmusLoader {

    /**
     * One process: its pid, its parent's pid, its uid as text ("0" is root, 10000 and up are apps)
     * and its name as /proc/&lt;pid&gt;/cmdline gives it ("" for none).
     */
    public static final class Entry {
        public int pid;
        public int parentPid;
        public String uid;
        public String processName;
    }

    /** every process read by loadEntries */
    public List entries = new ArrayList();
    /** the zygote process; an entry with pid -1 when none runs */
    public Entry zygote;
    /** "|pid|" for each adb daemon */
    public StringBuilder adbdPids = new StringBuilder();
    /** the adb daemons, whose root children may only be a shell or logcat */
    public List adbdEntries = new ArrayList();
    /** the shell processes (sh), checked for the parent that started them */
    public List shellEntries = new ArrayList();

    public List loadEntries() {
        zygote = new Entry();
        zygote.pid = -1;
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return entries;
        }
        for (int i = 0; i < dirs.length; i++) {
            Entry entry = readEntry(dirs[i]);
            if (entry == null) {
                continue;
            }
            entries.add(entry);
            String base = entry.processName.substring(entry.processName.lastIndexOf('/') + 1);
            if (zygote.pid == -1 && (base.equals("zygote") || base.equals("zygote64"))) {
                zygote = entry;
            } else if (base.equals("adbd")) {
                adbdPids.append("|").append(entry.pid).append("|");
                adbdEntries.add(entry);
            } else if (base.equals("sh")) {
                shellEntries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Returns null for a folder that is not a process or a process that ended while it was read.
     */
    private static Entry readEntry(File dir) {
        Entry entry = new Entry();
        try {
            entry.pid = Integer.parseInt(dir.getName());
            BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "status")));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("PPid:")) {
                        entry.parentPid = Integer.parseInt(line.substring(5).trim());
                    } else if (line.startsWith("Uid:")) {
                        entry.uid = line.substring(4).trim().split("\\s+")[0];
                    }
                }
            } finally {
                reader.close();
            }
            InputStream in = new FileInputStream(new File(dir, "cmdline"));
            String text;
            try {
                text = new String(LitmusUtil.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            int end = text.indexOf('\0');
            entry.processName = end < 0 ? text : text.substring(0, end);
        } catch (NumberFormatException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return entry.uid == null ? null : entry;
    }
}
