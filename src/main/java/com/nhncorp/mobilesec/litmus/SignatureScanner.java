/*
 * Keeps a signature list on disk and compares installed packages against it. A package is reported
 * when its APK MD5 matches a rule and every process the rule names is running. writeConfigFile
 * validates a Base64 signature text taken from the config string and writes it after a 10-byte RC
 * header. loadConfig reads that file back into DexDigestInfo entries, and checkFileContent
 * compares the stored RC with a key. buildResult runs scan, which fills static result lists
 * through checkPackage and collectPackage and returns a Bundle of labels, package names and MD5s.
 * startMonitoring repeats buildResult on a worker thread until stop sets the shared flag.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 시그니처 기반 악성코드 검사
 */
 
public final class SignatureScanner extends BaseChecker {

    private static List runningProcessNames; // 실행 중인 프로세스 이름 목록
    private static List processes; // LitmusLoader에서 읽어온 프로세스 리스트
    private static List matchedPids; // 일치한 프로세스의 pid를 저장하고 있는 리스트
    private static ArrayList appLabels; // 검색된 악성코드의 어플리케이션 명을 저장하고 있는 리스트
    private static ArrayList packageNames; // 검색된 악성코드의 패키지 명을 저장하고 있는 리스트
    private static ArrayList md5s; // 검색된 악성코드 체크썸 값을 저장하고 있는 리스트
    private static List entries; // 시그니처 파일을 읽어온 결과값을 받는 리스트
    
    /**
     * Cleared by the worker thread itself when it starts, not by startMonitoring.
     */
    static volatile boolean stopRequested; // 스캔 중단 요청 플래그
    
    private static Thread worker; // 작업 쓰레드
    
    /**
     * Replaces the rule list that loadConfig would otherwise build; scan and collectPackage both
     * read this same static list.
     */
    public static void setEntries(List entries) {
    	SignatureScanner.entries = entries;
    }

    public SignatureScanner() {    	
    	// Starts disabled. Strings are prepared here because every file path and Bundle key in
    	// this class comes from LitmusUtil.getString.
    	enabled = false;
    	LitmusUtil.decodeStrings();
    }

