package com.nhncorp.mobilesec.litmus;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the SHA1 digest of classes.dex in an APK as Base64 text.
 */
public class DexDigestReader {
    private static final int READ_SIZE = 1024;
    private static final int CARRY_SIZE = 100;
	
	
	// a condition of the BlueStacks check: APK MD5 -> package name, and the process names that
	// must run
	public Map packages = null;
	public List processNames = null;
	
	DexDigestReader(){
		packages = new HashMap();
		processNames = new ArrayList();
	}
	
	
	/**
	 * Returns null only when SHA1 is unavailable. The stream is not closed here.
	 */
	public static byte[] computeSha1(InputStream in) throws IOException {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
				byte[] buffer = new byte[1024];
				for(int c = in.read(buffer);c != -1;c = in.read(buffer)) {
					messageDigest.update(buffer, 0, c);
				}
				byte[] digestBytes = messageDigest.digest();
				return digestBytes;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return null;
	}

	
	// Reads the classes.dex digest from the manifest, or computes it when there is no manifest or
	// the manifest's classes.dex entry gives no SHA1 digest
	public static String findDexDigest(String apkFile) {

		String ret = null;
		ZipFile zipFile = null;
		ZipEntry dexEntry = null;
		boolean foundDexInMF = false;
		try {
			zipFile = new ZipFile(apkFile);
			
			Enumeration entries = zipFile.entries();  
			while(entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)entries.nextElement();
				if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
					
					InputStream in  = zipFile.getInputStream(entry);						
					// 1124 is a 100-byte carry-over plus a 1024-byte read. Each read fills from
					// offset 100, so a match can span a chunk boundary.
					byte[] buffer = new byte[1124];	
					String findStr = "classes.dex";
					int dexIndex = -1;
					while(readFully(in, buffer, CARRY_SIZE, READ_SIZE)!= -1) {					
						String str = new String(buffer);							
						dexIndex = str.indexOf(findStr);
						if (dexIndex != -1 )
							break;
												
						buffer = shiftTail(buffer);
						if ( buffer == null)
							return null;						
					}
					
					// dex not found in MF
					if( dexIndex == -1 ) {
						// A manifest without classes.dex still counts as found, so no digest is
						// computed and null is returned.
						foundDexInMF = true; 
						break;
					}
					
	
					// move the text from the match onward to the front, then refill the rest
					int i;
					for (i=0; i < buffer.length -dexIndex; i++) {
						buffer[i] = buffer[dexIndex+i];					
					}
					
					readFully(in, buffer, i, 1124-i);

					String last_str = new String(buffer);
					int last_index = last_str.indexOf(findStr);
					if (last_index != -1) {
						String readstr = last_str.substring(last_index);
						String arr[] = readstr.split("Name:");
						if ( arr != null )
							readstr = arr[0];
						
						arr = readstr.split("SHA1-Digest:");					
						if ( arr.length > 1 ) {
							// 28 characters is the Base64 length of a 20-byte SHA1 digest.
							readstr = arr[1].trim().substring(0,28);						
						} else {
							// the entry gives no SHA1 digest (only SHA-256, say): compute it from classes.dex
							readstr = decodeEntryDigest(zipFile, zipFile.getEntry("classes.dex"));
						}
						
						ret = readstr;
					}
					foundDexInMF = true;
					break;
				}else if (entry.getName().equalsIgnoreCase("classes.dex")) {
					dexEntry = entry;
				}
			}
			
			// not found in META-INF
			if(!foundDexInMF) {
				// Runs only when there is no manifest. If no classes.dex entry was seen, dexEntry
				// is null and the result is null.
				ret = decodeEntryDigest(zipFile, dexEntry);
			}
		} catch (Exception e) {
			ret = null;
		} finally {
			try {
				if(zipFile != null)
					zipFile.close();
			}catch (IOException ignored) {}
		}
		
		return ret;
	}
	
	
	/**
	 * Reads until len bytes are in or the stream ends, since an inflating stream may return fewer,
	 * and zeroes what stays unfilled. Returns -1 when the stream had already ended.
	 */
	private static int readFully(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		int total = 0;
		int c;
		while (total < len && (c = in.read(buffer, offset + total, len - total)) != -1)
			total += c;
		Arrays.fill(buffer, offset + total, offset + len, (byte) 0);
		return (total == 0 && len > 0) ? -1 : total;
	}
	
	
	/**
	 * Copies the last 100 bytes to the front in place and returns the same array. Returns null
	 * only for arrays of 100 bytes or fewer.
	 */
	private static byte[] shiftTail(byte[] buffer) {
	
		if (buffer.length <= CARRY_SIZE)
			return null;
	
		for (int i = 0; i < CARRY_SIZE; i++)
			buffer[i] = buffer[buffer.length - CARRY_SIZE + i];
	
		return buffer;
	}
	
	
	public static String decodeEntryDigest(ZipFile zipFile, ZipEntry entry) {		
		String ret = null;
		try {
			if(entry != null){
				InputStream in1 = zipFile.getInputStream(entry);
				byte[] dexdigest = computeSha1(in1);
				ret = new String(Base64Codec.encode(dexdigest));
			}
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}
}
