/*
 * Runs a set of device-environment checks on Android and reports each hit through LitmusReporter
 * with a numeric code. The process-group checks resolve installed packages and match them against
 * the process list from LitmusLoader and against the socket owners listed in /proc/net/tcp or
 * /proc/net/tcp6. Other checks compare APK file hashes, lines of files whose paths come from
 * LitmusUtil strings, telephony identifiers and the parent pids of shell processes. Root checks
 * and list scans are handed to MonitorTask and SignatureScanner. The two static fields each hold
 * the one periodic monitor of their kind, so the matching stop method can end it.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ThreatDetector {
    /**
     * Holds the periodic MonitorTask started by startMonitoring until stopMonitoring stops it and
     * clears the field; checkRoot never uses it.
     */
    private static MonitorTask monitor = null;
    /**
     * Holds the SignatureScanner started by startListMonitoring until stopListMonitoring clears
     * it.
     */
    private static SignatureScanner listMonitor = null;

    /**
     * True only if every package in the rule resolves, the listed process names are all accounted
     * for, and every uid of a process running one of those packages owns an IPv6 TCP socket.
     */
    private static boolean matchesTcp6Group(Context context, MatchRule rule, List entries)
    {
        List<String> targetProcesses = new ArrayList<String>();
        PackageManager packageManager = context.getPackageManager();
        boolean noNotFound = true;
        // Only the map values are used here, as package names; the keys are ignored.
        for (String key : (Set<String>) rule.packages.keySet()) {
            String targetPackage = (String) rule.packages.get(key);
            try {
                // A package that is not found throws NameNotFoundException and ends the whole
                // check with false on the first miss.
                ApplicationInfo pkgInfo = packageManager.getApplicationInfo(targetPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
                if (pkgInfo != null)
                    targetProcesses.add(pkgInfo.processName);
                else
                    noNotFound = false;
            }
            catch (PackageManager.NameNotFoundException e) {
                noNotFound = false;
            }
            if (!noNotFound)
                return false;
        }
        
        // Gathers the uids of entries whose process name equals a resolved package's process name;
        // these are the uids later looked up among socket owners.
        List<String> uidList = new ArrayList<String>();
        int detectedCnt = 0;
        for (Iterator<LitmusLoader.Entry> itr = entries.iterator(); itr.hasNext(); ) {
            LitmusLoader.Entry curEntry = itr.next();
            if (curEntry.processName == null)
                continue;
            else {
                for (String targetProcess : targetProcesses) {
                    if (targetProcess.equals(curEntry.processName))
                        uidList.add(curEntry.uid);
                }
                // Counts matching entries, not distinct names, so two entries sharing one listed
                // name add two to the count.
                if (rule.processNames.contains(curEntry.processName)) {
                    detectedCnt++;
                }
            }
        }
        
        // The entry count must equal processNames.size() exactly; having more matching entries
        // than listed names also fails.
        if (detectedCnt != rule.processNames.size())
            return false;
        
        // If uidList is empty, the loop below checks nothing and the method returns true.
        List<String> socketUids = readTcp6Uids();
        for (String uid : uidList) {
            // Uids are compared as decimal strings, as captured from the socket table and as
            // stored in the entry.
            if (!socketUids.contains(uid))
                return false;
        }
        return true;
    }
    
    /**
     * Returns the uid column of each socket line in /proc/net/tcp6, one string per socket, so a
     * uid with several sockets appears several times.
     */
    private static List<String> readTcp6Uids() {
        BufferedReader reader = null;
        List<String> uidList = new ArrayList<String>();
        File file = new File("/proc/net/tcp6");
        
        try {
            reader = new BufferedReader(new FileReader(file));
            String curLine = null;
            // Follows the standard tcp6 line layout: slot, 32-hex local and remote addresses with
            // 4-hex ports, state, queues, timer, retransmits, then the uid in group 1; find() also
            // accepts the leading padding before the slot number, and the header line never
            // matches.
            Pattern ptn = Pattern.compile("\\d+:\\s\\w{32}:\\w{4}\\s\\w{32}:\\w{4}\\s\\w{2}\\s\\w{8}:\\w{8}\\s\\w{2}:\\w{8}\\s\\w{8}\\s+(\\d+).*$");
            
            while ((curLine = reader.readLine()) != null) {
                Matcher m = ptn.matcher(curLine);
                if (m.find())
                    uidList.add(m.group(1));
            }
        }
        catch (FileNotFoundException e) {
            // A missing or unreadable file is only logged, so the caller gets an empty or partial
            // list.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                reader.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return uidList;
    }
    
    /**
     * Returns the uid column of each IPv4 socket line in /proc/net/tcp, with the same error
     * handling as readTcp6Uids.
     */
    private static List readTcpUids() {
        BufferedReader reader = null;
        List<String> uidList = new ArrayList<String>();
        File file = new File("/proc/net/tcp");
        
        try {
            reader = new BufferedReader(new FileReader(file));
            String curLine = null;
            // Same layout as readTcp6Uids but with 8-hex-digit IPv4 addresses. The captured field
            // is the uid column.
            Pattern ptn = Pattern.compile("\\d+:\\s\\w{8}:\\w{4}\\s\\w{8}:\\w{4}\\s\\w{2}\\s\\w{8}:\\w{8}\\s\\w{2}:\\w{8}\\s\\w{8}\\s+(\\d+).*$");
            
            while ((curLine = reader.readLine()) != null) {
                Matcher m = ptn.matcher(curLine);
                if (m.find())
                    uidList.add(m.group(1));
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return uidList;
    }
    
    /**
     * Same algorithm as matchesTcp6Group, except that the uids are looked up among IPv4 socket
     * owners from /proc/net/tcp.
     */
    private static boolean matchesTcpGroup(Context context, MatchRule rule, List entries) {
    boolean noNotFound = true;
    List<String> targetProcesses = new ArrayList<String>();
    PackageManager packageManager = context.getPackageManager();
    for (String key : (Set<String>) rule.packages.keySet()) {
        String targetPackage = (String) rule.packages.get(key);
    try {
        ApplicationInfo pkgInfo = packageManager.getApplicationInfo(targetPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
        if (pkgInfo != null)
            targetProcesses.add(pkgInfo.processName);
        else
            noNotFound = false;
    }
    catch (PackageManager.NameNotFoundException e) {
        noNotFound = false;
    }
    // Ends the scan on the first package that cannot be resolved.
    if (!noNotFound)
        return false;
    }
        
    List<String> uidList = new ArrayList<String>();
    int detectedCnt = 0;
        for (Iterator<LitmusLoader.Entry> itr = entries.iterator(); itr.hasNext(); ) {
            LitmusLoader.Entry curEntry = itr.next();
            if (curEntry.processName == null)
                continue;
            else {
                for (String targetProcess : targetProcesses) {
                    if (targetProcess.equals(curEntry.processName))
                        uidList.add(curEntry.uid);
                }
                if (rule.processNames.contains(curEntry.processName)) {
                    detectedCnt++;
                }
            }
        }
        
        if (detectedCnt != rule.processNames.size())
            return false;
        
        List<String> socketUids = readTcpUids();
        for (String uid : uidList) {
            if (!socketUids.contains(uid))
                return false;
        }
    return true;
}
    
    /**
     * Tries each rule in list order and stops at the first match: type 0 rules use the IPv6 table
     * and return 1, type 1 rules use the IPv4 table and return 2, and other types are skipped.
     */
    public static int scanProcessGroups(Context context, List groups) {
        LitmusLoader loader = new LitmusLoader();
        // The process list is loaded once, before the null check, and shared by every rule checked
        // below.
        List entries = loader.loadEntries();
        
        // A null group list returns -1, the same value as when no rule matches.
        if (groups == null)
            return -1;
        
        for (Iterator itr = groups.iterator(); itr.hasNext(); ) {
            MatchRule curRule = (MatchRule) itr.next();
            if (curRule.type == 0) {
                if (matchesTcp6Group(context, curRule, entries)) {
                    // Each group type reports its own code before returning.
                    LitmusReporter.report(context, 6);
                    return 1;
                }
            }
            else if (curRule.type == 1) {
                if (matchesTcpGroup(context, curRule, entries)) {
                    LitmusReporter.report(context, 7);
                    return 2;
                }
            }
        }
        return -1;
    }
    
    /**
     * True if any line of the file named by string 96 matches the whole pattern from string 95; a
     * missing file yields false.
     */
    private static boolean hasMatchingLine()
    {
        String pattern = LitmusUtil.getString(95);
        // An invalid pattern string would throw PatternSyntaxException here, which is not caught.
        Pattern ptn = Pattern.compile(pattern);
        String targetPath = LitmusUtil.getString(96);
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        String curLine = null;
        boolean hasCompromised = false;
        
        try {
            reader = new FileReader(new File(targetPath));
            bufferedReader = new BufferedReader(reader);

            while((curLine = bufferedReader.readLine()) != null)
            {
                Matcher m = ptn.matcher(curLine);
                // matches() needs the entire line to fit the pattern, not just a substring of it.
                if (m.matches())
                {
                    // Reading goes on after a hit, but the result cannot change back to false.
                    hasCompromised = true;
                }
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(bufferedReader!=null){
                try{
                    bufferedReader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        
        return hasCompromised;
    }
    
    // True unless a "key=value" line for one of the watched keys has a value other than the expected one.
    private static boolean allKeyValuesMatch()
    {
        // The value every watched key is expected to carry, trimmed of surrounding spaces before
        // comparison.
        final String expectedValue = LitmusUtil.getString(87);
        final String firstKey = LitmusUtil.getString(88);
        final String secondKey = LitmusUtil.getString(89);
        final String thirdKey = LitmusUtil.getString(90);
        final String fourthKey = LitmusUtil.getString(91);
        final String targetPath = LitmusUtil.getString(92);
        File targetFile = new File(targetPath);
        FileReader reader = null;
        BufferedReader bf = null;
        String curLine = null;
        boolean allMatch = true;
        try {
            reader = new FileReader(targetFile);
            bf = new BufferedReader(reader);
            while((curLine = bf.readLine()) != null)
            {
                // contains() is a substring test, so a watched key also matches inside a longer
                // key name on the same line.
                if(curLine.contains(firstKey) || curLine.contains(secondKey) || curLine.contains(thirdKey) ||
                   curLine.contains(fourthKey))
                {
                    // For "key = value" the parts are "key " and " value", and the trimmed "
                    // value" is compared; for "k=a=b" only "a" is compared, and a line with no '='
                    // is ignored.
                    String[] tokens = curLine.split("=");
                    if(tokens.length >= 2 && !tokens[1].trim().equals(expectedValue)){
                        allMatch = false;
                    }
                }
            }         
        }
        catch (FileNotFoundException e) {
            // If the file is missing, allMatch stays true and the method returns true.
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bf!=null){
                try{
                    bf.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        
        return allMatch;
    }
    
    /**
     * Short-circuits, so the file checked by hasMatchingLine is read only when allKeyValuesMatch
     * returns false.
     */
    private static boolean isCompromised()
    {
        if (allKeyValuesMatch() || hasMatchingLine())
            return true;
        else
            return false;
    }
    
    /**
     * With a null list, only the two file checks run. Otherwise each condition needs every
     * package's APK hash to match its map key and every listed process name to be present; if no
     * condition fully matches, the file checks are still run as a last step.
     */
    public static boolean checkBlueStacks(Context context, List groups) {
        PackageManager packageManager = context.getPackageManager();
        
        if (groups == null) {
            if (isCompromised()) {
                LitmusReporter.report(context, 5);
                return true;
            }
            return false;
        }
        
        for (Iterator itr = groups.iterator(); itr.hasNext(); ) {
            // A condition with an empty package map keeps found true and goes straight to the
            // process check.
            boolean found = true;
            DexDigestReader condition = (DexDigestReader) itr.next();
            for (String key : (Set<String>) condition.packages.keySet()) {
                String targetPackage = (String) condition.packages.get(key);
                try {
                    ApplicationInfo pkgInfo = packageManager.getApplicationInfo(targetPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (pkgInfo != null) {
                        // Each map key is the expected hash of that package's APK at sourceDir;
                        // equalsIgnoreCase lets upper- and lower-case hex digits compare equal.
                        String target = LitmusUtil.fileMd5(pkgInfo.sourceDir);
                        if (!key.equalsIgnoreCase(target))
                            found = false;
                    } else {
                        found = false;
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    found = false;
                }
                // The first package that is missing or mismatched ends this condition; the outer
                // loop then moves on to the next one.
                if (!found)
                    break;
            }
            if (found) {
                LitmusLoader loader = new LitmusLoader();
                // The process list is reloaded for each condition that passes the hash stage.
                List entries = loader.loadEntries();
                boolean complete = true;
                // Every name in processNames must equal the process name of at least one entry. Null
                // process names are skipped.
                for (String processName : (List<String>) condition.processNames) {
                    boolean match = false;
                    for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                        LitmusLoader.Entry curEntry = (LitmusLoader.Entry) iterator.next();
                        if(curEntry.processName == null)
                            continue;
                        else if (processName.equals(curEntry.processName)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        complete = false;
                        break;
                    }
                }
                if (complete) {
                    LitmusReporter.report(context, 5);
                    return true;
                }
            }
        }
        
        // Reached when the list is empty or no condition fully matched.
        if (isCompromised()) {
            LitmusReporter.report(context, 5);
            return true;
        }
        return false;
    }
    
    /**
     * Reports code 4 and returns true if any shell process found by LitmusLoader has a parent pid
     * among the adbd pids the same load collected.
     */
    public static boolean checkAdbShell(Context context) {
        LitmusLoader loader = new LitmusLoader();
        // The returned list is not used; the call fills shellEntries and adbdPids on this loader
        // instance, which the loop below reads.
        loader.loadEntries();
        
        for (Iterator itr = loader.shellEntries.iterator(); itr.hasNext(); ) {
            LitmusLoader.Entry shell = (LitmusLoader.Entry) itr.next();
            // Wrapping the pid in '|' keeps a pid from matching inside a longer number, e.g.
            // "|80|" does not hit "|8080|".
            if(loader.adbdPids.toString().contains("|" + Integer.toString(shell.parentPid) + "|")) {
                LitmusReporter.report(context, 4);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reports code 3 only when the device id, subscriber id and network operator name all equal
     * the three stored strings; if any of the three is null, it returns false without comparing.
     */
    public static boolean checkSimIdentity(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = manager.getDeviceId();
        String subID = manager.getSubscriberId();
        String operatorName = manager.getNetworkOperatorName();
        if (deviceID != null && subID != null && operatorName != null) {
            if (deviceID.equals(LitmusUtil.getString(41)) && subID.equals(LitmusUtil.getString(42)) && operatorName.equals(LitmusUtil.getString(43))) {
                LitmusReporter.report(context, 3);
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Each call builds a fresh MonitorTask for a single detectThreat pass; a null bucket set
     * returns false without detecting anything.
     */
    public static boolean checkRoot(Context context, StringBuckets buckets)
    {
        MonitorTask task = new MonitorTask();
        if(buckets !=null){
            task.setBuckets(buckets);
            return task.detectThreat(context);
        }else{
            return false;
        }
    }
    
    /**
     * The new task replaces the static monitor even when buckets is null; the return value is
     * whatever MonitorTask.startMonitoring reports.
     */
    public static boolean startMonitoring(Context ctx, int interval, Handler listener, StringBuckets buckets){
        monitor = new MonitorTask();
        if(buckets !=null){
            monitor.setBuckets(buckets);
            return monitor.startMonitoring(ctx, interval, listener);
        }else{
            return false;
        }
    }
    
    /**
     * Stopping twice is harmless: the second call finds the field null and returns false.
     */
    public static boolean stopMonitoring(){
        if(monitor != null){
            monitor.stop();
            monitor = null;
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Builds a one-shot result Bundle from the given entries with its own SignatureScanner; a null
     * list returns null, not an empty Bundle.
     */
    public static Bundle collectReport(Context ctx, List evilEntries){
        SignatureScanner ss = new SignatureScanner();
        if(evilEntries !=null){
            ss.setEntries(evilEntries);
            return ss.buildResult(ctx);
        }else{
            return null;
        }
    }
    
    /**
     * Like startMonitoring, but for the list scanner, and it sets listMonitor before checking the
     * list.
     */
    public static boolean startListMonitoring(Context ctx, int interval, Handler listener, List evilEntries){
        listMonitor = new SignatureScanner();
        if(evilEntries !=null){
            listMonitor.setEntries(evilEntries);
            return listMonitor.startMonitoring(ctx, interval, listener);
        }else{
            return false;
        }
    }
    
    /**
     * Returns true only if a list monitor was set, and clears it so later calls return false.
     */
    public static boolean stopListMonitoring(){
        if(listMonitor != null){
            listMonitor.stop();
            listMonitor = null;
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Returns true as soon as a line of the file named by string 94 contains string 93;
     * try-with-resources closes the reader on every path.
     */
    public static boolean containsMarkerFile(){
        File markerFile = new File(LitmusUtil.getString(94));
        try (BufferedReader reader = new BufferedReader(new FileReader(markerFile))) {
            String curLine = null;
            while((curLine = reader.readLine()) != null){
                if(curLine.contains(LitmusUtil.getString(93))){
                    return true;
                }
            }
        }catch (FileNotFoundException e){}
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
