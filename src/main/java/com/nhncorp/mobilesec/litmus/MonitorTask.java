/*
 * Decides whether the device shows signs of a privileged or unexpected process, either once or
 * repeatedly on a background thread. detectThreat first asks the package manager about each name
 * in the shared StringBuckets list, and any installed one counts as a threat. Otherwise it loads a
 * process snapshot through LitmusLoader and tests root processes and shell entries by name, parent
 * pid and parent uid. setBuckets must be called first, because detectThreat returns false while
 * packageSource is null. A positive result goes to LitmusReporter and, when monitoring, to the
 * caller's Handler.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.List;

/**
 * 플랫폼 정보를 이용해서 악성코드를 탐지한다.
 */
public final class MonitorTask {

	private static Thread thread;
	/**
	 * Volatile so that a stop() from another thread is seen by the loop, which checks it only
	 * before each detection.
	 */
	private static volatile boolean stopRequested;
	private static StringBuckets packageSource;

	public MonitorTask() {
		LitmusUtil.decodeStrings();
	}

	public static void setBuckets(StringBuckets packageSource) {
		MonitorTask.packageSource = packageSource;
	}

	/**
	 * pid가 주어진 값과 같은 프로세스의 uid를 반환한다.
	 * 
	 * @return 일치하는 프로세스의 uid, 없으면 "-1"
	 */
	private static String findUid(int pid, List entries) {
		// A pid found in no entry yields "-1", which differs from "0" and parses to a value below
		// 10000.
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			LitmusLoader.Entry entry = (LitmusLoader.Entry) iterator.next();
			if (entry.pid == pid) {
				return entry.uid;
			}
		}
		return "-1";
	}

	/**
	 * 목록의 패키지 중 설치된 것이 있는지 확인 한다.
	 *
	 * @param context
	 *            : context를 받아온다
	 * @return 패키지가 존재하면 true를 반환
	 */
	private static boolean hasInstalledPackage(Context context) {

		ApplicationInfo ai = null;

		// Returns on the first name that resolves; GET_UNINSTALLED_PACKAGES also resolves packages
		// that were uninstalled with their data kept.
		for (Iterator iterator = packageSource.getPackages().iterator(); iterator
				.hasNext();) {
			String packageName = (String) iterator.next();

			PackageManager pManager = context.getPackageManager();
			try {
				ai = pManager.getApplicationInfo(packageName,
						PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
				ai = null;
			}

			if (ai != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * LitmusLoader의 항목들을 검사해서 악성코드 여부를 판단한다.
	 * 
	 * @return 악성코드 발견시 true를 반환하고, 악성코드 발견 되지 않을시 false를 반환
	 *         
	 */
	public final boolean detectThreat(Context context) {
		if (packageSource == null) {
			return false;
		}
		
		boolean hasThreat = false;
		
		if (false == hasInstalledPackage(context)) {	

			LitmusLoader loader = new LitmusLoader();
			loader.loadEntries();

			// Labelled so that the adbd loop can end the whole scan, not only its own loop.
			scan:
			for (Iterator iterator = loader.entries.iterator(); iterator
					.hasNext();) {
				LitmusLoader.Entry entry = (LitmusLoader.Entry) iterator.next();
				if (entry.uid.equals("0")) {
					if (entry.processName.equals(LitmusUtil.getString(17))) {
						continue;
					}

					if (entry.processName.startsWith(LitmusUtil.getString(18)) ||
					 	entry.processName.startsWith(LitmusUtil.getString(19)) ||
					 	entry.processName.startsWith(LitmusUtil.getString(20)) ||
					 	entry.processName.startsWith(LitmusUtil.getString(21))) {
						
						hasThreat = true;
						break;
					}

					// A root process whose parent is the zygote is a threat. For a higher parent
					// pid the parent's uid is looked up: 10057 would count, while 1000 or an
					// unknown "-1" would not.
					if (entry.parentPid == loader.zygote.pid) {
						hasThreat = true;
						break;
					} else if (entry.parentPid > loader.zygote.pid) {

						String uid = findUid(entry.parentPid,
								loader.entries);

						if (uid != null && Integer.parseInt(uid) >= 10000) {
							hasThreat = true;
							break;
						}
					}

					// A root child of an adbd entry is a threat unless its name fits one of the
					// four suffix or exact-name exceptions.
					for (Iterator itAdbd = loader.adbdEntries.iterator(); itAdbd
							.hasNext();) {						
						LitmusLoader.Entry adbd = (LitmusLoader.Entry) itAdbd
								.next();

						if (entry.parentPid != adbd.pid) {							
							continue;
						}
						
						if (!entry.processName.endsWith(LitmusUtil.getString(22)) &&
							 !entry.processName.equals(LitmusUtil.getString(23)) &&
							 !entry.processName.endsWith(LitmusUtil.getString(24)) &&
							 !entry.processName.equals(LitmusUtil.getString(25))) {
								
							hasThreat = true;
							break scan;
						}
					}

				}
			}

			for (Iterator iterator = loader.shellEntries.iterator(); iterator
					.hasNext();) {
				
			
					LitmusLoader.Entry shell = (LitmusLoader.Entry) iterator
							.next();

					// The pid is searched as |pid| in the text of adbdPids, so it cannot match as
					// part of a longer number between pipes; a parent absent from entries gives
					// "-1", which is not "0".
					if (shell.uid.equals("0")
							&& shell.parentPid != 1
							&& !loader.adbdPids.toString().contains(
									"|" + Integer.toString(shell.parentPid) + "|")
							&& !findUid(shell.parentPid, loader.entries)
									.equals("0")) {
						
						hasThreat = true;
						break;											
					}
				}
			
		} else {
			hasThreat = true;
		}

		if (hasThreat) {
			LitmusReporter.report(context, 1);
		}

		return hasThreat;
	}

	/**
	 * 악성코드 모니터링 기능을 스레드를 이용해서 시작한다.
	 */
	public final boolean startMonitoring(final Context context, final int interval, final Handler handler) {
		// Reset first so that an earlier stop() does not end the new loop at once; each call
		// starts another thread and overwrites the static reference.
		MonitorTask.stopRequested = false;
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					while (!MonitorTask.stopRequested) {
						if (detectThreat(context)) {
							Bundle data = new Bundle();
							Message msg = new Message();
						
							data.putBoolean(Litmus.LITMUS_KEY, true);
							msg.what = Litmus.CHECK_ROOT;
							msg.setData(data);
							
							handler.sendMessage(msg);
						}
						// interval is in seconds; an interrupt during the sleep ends run()
						// silently.
						Thread.sleep(interval * 1000);
					}
					
				} catch (InterruptedException e) {}
			}
		});
		
		thread.start();
		return true;
	}

	public static boolean stop() {
		MonitorTask.stopRequested = true;
		return true;
	}
}
