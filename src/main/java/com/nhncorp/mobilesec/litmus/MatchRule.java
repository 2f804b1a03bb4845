package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One rule of the config's entries: the packages that must be installed, the process names that
 * must run, and the socket table to look in.
 */
public final class MatchRule {
    /** key -> package name */
    public Map packages = new HashMap();
    /** process names */
    public List processNames = new ArrayList();
    /** 0: IPv6 sockets (/proc/net/tcp6), 1: IPv4 sockets (/proc/net/tcp) */
    public int type;
}
