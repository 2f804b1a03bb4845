/*
 * Sends a description of the host app to a server and returns whether the reply marks any entry
 * with result 1. report builds the payload from PackageManager data, an APK MD5, a dex digest and
 * signature CRCs. toJson serialises that data, and the JSON is URL-encoded, passed through
 * ByteEncoder and Base64-encoded. The text is then POSTed with 5-second connect and read timeouts.
 * The server URL is held in a static field set by the constructor, so an instance must exist
 * before report runs. A true result is also passed to LitmusReporter.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUploader {

   /**
    * Static, so the most recently constructed instance decides the target for every instance.
    */
   private static String serverUrl = null;

    public ReportUploader() {
    	serverUrl = LitmusUtil.getString(86);
    }

    public final boolean report(Context applicationContext) {
    	
    	HttpURLConnection connection = null;        
    	boolean respon = false;
        InputStream is = null;
        OutputStream os = null;
        
        String payload = null; 
        
        // buildPayload returns null when the package lookup or encoding fails; the getBytes call
        // below then throws, and the generic catch turns that into false.
        payload = buildPayload(applicationContext);        
        
        try {
        	URL url = new URL(serverUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The length is the UTF-8 byte count rather than the character count, so it matches
            // the bytes written below; fixed-length mode must be set before getOutputStream
            // connects.
            connection.setFixedLengthStreamingMode(payload.getBytes("UTF-8").length);

            os = connection.getOutputStream();
            os.write(payload.getBytes("UTF-8"));
          
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                respon = false;
                 
            is = connection.getInputStream();
            
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            
            // Reads until read returns -1 at end of stream, appending each chunk of up to 1024
            // bytes.
            while((len = is.read(buffer)) >= 0){
               outStream.write(buffer, 0, len);
               }
          
             // toString decodes with the platform default charset. An error status such as 404
             // makes getInputStream throw before this point, so only a readable reply accepted by
             // parseResponse makes the result true.
             if (parseResponse(outStream.toString())) {
            		respon = true;
            }
            	
            
        } catch (SocketTimeoutException e) {
        	
        	respon = false;
        } catch (Exception e) {
        	
            respon = false;
        } finally {
        	// Streams are closed quietly and the connection is released whether or not the
        	// exchange succeeded.
        	if (is != null) {
            	try {
            		is.close();
            		} catch (IOException e){}
            }
        	
        	if (os != null) {
        		try {
        			os.close();
                
        		}catch(IOException e)
        		{}
        	}
        	
            if(connection != null)
                connection.disconnect(); 
        }
        
        if (respon) {
        	// Only a server-confirmed match is reported, under code 8.
        	LitmusReporter.report(applicationContext, 8);
        }
        
    	return respon;
    }

    /**
     * Expects a JSON object whose state key holds an Integer and whose second key holds an array
     * of objects, each with a result key. With state 1 and results [0, 1] it returns true at the
     * second object; with state 0 it returns false without reading the array. Malformed text or a
     * missing key yields false.
     */
    private static boolean parseResponse(String res) {
    	try {
        JSONObject jb = new JSONObject(res);
       
        Integer state = (Integer) jb.get(LitmusUtil.getString(6)); 
        
        if(state > 0) {
        	JSONArray platforms = jb.getJSONArray(LitmusUtil.getString(7));
        	
        	for(int i = 0; i < platforms.length(); i++) {
        		JSONObject platform = platforms.getJSONObject(i);
        		Integer result = (Integer) platform.get(LitmusUtil.getString(8));
        		
        		if (result == 1)
        			return true;
        	}
        	return false;
        }
        return false;
    	} catch (JSONException e) {
    		e.printStackTrace();
    		return false;
        }
    }

    /**
     * build encoded payload from application information.
     * 
     * @param context application context
     * @return encoded JSON string
     */
    private String buildPayload(Context context) {
		String payload = null;
		// A null ApplicationInfo, PackageInfo or label leaves the payload null; a
		// NameNotFoundException for the app's own package also skips the label lookup.
		ApplicationInfo ai = context.getApplicationInfo();

		PackageInfo pi = null;
		String name = null;
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			name = ai.loadLabel(context.getPackageManager()).toString();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (ai != null && pi != null && name != null) {
			AppInfo appInfo = new AppInfo();
			appInfo.setAppName(name);
			appInfo.setPackageName(ai.packageName);
			appInfo.setVersionCode(String.valueOf(pi.versionCode));
			// Despite the setter names, sourcePath carries the MD5 of the APK file, checksum
			// carries the dex digest and permissions carries the signature CRC list; toJson writes
			// them under the matching keys.
			appInfo.setSourcePath(LitmusUtil.fileMd5(ai.sourceDir));
			appInfo.setChecksum(DexDigestReader.findDexDigest(ai.sourceDir));
			appInfo.setPermissions(LitmusUtil.getSignatureCrcs(context,
					pi.packageName));

			String json = toJson(appInfo);

			try {
				// Encoding order: URL-encode the JSON as UTF-8, take its bytes, transform them
				// with ByteEncoder, then Base64 with DEFAULT, which inserts line breaks. A null
				// JSON from toJson makes URLEncoder throw NullPointerException, which is caught
				// and leaves the payload null.
				payload = Base64.encodeToString(ByteEncoder.encode(URLEncoder.encode(json, "utf-8")
						.getBytes()), Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
			} catch (NullPointerException e) {
			}
		}

		return payload;
	}

    /**
     * Convert application information to JSON type.
     * 
     * @param appInfo application information
     * @return application information string.
     */
    private static String toJson(AppInfo appInfo) {
		String jsonValue = null;

		try {
			// The top-level object holds two constant fields set to 1 and a one-element array
			// containing the app object; a JSONException makes the result null.
			JSONObject jsonObject = new JSONObject();

			jsonObject.put(LitmusUtil.getString(6), 1);
			jsonObject.put(LitmusUtil.getString(9), 1);

			JSONArray applications = new JSONArray();
			JSONObject application = new JSONObject();

			application.put(LitmusUtil.getString(10), appInfo.getAppName());
			application.put(LitmusUtil.getString(11), appInfo.getPackageName());
			application.put(LitmusUtil.getString(12), appInfo.getVersionCode());
			application.put(LitmusUtil.getString(13), appInfo.getSourcePath());
			application.put(LitmusUtil.getString(14), appInfo.getChecksum());
			application.put(LitmusUtil.getString(15), appInfo.getPermissions());

			applications.put(application);

			jsonObject.put(LitmusUtil.getString(16), applications);

			jsonValue = jsonObject.toString();

		} catch (JSONException e) {
			jsonValue = null;
		}

		return jsonValue;
	}

    /**
     * Plain holder filled by buildPayload and read by toJson, with every field starting as null;
     * as a non-static inner class, each instance keeps a reference to its enclosing
     * ReportUploader.
     */
    final class AppInfo {
		private String appName = null;
		private String packageName = null;
		private String versionCode = null;
		private String sourcePath = null;
		private String checksum = null;
		private List permissions = null;

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getVersionCode() {
			return versionCode;
		}

		public void setVersionCode(String versionCode) {
			this.versionCode = versionCode;
		}

		public String getSourcePath() {
			return sourcePath;
		}

		public void setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		public String getChecksum() {
			return checksum;
		}

		public void setChecksum(String checksum) {
			this.checksum = checksum;
		}

		public List getPermissions() {
			return permissions;
		}

		public void setPermissions(List permissions) {
			this.permissions = permissions;
		}
	}
}