    /**
     * BaseChecker.java의 함수를 오버라이드
     */    
    @Override
    protected final boolean writeConfigFile() {

    	/* 설정 문자열에서 시그니처 문자열 추출 */
    	String signatureStr = readConfig(config);
    	if (null == signatureStr) {
    		return false;
    	}
    	/* 설정 문자열에서 RC 추출 */
    	String rc = config.split(LitmusUtil.getString(0))[1];
    	if (null == rc) {
    		return false;
    	}
    	
    	/*
    	 * 시그니처 또는 RC 값이 "none" 이면
    	 * 시그니처 파일을 생성하지 않음
    	 */
        if (signatureStr.equals("none") || rc.equals("none")) {
        	return false;
        }

        /* 서버에서 받아온 시그니처 문자열을 Base64 디코딩해서 바이너리 데이터로 변환 */
        if (!Base64Codec.isValidBase64(signatureStr.trim().getBytes())) {
            return false;
        }
        
        /* Base64 디코딩한 시그니처 문자열을 다시 decode 함수를 통해 파싱 한다 */
        String jsonString = new String(Base64Codec.decode(signatureStr.trim().getBytes()));
        // The text verified here is the same text written below through transformStream;
        // loadConfig reads it back with readDecoded and verifies it again.
        String unescapedJson = LitmusUtil.decodeText(jsonString);            

        /* 디코딩된 시그니처 문자열의 checksum 검사 */
        if (!isValidChecksum(unescapedJson)) {
            return false;
        }

        /* 시그니처 파일을 저장 */
        File sigFile = new File(LitmusUtil.getString(1) + appContext.getPackageName()
                + LitmusUtil.getString(2));
        
        // The file holds the RC bytes, zero padding up to 10 bytes, then the transformed JSON. For
        // RC "123", 3 bytes are followed by 7 zero bytes. The RC must fit in 10 bytes, since
        // loadConfig and checkFileContent read exactly that header.
        try (FileOutputStream fos = new FileOutputStream(sigFile)) {

            ByteArrayInputStream bais = new ByteArrayInputStream(unescapedJson
                    .getBytes());
            
            byte[] bufRC = rc.getBytes();
            
            fos.write(bufRC, 0, bufRC.length);
            
            /* rc 영역을 10바이트로 맞추기 위해 0으로 채운다 */
            byte[] bufTmp = new byte[10 - bufRC.length];

            fos.write(bufTmp, 0, bufTmp.length);

            LitmusUtil.transformStream(bais, fos);

            bais.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * CRC32 checksum 검사다
     * 
     * <code>String jsons = [["checksum value"], [["Array Object"]]]</code>
     * 
     * @param s : 검사할 패턴 JSON 문자열
     * @return 패턴 파일의 checksum 값이 문제가 없을 경우 true, 문제가 있을 경우 false
     */
    private static boolean isValidChecksum(String s) {
    	JSONArray ja = null;
    	JSONArray jk = null;
    	
    	byte[] buf = null;    	
    	
        String strKey = null;
        String strValue = null;

        Checksum checksum = new CRC32();
                    	
    	try {
    		// Element 0 is an array whose first string is the expected CRC32 in decimal. Element 1
    		// is the rule array: it is re-serialised by toString, and every backslash is removed
    		// before hashing, so escape sequences written by toString are hashed without them.
    		ja = new JSONArray(s);

    		jk = ja.getJSONArray(0);
            JSONArray jaValue = ja.getJSONArray(1);

            strKey = jk.getString(0);
            strValue = jaValue.toString();

            strValue = strValue.replaceAll("\\\\", "");
    	} catch (JSONException e) {
    		return false;
    	}        

        buf = strValue.getBytes();
        checksum.update(buf, 0, buf.length);

        // CRC32 values are unsigned 32-bit numbers from 0 to 4294967295, so the key must be
        // written in that unsigned decimal form to compare equal.
        if (checksum.getValue() == Long.parseLong(strKey)) {
        	return true;
        }
        return false;
    }
    
    /**
     * 로컬 파일 형태의 시그니처를 읽어온 결과값을 저장한다.
     * 
     * @param context : 안드로이드 어플리케이션 context
     * @return 오류 발생시 1, 시그니처 파일이 존재하지 않을 경우 0, 정상 종료시 2 반환
     */
    @SuppressWarnings("unchecked")
	@Override    
    public final int loadConfig(Context context) {
    	// The list is replaced before reading, so every error return leaves it empty rather than
    	// holding an older list.
    	entries = new ArrayList();

        StringBuilder sb = new StringBuilder();
        JSONArray jaValue = null;

        File sigFile = new File(LitmusUtil.getString(1) + appContext.getPackageName()
                + LitmusUtil.getString(2));

        try (FileInputStream fis = new FileInputStream(sigFile)) {
            byte[] bufRC = new byte[10];

            // The 10-byte RC header is read and discarded; only a file with no bytes at all
            // returns 1 at this point.
            if (fis.read(bufRC, 0, bufRC.length) == -1) {
            	return 1;
            }

            sb.append(LitmusUtil.readDecoded(fis));

        } catch (FileNotFoundException e) {
        	return 0;
        } catch (IOException e) {
        	return 1;
        }
        
        /* checksum 값을 비교할때 사용되므로 패턴 파일의 스트링을 저장하고 있어야 함*/
        String s = sb.toString();
              
        /* checksum 검사 */
        if(!isValidChecksum(s)) {
        	return 1;
        }
        
        try {
            JSONArray ja = new JSONArray(s);
            jaValue = ja.getJSONArray(1);

            /* 패턴 파일의 내용을 DexDigestInfo 리스트에 저장 */
            int i;
            DexDigestInfo di =null;
            int size = jaValue.length();
            
            // Each rule has the form [packageName, md5, [processName, ...]]. For example, ["a.b",
            // "<md5>", ["a.b", "a.b:svc"]] yields one DexDigestInfo with two process names.
            for (i = 0; i < size; i++) {
                JSONArray jkValue = jaValue.getJSONArray(i);

                di = new DexDigestInfo();
                di.packageName = jkValue.getString(0);
                di.md5 = jkValue.getString(1);

                // This local JSONArray hides the static field, which is why the add below names
                // SignatureScanner.entries explicitly.
                JSONArray entries = (JSONArray) jkValue.get(2);
                int entriesSize = entries.length();
                
                for (int z = 0; z < entriesSize; z ++) {
                    di.processNames.add(entries.getString(z));
                }
                
                SignatureScanner.entries.add(di);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            
            /* 파싱 오류가 발생해도 2를 반환한다 */
        }
        // A parse failure partway through keeps the rules that were already added.
        return 2;
    }
    
    /**
     * 악성코드 검색을 시도한다. 
     * 
     * @param packageName : 검사할 패키지명
     * @param digest : 설치 파일의 MD5 값과 비교할 digest 값
     * @return 패턴 일치시 true, 미일치시 false
     */
    private boolean checkPackage(String packageName, String digest) {

        boolean ret = false;
        ApplicationInfo ai;

        try {
            // GET_UNINSTALLED_PACKAGES also resolves uninstalled packages whose data was kept. The
            // APK MD5 at sourceDir must equal the digest exactly, including case, because
            // compareTo returns 0 only for identical strings.
            ai = appContext.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        if (ai == null) {
            return false;
        }
        
        String md5 = LitmusUtil.fileMd5(ai.sourceDir);

        if (md5 != null) {
            if (md5.compareTo(digest) == 0) {
                // The MD5 is added only after collectPackage has added the package name and, when
                // the lookup succeeds, the label.
                if (collectPackage(packageName)) {
                	synchronized (md5s){
                		md5s.add(md5);
                		ret = true;
                	}
                }
            }
        }
        return ret;
    }

    /**
     * 설치된 패키지의 체크썸 값으로 특정 악성코드를 탐지하는 함수다
     * 
     * @return 모니터링 결과 번들
     */
    private Bundle scan() {
    	// Every call replaces the static lists, so results from an earlier scan are dropped;
    	// collectPackage searches this same process snapshot.
    	runningProcessNames  = new ArrayList();
    	processes  = new LitmusLoader().loadEntries();
    	matchedPids = new ArrayList();
    	appLabels = new ArrayList();
    	packageNames = new ArrayList();
    	md5s = new ArrayList();
    	
    	/* 프로세스 이름을 List runningProcessNames에 저장  */
    	for (Iterator iterator = processes.iterator(); iterator.hasNext();) {
            LitmusLoader.Entry process = (LitmusLoader.Entry) iterator.next();
            // collectPackage's running-process test uses these trimmed names.
            runningProcessNames.add(process.processName.trim());
        }
        
    	boolean pattern_check = false;
    	
        // Every rule is checked even after a match. A package named in two rules whose digests
        // both match is therefore added twice.
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            DexDigestInfo dexDigestInfo = (DexDigestInfo) iterator.next();
            if(checkPackage(dexDigestInfo.packageName, dexDigestInfo.md5)){
            	pattern_check = true;
            }
        }
        
        // A null return means nothing matched; buildResult and the worker loop treat it as no
        // finding.
        if(pattern_check){
        	Bundle notification = new Bundle();
        	synchronized(notification){
	        	notification.putStringArrayList(LitmusUtil.getString(3), appLabels);
	        	notification.putStringArrayList(LitmusUtil.getString(4),packageNames);
	        	notification.putStringArrayList(LitmusUtil.getString(5),md5s);

        	}
        	return notification;
        }
        return null;
    }
      
    /**
     * 악성코드 데이터를 수집하는 부분
     * 
     * @param packageName : 검사할 패키지명
     * @return 악성코드 발견시 true, 미발견시 false 반환
     */
    private static boolean collectPackage(String packageName) {
    	boolean found = false;
        // A rule counts only when every process it names is running. One missing name sets found
        // to false, and later names never set it back, while a rule with no process names counts
        // at once. For names [p1, p2] with only p2 running, found ends false, but p2's pid is
        // still added to matchedPids.
        synchronized(matchedPids){   
		int pid = 0;
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
		    DexDigestInfo rule = (DexDigestInfo) iterator.next();
		    if (rule.packageName.equals(packageName)) {
				found = true;
				for (Iterator itName = rule.processNames.iterator(); itName.hasNext();) {
				    String processName = (String) itName.next();
				    if (runningProcessNames.contains(processName)) {
						for (Iterator entry = processes.iterator(); entry.hasNext();) {
						    LitmusLoader.Entry process = (LitmusLoader.Entry) entry.next();
						    if (process.processName.equals(processName)) {
						    	pid = process.pid;
						    } 
						}
						matchedPids.add(Integer.valueOf(pid));
				    } else {
				    	found = false;
				    }
				} 
				// The first fully matching rule stops the search; otherwise a later rule with the
				// same package name gets its own try.
				if(found){
				   break;
				}
		    }
		}
        }
	
		if (found) {
		    int index=0;
		    synchronized(appLabels){
			    ApplicationInfo appInfo;
				try {						    
				    appInfo = appContext.getPackageManager().getApplicationInfo(packageName, 0);
				    String applicationName = appContext.getPackageManager().getApplicationLabel(appInfo).toString();		        
					
				    byte[] nameByte = applicationName.getBytes();
				    
			        // Labels longer than 60 bytes in the default charset are cut near 60 bytes,
			        // with each multi-byte sequence copied whole. A label of 30 three-byte
			        // characters (90 bytes) keeps 20 characters, which is 60 bytes.
			        if(applicationName.getBytes().length > 60){
				        StringBuilder builder = new StringBuilder();
				        for(index=0 ; index < 60;) {
				            if((nameByte[index]&0x80)==128) {
				                // a UTF-8 lead byte 110xxxxx starts 2 bytes, 1110xxxx 3 and 11110xxx 4
				                int length = ((nameByte[index]&0xE0)==0xC0) ? 2 : ((nameByte[index]&0xF0)==0xE0) ? 3 : 4;
				                builder.append(new String(nameByte, index, length));
				                index += length - 1;
				            } else{
				                builder.append((char)nameByte[index]);
				            }
				            index++;
				        }
					
				        applicationName = builder.toString();
				        
			        }
				    appLabels.add(applicationName);
				} catch (PackageManager.NameNotFoundException e) {
				    e.printStackTrace();
				}
		    }
		    synchronized(packageNames){
			    byte[] temppackage = packageName.getBytes();
			    index=0;
			    // Names longer than 100 bytes are cut to about 100 bytes. Any byte with the high
			    // bit set is copied together with the following byte as a pair decoded in the
			    // default charset.
			    if(packageName.getBytes().length > 100){
				    byte[] nbyte = new byte[2];
				    StringBuilder builder = new StringBuilder();
				    for(index=0 ; index < 100;) {
				        if((temppackage[index]&0x80)==128) {
				            nbyte   = new byte[2];
				            nbyte[0] = temppackage[index];
				            nbyte[1] = temppackage[++index];
				            builder.append(new String(nbyte));
				        } else{
				            builder.append((char)temppackage[index]);
				        }
				        index++;
				    }
				    
				    packageName = builder.toString();
			    }
			    packageNames.add(packageName);
		    }
		}
		return found;
    }

	/**
	 * Sets the inherited appContext before scanning, because checkPackage and collectPackage read
	 * it; a finding is reported under code 2 along with the three lists.
	 */
	public final Bundle buildResult(Context context) {
		appContext = context;

		Bundle notification = scan();
				
		if (null != notification) {
			LitmusReporter.reportWithLists(context, 2, appLabels,
					packageNames, md5s);

			return notification;
		}

		return null;
	}
    
    public final boolean startMonitoring(final Context context, final int interval, final Handler handler) {
        
    	
        // Each call starts a new thread and overwrites worker. interval is in seconds, and an
        // interrupted sleep is ignored, so only stopRequested ends the loop.
        worker = new Thread(new Runnable() {
			@Override
			public void run() {
				stopRequested = false;
			 
			  while(!stopRequested) {
				  Bundle notification = null;
				  
				  if (null != (notification = buildResult(context))) {
					  Bundle data = new Bundle();
					  data.putBundle(Litmus.LITMUS_KEY, notification);
					  Message msg = new Message();

					  msg.what = Litmus.CHECK_GAMECHEAT;
					  msg.setData(data);

					  handler.sendMessage(msg);
				  }

				  try {
					  Thread.sleep(interval * 1000);
				  } catch (InterruptedException e) {
				  }
			  }
			}
        });
        
        worker.start();
    	return true;
    }
    
    public static boolean stop() {
        stopRequested = true;
        // The two lists are cleared only when no worker is alive; a running worker exits at its
        // next loop check and leaves them set.
        if (worker == null || worker.isAlive() == false) {
        	matchedPids = null;
        	processes = null;
        }
        return true;
    }
    
    @Override
	protected final boolean checkFileContent(String key) {
    	// A null key always passes. Otherwise the first 10 bytes of the signature file, trimmed,
    	// must equal the key. String.trim removes the zero padding from writeConfigFile, so RC
    	// "123" read back with seven zero bytes becomes "123"; a missing or empty file gives
    	// false.
    	if (key == null) {
    		return true;
    	}
    	
    	byte[] bufRC = null;
    	String rc = null;
    	FileInputStream fis = null;
    	File sigFile = new File(LitmusUtil.getString(1) + appContext.getPackageName()
                + LitmusUtil.getString(2));
    	
    	try {
    		fis = new FileInputStream(sigFile);
    	} catch (FileNotFoundException e) {
    		return false;
    	}
    	
    	try {
    		bufRC = new byte[10];
    		
    		if (fis.read(bufRC, 0, bufRC.length) == -1) {
    			return false;
    		}
    		
    		rc = new String(bufRC, 0, bufRC.length);
    		rc = rc.trim();
    	} catch (Exception e) {
    		return false;
    	} finally {
    		try {
    			fis.close();
    		} catch (IOException ignored) {}
    	}
    	
    	if (!rc.equals(key)) {
    		return false;
    	}
		return true;
    }
}
