/*
 * Gathers details about the app, the device and optional game identifiers, encodes each value, and
 * posts them as form parameters to a report server. All state lives in static fields. The public
 * setters fill the game fields and the two flag masks. `isFlagEnabled` decides from those masks
 * whether a given report id may be sent at all. `buildParams` builds the shared parameter list,
 * and `report` or `reportWithLists` append their result id before `postParams` sends the request.
 * The signature parameter comes from `ConfigFileLoader.lastRead`, so it holds whatever header
 * `loadConfig` read last, or null if no config file has been read.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds report parameters and posts them to the report server.
 */
public final class LitmusReporter {
    /**
     * game version sent with the report
     */
    private static String gameVersion = null;
    /**
     * game serial number sent with the report, -1 when not set
     */
    private static long gameSno = -1;
    /**
     * game UDID sent with the report
     */
    private static String gameUdid = null;
    /**
     * flag that indicates game version, UDID or serial number is set
     */
    private static boolean configured = false;
    /**
     * flags selecting the optional report parameters
     * (app name, package name, android version, country code and device model by default)
     */
    private static long enabledFlags = Litmus.Log_Opt.OPT_ALL;
    /**
     * flags selecting which report ids are sent
     */
    private static long extraFlags = 0;
        
    /**
     * set game version
     * @param version game version
     */
    public static void setGameVersion(String version) {
        gameVersion = version;
        // Marks that a game identifier was supplied, which lets reports pass the gate in
        // isFlagEnabled even when enabledFlags is 0. isFlagEnabled clears this flag again if all
        // three game fields are still empty, so setGameVersion(null) alone does not count as
        // configured.
        configured = true;
    }
    
    /**
     * set game UDID
     * @param udid game UDID
     */
    public static void setGameUdid(String udid) {
        gameUdid = udid;
        configured = true;
    }
    
    /**
     * set game serial number
     * @param sno game serial number, negative values are stored as -1
     */
    public static void setGameSno(long sno) {
        // -1 is the "not set" marker that buildParams tests before adding the serial parameter;
        // for example setGameSno(-5) stores -1, and no serial number is sent.
        gameSno = (sno < 0) ? -1: sno;
        configured = true;
    }
    
    /**
     * set enabled report flags
     * @param value report flags
     */
    public static void setEnabledFlags(long value) {
        // Each bit enables one optional parameter in buildParams. A value of 0 drops all of them
        // and also blocks every report in isFlagEnabled unless a game identifier has been set.
        enabledFlags = value;
    }

    /**
     * set enabled report id flags
     * @param value report id flags
     */
    public static void setExtraFlags(long value) {
        // Because the default is 0, isFlagEnabled rejects every report id until the matching bits
        // are set here.
        extraFlags = value;
    }

