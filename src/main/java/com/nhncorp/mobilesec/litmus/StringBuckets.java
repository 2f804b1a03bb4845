package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * Two lists of strings read from the config's patterns. The second list holds the package names
 * that the root check looks for.
 */
public final class StringBuckets {
    private final List first = new ArrayList();
    private final List second = new ArrayList();

    public void addFirst(String value) {
        first.add(value);
    }

    public void addSecond(String value) {
        second.add(value);
    }

    public List getSecond() {
        return second;
    }
}
