package com.nhncorp.mobilesec.litmus;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for a digest, a path and a list of entries. The fields are public and start null or
 * empty.
 */
public final class DexDigestInfo{
	public String digest = null;
	public String path = null;
	public List entries = new ArrayList();

	DexDigestInfo() {}
}
