package com.nhncorp.mobilesec.litmus;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Base of the checkers that keep a downloaded file: update checks the stored file's tag,
 * downloads and writes a new file when it differs, then loads the file.
 */
public abstract class BaseChecker {
    protected Context context;
    /** Static, since SignatureScanner's static methods read it. */
    protected static Context appContext;
    protected String url;
    /** the tag of the file to keep */
    protected String header;
    /** a "data" + getString(0) + "tag" text */
    protected String config;
    /** update downloads only while this is on */
    protected boolean enabled = true;

    /**
     * @return 2 when the stored file is loaded, 1 when it can't be read or parsed, 0 when there is
     *         none
     */
    public int update(Context ctx, String tag, String url) {
        this.context = ctx;
        appContext = ctx;
        this.header = tag;
        this.url = url;
        if (enabled && !checkFileContent(tag)) {
            writeConfigFile();
        }
        return loadConfig(ctx);
    }

    /**
     * Returns the body of a 200 response, or null on any other status or any exception.
     */
    protected static String download(String url) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Turns off the wait for a 100-continue reply. Connecting and each socket read give up
        // after 3000 ms.
        httpClient.getParams().setParameter("http.protocol.expect-continue", false);
        httpClient.getParams().setParameter("http.connection.timeout", 3000);
        httpClient.getParams().setParameter("http.socket.timeout", 3000);
        try {
            HttpResponse response = httpClient.execute(new HttpGet(url));
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the data part of a "data" + getString(0) + "tag" text, or null without the separator
     */
    protected String readConfig(String text) {
        int at = (text == null) ? -1 : text.indexOf(LitmusUtil.getString(0));
        return (at < 0) ? null : text.substring(0, at);
    }

    /** @return true when the stored file carries the given tag, or the tag is null */
    protected boolean checkFileContent(String tag) {
        return false;
    }

    /** @return true when a new file was written */
    protected boolean writeConfigFile() {
        return false;
    }

    public int loadConfig(Context ctx) {
        return 0;
    }
}
