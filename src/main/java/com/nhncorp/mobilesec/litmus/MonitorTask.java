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
	private static volatile boolean stopRequested;
	private static StringBuckets packageSource;

	public MonitorTask() {
		LitmusUtil.decodeStrings();
	}

	public static void setBuckets(StringBuckets packageSource) {
		MonitorTask.packageSource = packageSource;
	}

	/**
	 * id가 주어진 값과 같은 항목의 이름을 반환한다.
	 * 
	 * @return 일치하는 항목의 이름, 없으면 "-1"
	 */
	private static String findPackageName(int port, List pattern) {
		for (Iterator iterator = pattern.iterator(); iterator.hasNext();) {
			LitmusLoader.Entry entry = (LitmusLoader.Entry) iterator.next();
			if (entry.pid == port) {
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

		for (Iterator iterator = packageSource.getSecond().iterator(); iterator
				.hasNext();) {
			String filePath = (String) iterator.next();

			PackageManager pManager = context.getPackageManager();
			try {
				ai = pManager.getApplicationInfo(filePath,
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

			LitmusLoader lLoader = new LitmusLoader();
			lLoader.loadEntries();

			scan:
			for (Iterator iterator = lLoader.entries.iterator(); iterator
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

					if (entry.parentPid == lLoader.zygote.pid) {
						hasThreat = true;
						break;
					} else if (entry.parentPid > lLoader.zygote.pid) {

						String packageName = findPackageName(entry.parentPid,
								lLoader.entries);

						if (packageName != null && Integer.parseInt(packageName) >= 10000) {
							hasThreat = true;
							break;
						}
					}

					for (Iterator itExcuted = lLoader.adbdEntries.iterator(); itExcuted
							.hasNext();) {						
						LitmusLoader.Entry eSource = (LitmusLoader.Entry) itExcuted
								.next();

						if (entry.parentPid != eSource.pid) {							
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

			for (Iterator iterator = lLoader.shellEntries.iterator(); iterator
					.hasNext();) {
				
			
					LitmusLoader.Entry eSecond = (LitmusLoader.Entry) iterator
							.next();

					if (eSecond.uid.equals("0")
							&& eSecond.parentPid != 1
							&& !lLoader.adbdPids.toString().contains(
									"|" + Integer.toString(eSecond.parentPid) + "|")
							&& !findPackageName(eSecond.parentPid, lLoader.entries)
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
		MonitorTask.stopRequested = false;
		
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					while (!MonitorTask.stopRequested) {
						if (detectThreat(context)) {
							Bundle date = new Bundle();
							Message msg = new Message();
						
							date.putBoolean(Litmus.LITMUS_KEY, true);
							msg.what = 11001;
							msg.setData(date);
							
							handler.sendMessage(msg);
						}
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
