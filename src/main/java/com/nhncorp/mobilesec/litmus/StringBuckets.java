package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * The two lists of the config's patterns: its files, and the package names that the root check
 * looks for.
 */
public final class StringBuckets {
    private final List files = new ArrayList();
    private final List packages = new ArrayList();

    public void addFile(String value) {
        files.add(value);
    }

    public void addPackage(String value) {
        packages.add(value);
    }

    public List getPackages() {
        return packages;
    }
}
