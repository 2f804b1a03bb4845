package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule of the game cheat check: a package name, the MD5 of its APK and the process names that
 * must run. The fields are public and start null or empty.
 */
public final class DexDigestInfo{
	public String packageName = null;
	public String md5 = null;
	public List processNames = new ArrayList();

	DexDigestInfo() {}
}
