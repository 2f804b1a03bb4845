package com.nhncorp.mobilesec.litmus;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads, verifies, stores and parses the config file.
 * @see BaseChecker
 */
public final class ConfigFileLoader extends BaseChecker {
    private StringBuckets patterns;
    private List rules = null;
    private List conditions = null;
    private List entries = null;
    public static String lastRead;

    /**
     * This method returns the parsed patterns.
     * @return a StringBuckets object.
     */
    public final StringBuckets getPatterns() {
        return this.patterns;
    }

    /**
     * This method returns a list object for storing the rules.
     * @return a List object.
     */
    public final List getRules() {
        return this.rules;
    }

    /**
     * This method returns a list object for storing the conditions.
     * @return a List object.
     */
    public final List getConditions() {
        return this.conditions;
    }

    /**
     * This method returns a list object for storing the entries.
     * @return a List object.
     */
    public final List getEntries() {
        return this.entries;
    }

    /**
     * This method checks whether the first 10 bytes of the existing config file
     * match the given signature.
     * @param sig The expected signature
     * @return true or false
     */
    @Override
    protected final boolean checkFileContent(String sig) {
        if (sig == null) {
            return true;
        }
        String tmpFile = LitmusUtil.getString(1)
                + this.context.getPackageName()
                + LitmusUtil.getString(58);
        File file = new File(tmpFile);
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] signature = new byte[10];
            if((fis.read(signature, 0, signature.length) == -1)) {
                return false;
            }
            String strSig = new String(signature, 0, signature.length);
            strSig = strSig.trim();
            if(sig == null) {
                return true;
            }
            if(!strSig.equals(sig)) {
                return false;
            }
        } catch (FileNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        } 
        return true;
    }

    /**
     * This method specifies to write the config file
     * @return true to indicate successful write
     *        false to indicate failure
     */
    @Override
    protected final boolean writeConfigFile() {
        String downData = this.download(this.url);
        if (downData == null) return false;

        if (this.header == null) return false;

        if (downData.equals("none") || this.header.equals("none")){
        return false;
        }
        
        byte [] respChkBase64Trim = downData.trim().getBytes();
        if (!Base64Codec.isValidBase64(respChkBase64Trim)){
            return false;
        }
        byte[] respChkBinary = Base64Codec.decode(respChkBase64Trim);
        downData = new String(respChkBinary);

        String strData = LitmusUtil.decodeText(downData);

        if (!verifyChecksum(strData)) {
            return false;
        }

        String strPath = LitmusUtil.getString(1)
                + this.context.getPackageName()
                + LitmusUtil.getString(58);
        File file = new File(strPath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ByteArrayInputStream bis = new ByteArrayInputStream(strData.getBytes());
            byte[] b = header.getBytes();
            fos.write(b, 0, b.length);
            // signature size is 10 bytes
            byte[] pad = new byte[10 - b.length];
            fos.write(pad, 0, pad.length);
            LitmusUtil.transformStream(bis, fos);
            bis.close();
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
     * This method loads the settings written in the config file and parse the contents.
     * When correctly parsed, the stored data in the object is correctly stored for later use.
     * @return 2 Successful parsing is attained.
     *         1 Failed loading and parsing of config file.
     *         0 Could not find config file.
     */
    @Override
	public final int loadConfig(Context ctx) {
        if (this.context == null) {
            this.context = ctx;
        }

        String jsonContent = null;
        StringBuilder strBuilder = new StringBuilder();
        String strPath = LitmusUtil.getString(1)
                + this.context.getPackageName()
                + LitmusUtil.getString(58);
        File file = new File(strPath);

        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] signature = new byte[10];
            if((fis.read(signature, 0, signature.length) == -1)) {
                return 1;
            }
            String strSig = new String(signature, 0, signature.length);
            lastRead = strSig.trim();

            jsonContent = LitmusUtil.readDecoded(fis);
            strBuilder.append(jsonContent);

        } catch (FileNotFoundException ex) {
            return 0;
        } catch (IOException ex) {
            return 1;
        }

        jsonContent = strBuilder.toString();
        if (!verifyChecksum(jsonContent)) {
            return 1;
        }

        JSONObject root = null;
        try {
            JSONArray ja = new JSONArray(jsonContent);
            root = ja.getJSONObject(1);
            if (root == null) {
                return 1;
            }
        } catch (JSONException je) {
            return 1;
        }

        try {
            this.rules = ConfigFileLoader.parseRules(root.getJSONArray(LitmusUtil.getString(59)));
        } catch (JSONException ex) {
            this.rules = null;
        }

        try {
            this.conditions = ConfigFileLoader.parseConditions(root.getJSONArray(LitmusUtil.getString(60)));
        } catch (JSONException ex) {
            this.conditions = null;
        }

        try {
            this.entries = ConfigFileLoader.parseEntries(root.getJSONArray(LitmusUtil.getString(61)));
        } catch (JSONException ex) {
            this.entries = null;
        }

        try {
            this.patterns = ConfigFileLoader.parsePatterns(root.getJSONObject(LitmusUtil.getString(62)));
        } catch (JSONException ex) {
            this.patterns = null;
        }

        return 2;
    }

    /**
     * This method is called internally by loadConfig.<br>
     * This method parses the two pattern arrays and stores them.
     * @param jo JSONObject containing the pattern arrays
     * @return StringBuckets object storing the parsed patterns
     */
    private static StringBuckets parsePatterns(JSONObject jo) {
        StringBuckets sb = new StringBuckets();

        try {
            JSONArray ja = jo.getJSONArray(LitmusUtil.getString(63));
            int length = ja.length();
            for (int i = 0; i < length; i++) {
                sb.addFile(ja.getString(i));
            }
        } catch(JSONException ex) {
            // skip
        }

        try {
            JSONArray ja = jo.getJSONArray(LitmusUtil.getString(64));
            int length = ja.length();
            for (int i = 0; i < length; i++) {
                sb.addPackage(ja.getString(i));
            }
        } catch(JSONException ex) {
            // skip
        }
        return sb;
    }

    /**
     * This method is called internally by loadConfig.<br>
     * This method parses the rules and stores them.
     * @param ja A JSONArray including JSONArrays for parsing the rules
     * @return A list object storing the parsed data for rules, or null on a parse error
     */
    private static List parseRules(JSONArray ja) {
        List rules = new ArrayList();
        int length = ja.length();

        try {
            for(int i = 0; i < length; i++) {
                JSONArray je = ja.getJSONArray(i);
                DexDigestInfo di = new DexDigestInfo();
                di.packageName = je.getString(0);
                di.md5 = je.getString(1);
                JSONArray jc = (JSONArray) je.get(2);
                int cLength = jc.length();
                for (int k = 0; k < cLength; k++) {
                    di.processNames.add(jc.getString(k));
                }
                rules.add(di);
            }
        } catch (JSONException ex) {
            rules = null;
        }
        return rules;
    }
    
    /**
     * This method is called internally by loadConfig.<br>
     * This method parses the conditions and stores them.
     * @param ja A JSONArray including JSONObjects for parsing the conditions
     * @return A list object storing the parsed data for conditions, or null on a parse error
     */
    private static List parseConditions(JSONArray ja) {
        List conditions = new ArrayList();
        int length = ja.length();

        try {
            for(int i = 0; i < length; i++) {
                JSONObject je = ja.getJSONObject(i);
                JSONArray jsonAttributes = je.getJSONArray(LitmusUtil.getString(64));
                DexDigestReader condition = new DexDigestReader();

                final int OBJ_COUNT = jsonAttributes.length();
                for (int l = 0; l < OBJ_COUNT; l++) {
                    JSONObject jsonObject = jsonAttributes.getJSONObject(l);
                    String value = jsonObject.getString(LitmusUtil.getString(64));
                    String key = jsonObject.getString(LitmusUtil.getString(13));
                    condition.packages.put(key, value);
                }
                JSONArray values = je.getJSONArray(LitmusUtil.getString(65));
                final int STRING_COUNT = values.length();
                for (int l = 0; l < STRING_COUNT; l++) {
                    String value = values.getString(l);
                    condition.processNames.add(value);
                }
                conditions.add(condition);
            }
        } catch (JSONException ex) {
            conditions = null;
        }
        return conditions;
    }

    /**
     * This method is called internally by loadConfig.<br>
     * This method parses the entries and stores them.
     * @param ja A JSONArray including JSONObjects for parsing the entries
     * @return A list object storing the parsed data for entries, or null on a parse error
     */
    private static List parseEntries(JSONArray ja) {
        List entries = new ArrayList();
        int length = ja.length();

        try {
            for(int i = 0; i < length; i++) {
                JSONObject je = ja.getJSONObject(i);
                JSONArray jsonAttributes = je.getJSONArray(LitmusUtil.getString(64));
                MatchRule rule = new MatchRule();

                final int OBJ_COUNT = jsonAttributes.length();
                for (int l = 0; l < OBJ_COUNT; l++) {
                    JSONObject jsonObject = jsonAttributes.getJSONObject(l);
                    String value = jsonObject.getString(LitmusUtil.getString(64));
                    String key = jsonObject.getString(LitmusUtil.getString(13));
                    rule.packages.put(key, value);
                }
                JSONArray values = je.getJSONArray(LitmusUtil.getString(65));
                final int STRING_COUNT = values.length();
                for (int l = 0; l < STRING_COUNT; l++) {
                    String value = values.getString(l);
                    rule.processNames.add(value);
                }
                rule.type = je.getInt(LitmusUtil.getString(66));

                entries.add(rule);
            }
        } catch (JSONException ex) {
            entries = null;
            
        }
        return entries;
    }

    /**
     * This method checks the validity of the supplied data.<br>
     * The first string of the first inner JSONArray is the CRC32 checksum of the data
     * from offset 16 up to the last character.
     * @param data A JSONArray string holding the checksum and the config contents
     * @return true if the checksum matches, otherwise false
     */
    private static boolean verifyChecksum(String data) {
        final int CHKSUM_LEN = 16;
        Checksum chk = new CRC32();
        data = data.trim();
        if (data.length() > CHKSUM_LEN) {
            String jsonStr = data.substring(CHKSUM_LEN, data.length()-1);

            JSONArray ja;
            JSONArray inner;
            String expected;
            try {
                ja = new JSONArray(data);
                inner = ja.getJSONArray(0);
                expected = inner.getString(0);
                // backslashes are not part of the checksummed data
                jsonStr = jsonStr.replaceAll("\\\\", "");

            } catch (JSONException ex) {
                return false;
            }

            byte[] byteBuffer = jsonStr.getBytes();
            chk.update(byteBuffer, 0, byteBuffer.length);
            try {
                if (chk.getValue() != Long.parseLong(expected)) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                // a damaged checksum
                return false;
            }

        } else {
            return false;
        }

        return true;
    }
}