    /**
     * Returns true only when the early gate passes and the bit for this report id is set in
     * extraFlags. Ids outside 1 to 8 always return false.
     */
    private static boolean isFlagEnabled(int flag) {
        // When none of the three game fields holds a value, configured is reset to false even if a
        // setter was called. For example, setGameSno(-3) followed by a report leaves configured
        // false.
        if(gameVersion == null && gameSno < 0 && gameUdid == null) {
            gameVersion = null;
            gameSno = -1;
            gameUdid = null;
            configured = false;
        }
        
        // With no optional parameters enabled and no game identifier set, nothing is reported,
        // whatever bits extraFlags holds.
        if(enabledFlags == 0 && !configured) {
            return false;
        }
        
        // each report id is enabled by its own bit of extraFlags; ids 6 and 7 share one
        if(flag == 1) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_ROOT) > 0) {
                return true;
            }
        } else if (flag == 2) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_CHEAT) > 0) {
                return true;
            }
        } else if (flag == 3) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_AVD) > 0) {
                return true;
            }
        } else if (flag == 4) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_ADB) > 0) {
                return true;
            }
        } else if (flag == 5) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_BLUESTACKS) > 0) {
                return true;
            }
        } else if (flag == 6 
                || flag == 7) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_MOBIZEN) > 0) {
                return true;
            }
        } else if (flag == 8) {
            if((extraFlags & Litmus.Log_Func_Opt.OPT_CHECK_INTEG) > 0) {
                return true;
            }
        }else{
            // Report ids outside 1 to 8 are rejected here.
            return false;
        }
        
        // Reached when the id is known but its bit in extraFlags is clear.
        return false;
    }
    
	/**
	 * build report parameters
	 * @param ctx application context
	 * @return list of NameValuePair as report parameters
	 */
	private static List buildParams(Context ctx) {
        // Parameter order is: version, app name, config signature, package, OS version, country
        // code, device model, device hash, then serial number, game version and UDID. The version,
        // signature and hash entries are always added; the others depend on enabledFlags or on
        // whether the game fields are set.
        List nameValuePairs = new ArrayList();
        String value = null;

        getAppName(ctx);

        // litmus version
		value = new String(Base64Codec.encode(ByteEncoder.encode(new String(String.valueOf(Litmus.getVersion())).getBytes())));

       	try {
       		value = URLEncoder.encode(value, "utf-8");
    	} catch (UnsupportedEncodingException ex) {
		}
		// Every value goes through the same pipeline: ByteEncoder, then Base64Codec, then URL
		// encoding. The server must undo these steps in reverse order.
		nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(46), value));

		// app name
        if((enabledFlags & Litmus.Log_Opt.OPT_APPNAME) > 0) {
            // Unlike the other fields, the app name is URL-encoded both before and after the
            // ByteEncoder/Base64 step, so spaces or non-ASCII characters in the label are
            // percent-escaped inside the encoded payload.
            value = getAppName(ctx);
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }            
            // A missing value is replaced by an encoded "*" placeholder, so the parameter is still
            // present and the server can tell "unknown" apart from "disabled".
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }            
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(47), value));
        }
        
        // signature read from the config file
        value = ConfigFileLoader.lastRead;
        // lastRead is set only by ConfigFileLoader.loadConfig. Before any config file has been
        // read it is null, and the parameter is then added with a null value.
        if(value != null)
		{
			value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
		}
        if(value != null) {
       	    try {
       		    value = URLEncoder.encode(value, "utf-8");
    	    } catch (UnsupportedEncodingException ex) {
		    }
        }
		// Added unconditionally, unlike the parameters gated by enabledFlags.
		nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(48), value));
            
		// package name
        if((enabledFlags & Litmus.Log_Opt.OPT_PACKAGENAME) > 0) {
            value = ctx.getPackageName();
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(49), value));
        }

        // android version
        if((enabledFlags & Litmus.Log_Opt.OPT_OSVER) > 0) {
            value = android.os.Build.VERSION.RELEASE;
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(50), value));
        }
        
        // SIM country code
        if((enabledFlags & Litmus.Log_Opt.OPT_COUNTRYCODE) > 0) {
            // Devices without a telephony service give a null manager, which is reported as the
            // "*" placeholder.
            TelephonyManager phoneMgr =
                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            value = (phoneMgr == null) ? null : phoneMgr.getSimCountryIso();
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(51), value));
        }

        // device model
        if((enabledFlags & Litmus.Log_Opt.OPT_DEVICEMODEL) > 0) {
            value = android.os.Build.MODEL;
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(52), value));
        }

        // device hash                
        value = getDeviceHash(ctx);
        // The placeholder has 64 asterisks, the longest a SHA-256 hex string from getDeviceHash
        // can be.
        if (value == null) {
        	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(
        	        "****************************************************************")
                    .getBytes())));
        } else {
        	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
        }
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException ex) {
        }                        
        
        nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(53), value));

        // game serial number
        if(gameSno != -1) {
            // Only reached when the serial number is not -1, so an unset serial never produces
            // this parameter.
            value = String.valueOf(gameSno);
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(83),
            	value));
        }

        // game version
        if(gameVersion != null) {
            value = gameVersion;
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(84),
            	value));
        }

        // game UDID
        if(gameUdid != null) {
            value = gameUdid;
            if (value == null) {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String("*").getBytes())));
            } else {
            	value = new String(Base64Codec.encode(ByteEncoder.encode(new String(value).getBytes())));
            }
            try {
                value = URLEncoder.encode(value, "utf-8");
            } catch (UnsupportedEncodingException ex) {
            }                        
            nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(85),
            	value));            
        }
        
        // The caller adds the result parameter and posts the list.
        return nameValuePairs;
	}
	
	/**
     * send report with application context
     * @param ctx application context
     * @param resultCode not used; the report id sent is always 2
     * @param results list of strings
     * @param concealers list of strings
     * @param foundFiles list of strings
     */
    @SuppressWarnings("unchecked")
	public static void reportWithLists(Context ctx,
            int resultCode,
            ArrayList results,
            ArrayList concealers,
            ArrayList foundFiles) {
        // This report is gated and labelled with id 2 regardless of resultCode, so the
        // OPT_CHECK_CHEAT bit in extraFlags decides whether it is sent.
        if(!isFlagEnabled(2)) {
            return;
        }
        List nameValuePairs = LitmusReporter.buildParams(ctx);
        
        String value = null;
        // The three list parameters are added together if any one list is non-null; a null list
        // among them is sent as an encoded empty string.
        if(results!=null || concealers!=null || foundFiles!=null) {
			value = null;
			// Each element is followed by '^', so ["a", "b"] becomes "a^b^". A null element
			// becomes the text "null" through String.valueOf.
			StringBuilder strBuff = new StringBuilder();
			String sep = "^";
			if (results != null) {
				for (String ob : (ArrayList<String>) results) {
					strBuff.append(String.valueOf(ob) + sep);
				}
			}
			try {
				// The results text is URL-encoded before the ByteEncoder/Base64 step, while the
				// concealers and foundFiles texts are not. If encoding throws, value stays null
				// and the parameter is added with a null value.
				value = new String(Base64Codec.encode(ByteEncoder.encode(
						URLEncoder.encode(strBuff.toString(), "utf-8").getBytes())));
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException ex) {
			}
			nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(54), value));

			value = null;
			strBuff = new StringBuilder();
			if (concealers != null) {
				for (String ob : (ArrayList<String>) concealers) {
					strBuff.append(String.valueOf(ob) + sep);
				}
			}
			value = new String(Base64Codec.encode(ByteEncoder.encode(strBuff
					.toString().getBytes())));
			try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException ex) {
			}
			nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(55), value));

			value = null;
			strBuff = new StringBuilder();
			if (foundFiles != null) {
				for (String ob : (ArrayList<String>) foundFiles) {
					strBuff.append(String.valueOf(ob) + sep);
				}
			}
			value = new String(Base64Codec.encode(ByteEncoder.encode(strBuff
					.toString().getBytes())));
			try {
				value = URLEncoder.encode(value, "utf-8");
			} catch (UnsupportedEncodingException ex) {
			}
			nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(56), value));
		}

        // result
		value = new String(Base64Codec.encode(ByteEncoder.encode(new String(String.valueOf(2)).getBytes())));
       	try {
       		value = URLEncoder.encode(value, "utf-8");
    	} catch (UnsupportedEncodingException ex) {
		}
		// The result parameter is always the encoded string "2" for this method.
		nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(57), value));
        
        // postParams
        LitmusReporter.postParams(nameValuePairs);
    }
	
    /**
     * send report with application context
     * @param ctx application context
     * @param id the report id
     */
    public static void report(Context ctx, int id) {
        // The id serves as both the gate key and the reported result, so each check type needs its
        // own bit set in extraFlags.
        if(!isFlagEnabled(id)) {
            return;
        }
        List nameValuePairs = LitmusReporter.buildParams(ctx);
        
		String value = null;
		//result
		value = new String(Base64Codec.encode(ByteEncoder.encode(new String(String.valueOf(id)).getBytes())));
		// Unlike in reportWithLists, this result value is added after Base64 without the extra
		// URL-encoding step.
		nameValuePairs.add(new BasicNameValuePair(LitmusUtil.getString(57), value));
        
        // postParams
        postParams(nameValuePairs);
    }
    
    /**
     * send report with parameters
     * @param nameValuePairs list of NameValuePair object as report parameters
     * @return true if the response has an entity
     */
    private static boolean postParams(List nameValuePairs) {
        // A new client is created for every report, with 3-second connection and socket timeouts,
        // so a call blocks the calling thread for a bounded time when the server is unreachable.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(LitmusUtil.getString(45));
        // Disabling expect-continue sends the body at once instead of first waiting for a 100
        // Continue reply.
        httpClient.getParams().setParameter("http.protocol.expect-continue",
                false);
        // set timeout
        httpClient.getParams().setParameter("http.connection.timeout", 3000);
        httpClient.getParams().setParameter("http.socket.timeout", 3000);
        
        try {
            // UrlEncodedFormEntity form-encodes each name and value again when it builds the
            // request body.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Runs synchronously; the call returns only after a response arrives or a timeout or
            // I/O error occurs.
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // Any response that carries a body counts as success, whatever its HTTP status. report
            // and reportWithLists ignore this result.
            if (entity != null) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            // skip
        } catch (ClientProtocolException e) {
            // skip
        } catch (IOException e) {
            // skip
        }
        // Request and network failures are swallowed and return false, so reporting never throws
        // to the caller.
        return false;
    }

    /**
     * get application name 
     * @param ctx 
     * @return application name
     */
    private static String getAppName(Context ctx) {
        // Without a PackageManager the label cannot be loaded, and null is returned; buildParams
        // handles that case.
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            return null;
        }

        String appName = null;
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        if (appInfo != null) {
            // loadLabel gives the manifest label, which may come from a resource string, so the
            // text can depend on the device locale.
            appName = appInfo.loadLabel(pm).toString();
        }
        return appName;
    }

    /**
     * get device hash
     * @param ctx 
     * @return device hash string
     */
    private static String getDeviceHash(Context ctx) {
        // Hashes the device id and the Android ID together so the report carries a stable
        // per-device value instead of the raw identifiers.
        TelephonyManager telManager =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = telManager.getDeviceId();
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }

        // Signum 1 makes the digest read as a positive number. toString(16) gives lowercase hex
        // without leading zeros, so a digest whose first byte is 0x0a yields 63 characters instead
        // of 64. The two ids are joined as strings, so a null id contributes the text "null".
        BigInteger bi = new BigInteger(1, digest.digest((deviceId + androidId).getBytes()));
        return bi.toString(16);
    }
}
