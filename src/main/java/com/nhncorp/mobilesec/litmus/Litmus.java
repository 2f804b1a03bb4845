/*
 * Gives an app its entry point to the detection checks. Construction decodes the string table and
 * creates a ConfigFileLoader; LitmusInit loads the stored configuration, and LitmusUpdate fetches
 * a remote one and passes it to the loader. Each check has two forms: a blocking method that
 * returns the detector's result, and a Handler form that runs the same call on a new thread. The
 * Handler form sends a Message whose what is the matching CHECK_ constant and whose Bundle holds
 * the result under LITMUS_KEY. The checks read the context field, which only LitmusInit or
 * LitmusUpdate sets, so one of those must run first.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Litmus 
{
	/**
	 * Shared by every instance. LitmusUpdate sets it before any network work, so it changes even
	 * when the update fails; it stays 0 until then.
	 */
	private static int cdn;

 	// Log option
 	public static class Log_Opt
 	{
 		public static final int OPT_NONE = 0;
 		public static final int OPT_APPNAME = 0x1 << 2;
 		public static final int OPT_PACKAGENAME = 0x1 << 4;
 		public static final int OPT_OSVER = 0x1 << 5;
 		public static final int OPT_COUNTRYCODE = 0x1 << 6;
 		public static final int OPT_DEVICEMODEL = 0x1 << 7;
		/**
		 * The flags are OR-ed bits; OPT_ALL is 0x04|0x10|0x20|0x40|0x80 = 0xF4.
		 */
		public static final int OPT_ALL = OPT_APPNAME | OPT_PACKAGENAME | OPT_OSVER| OPT_COUNTRYCODE | OPT_DEVICEMODEL;	 			
 	}
	  	
 	// Log func opt
 	public static class Log_Func_Opt
 	{
 		public static final int OPT_NONE = 0;
 		public static final int OPT_CHECK_ROOT = 0x1 << 0;
 		public static final int OPT_CHECK_CHEAT = 0x1 << 1;
 		public static final int OPT_CHECK_AVD = 0x1 << 2;
 		public static final int OPT_CHECK_ADB = 0x1 << 3;
 		public static final int OPT_CHECK_BLUESTACKS = 0x1 << 4;
 		public static final int OPT_CHECK_MOBIZEN = 0x1 << 5;
 		public static final int OPT_CHECK_INTEG = 0x1 << 6;
		/**
		 * These cover bits 0 to 6, so OPT_ALL is 0x7F.
		 */
		public static final int OPT_ALL = OPT_CHECK_ROOT | OPT_CHECK_CHEAT | OPT_CHECK_AVD | OPT_CHECK_ADB | OPT_CHECK_BLUESTACKS| OPT_CHECK_MOBIZEN | OPT_CHECK_INTEG;	 			
 	}

 	
 	// CDN options and handler result values
	public static final int CDN_HSP = 9999;
	public static final int CDN_LINE = 9998;		
 	public static final int MOBIZEN_USB = 1;
 	public static final int MOBIZEN_OTHER = 2;
	/**
	 * The CHECK_ values become Message.what in the Handler forms, so one Handler can tell the
	 * results apart.
	 */
	public static final int CHECK_GAMECHEAT = 11000;
	public static final int CHECK_ROOT = 11001;
	public static final int CHECK_AVD = 11002;
	public static final int CHECK_ADB = 11003;
	public static final int CHECK_BLUESTACKS = 11004;
	public static final int CHECK_MOBIZEN = 11005;	
	public static final int CHECK_INTEGRITY = 11006;
	/**
	 * Static and reassigned by each constructor; it stays null until the first Litmus is built.
	 */
	public static String LITMUS_KEY; 	
	/**
	 * The pattern is greedy and has no DOTALL flag, so it spans from the first '{' to the last '}'
	 * on one line. From cb({"a":{"b":1}}) it extracts {"a":{"b":1}}.
	 */
	public static final String reg_lit = "\\{.*\\}"; // JSON object in the config response
	private Context context;
	private ConfigFileLoader configLoader;

	public Litmus() 
	{
		// decodeStrings has to run before any getString lookup, including the key read on the next
		// line.
		LitmusUtil.decodeStrings();
		LITMUS_KEY = LitmusUtil.getString(44);
		configLoader = new ConfigFileLoader();
	}
	
	public static int getVersion() 
	{
		return 21;
	}
	
	// Set log option
	public static void setLogOpt(long opt)
	{
		LitmusReporter.setEnabledFlags(opt);
	}
	
	// Set log function option
	public static void setFuncLogOpt(long opt)
	{
		LitmusReporter.setExtraFlags(opt);
	}
	
	// Set game sno
	public static void setGameSno(long sno)
	{
		LitmusReporter.setGameSno(sno);
	}
	
	// Set game UDID
	public static void setGameUDID(String udid)
	{
		LitmusReporter.setGameUdid(udid);
	}
		
	// Set game version
	public static void setGameVersion(String version)
	{
		LitmusReporter.setGameVersion(version);
	}
	
	// Get CDN option
	public static int getCDN()
	{
		return cdn;
	}
	
	public int LitmusInit(Context context)
	{ 		
		this.context = context;
		// Stores the context that the checks use and returns the loader's result unchanged.
		return configLoader.loadConfig(context);
	}
	
	public int LitmusUpdate(Context context,int CDN_Opt)
	{
		cdn = CDN_Opt;
		this.context = context;
		
		final	Pattern	regPattern	=	Pattern.compile(reg_lit);
		Matcher matcher;
		String server = null;
		String isCDN = null;
		
		// A null download leaves server and isCDN null, and those nulls are still passed to
		// update.
		String jsons = fetchConfig();
		if ( jsons != null ) {
			matcher = regPattern.matcher(jsons);
			if ( matcher.find() ) {
				jsons = matcher.group();
				try {
					JSONObject jsonObject = new JSONObject(jsons);			
					// getString throws JSONException for a missing key, and the empty catch
					// swallows it. A missing first key leaves both values null; a missing second
					// key leaves only isCDN null.
					server = jsonObject.getString(LitmusUtil.getString(68));
					isCDN = jsonObject.getString(LitmusUtil.getString(69));
				} catch (JSONException e) {}
			}
		}
		
		// Runs on every update and replaces any mask set earlier through setLogOpt.
		setLogOpt(Log_Opt.OPT_ALL);
		
		// When ThreatDetector reports its marker file, update is skipped and -1 is returned.
		if ( ThreatDetector.containsMarkerFile() )
			return -1;
		
		return configLoader.update(context,isCDN, server);
	}
	
	private static String fetchConfig()
	{
		// Only a non-null download goes through decodeText; null is returned to the caller as is.
		String result = BaseChecker.download(LitmusUtil.getString(67));
		if (result != null)
			result = LitmusUtil.decodeText(result);
		return result;
	}	
		
	// check integrity
	public void CheckIntegrity(final Handler handler)
	{
		// Each call starts a new thread. sendMessage delivers the result on the Handler's own
		// thread, so the caller never waits for the report.
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {						        		        		    	
		    	boolean ret = false;
		    	
		    	Bundle bundle = new Bundle();
		    	ReportUploader sender = new ReportUploader(); 
		    	ret = sender.report(context);		    		    
		    	bundle.putBoolean(LITMUS_KEY, ret);    	
		    	Message msg = new Message();
		    	msg.setData(bundle);	    	
		    	msg.what = CHECK_INTEGRITY;	
		    	handler.sendMessage(msg);					
			}
		});		
		thread.start();			
	}	
	
	/**
	 * Runs the report on the calling thread and returns its result directly.
	 */
	public boolean CheckIntegrity()
	{
		ReportUploader sender = new ReportUploader();
		return sender.report(context);
	}
	
	// check game cheat
	public void CheckGameCheat(final Handler handler)
	{
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {				
		    	Bundle bundle = new Bundle();
		    	Bundle info;
		    	// The rules are read from the loader when the thread runs, not when CheckGameCheat
		    	// is called.
		    	info = ThreatDetector.collectReport(context, configLoader.getRules());				
		    	bundle.putBundle(LITMUS_KEY, info);
		    	Message msg = new Message();
		    	msg.setData(bundle);
		    	msg.what = CHECK_GAMECHEAT;
		    	handler.sendMessage(msg);     		
			}
		});		
		thread.start();			
	}
	
	public Bundle CheckGameCheat()
	{
		return ThreatDetector.collectReport(context, configLoader.getRules());
	}
	
	/**
	 * period and handler go unchanged to ThreatDetector, which does the scheduling; the returned
	 * boolean is its answer.
	 */
	public boolean CheckGameCheatStart(final Handler handler, int period)
	{
		return ThreatDetector.startListMonitoring(context, period, handler, configLoader.getRules());		
	}
	
	public boolean CheckGameCheatStop()
	{
		return ThreatDetector.stopListMonitoring();
	}

	// check root
	public void CheckRoot(final Handler handler)
	{
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
		    	boolean ret = false;
		    	
		    	Bundle bundle = new Bundle();
		    	ret = ThreatDetector.checkRoot(context, configLoader.getPatterns());
		    	bundle.putBoolean(LITMUS_KEY, ret);
		    			
		    	Message msg = new Message();
		    	msg.setData(bundle);
		    	msg.what = CHECK_ROOT;
		    	handler.sendMessage(msg);
			}
		});
		
		thread.start();			
	}
	
	public boolean CheckRoot()
	{
		return ThreatDetector.checkRoot(context, configLoader.getPatterns());
	}
	
	public boolean CheckRootStart(final Handler handler, int period)
	{
		return ThreatDetector.startMonitoring(context, period, handler, configLoader.getPatterns());		
	}
	
	public boolean CheckRootStop()
	{
		return ThreatDetector.stopMonitoring();
	}	
	
	// check adb
	public void CheckAdb(final Handler handler)
	{		
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
		    	boolean ret = false;
		    	
		    	Bundle bundle = new Bundle();
		    	ret = ThreatDetector.checkAdbShell(context);
		    	bundle.putBoolean(LITMUS_KEY, ret);
		    			
		    	Message msg = new Message();
		    	msg.setData(bundle);
		    	msg.what = CHECK_ADB;
		    	handler.sendMessage(msg);    		
			}
		});		
		thread.start();		
	}
	
	public boolean CheckAdb()
	{
		return ThreatDetector.checkAdbShell(context);
	}
	
	// check avd
	public void CheckAvd(final Handler handler)
	{
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
		    	boolean ret = false;
		    	
		    	Bundle bundle = new Bundle();
		    	ret = ThreatDetector.checkSimIdentity(context);
		    	bundle.putBoolean(LITMUS_KEY, ret);
		    			
		    	Message msg = new Message();
		    	msg.setData(bundle);
		    	msg.what = CHECK_AVD;
		    	handler.sendMessage(msg);
			}
		});		
		thread.start();				
	}
	
	public boolean CheckAvd()
	{
		return ThreatDetector.checkSimIdentity(context);
	}

	
	// check bluestacks
	public void CheckBlueStacks(final Handler handler)
	{
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
		    	boolean ret = false;
		    	
		    	Bundle bundle = new Bundle();
		    	ret = ThreatDetector.checkBlueStacks(context, configLoader.getConditions());
		    	bundle.putBoolean(LITMUS_KEY, ret);
		    			
		    	Message msg = new Message();
		    	msg.setData(bundle);
		    	msg.what = CHECK_BLUESTACKS;
		    	handler.sendMessage(msg);    		
			}
		});		
		thread.start();				
	}
	
	public boolean CheckBlueStacks()
	{
		return ThreatDetector.checkBlueStacks(context, configLoader.getConditions());
	}
	
	// check mobizen
	public void CheckMobizen(final Handler handler)
	{
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
			    int ret = -1;						    	
				Bundle bundle = new Bundle();
			    // This result is an int, so it goes into the Bundle with putInt rather than
			    // putBoolean; the -1 start value is always overwritten.
			    ret = ThreatDetector.scanProcessGroups(context, configLoader.getEntries());
			    bundle.putInt(LITMUS_KEY, ret);
			    			
				Message msg = new Message();
				msg.setData(bundle);		
				msg.what = CHECK_MOBIZEN;
				handler.sendMessage(msg);    		
				return;	
			}
		});	
		thread.start();
	}	

	public int CheckMobizen()
	{
		return ThreatDetector.scanProcessGroups(context, configLoader.getEntries());
	}

}
