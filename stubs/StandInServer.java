/*
 * Stand-in for the maker's servers, which can't be had here: the update check, the config
 * download, the report endpoint and the integrity check, on localhost, computed from a data folder.
 * Start: java stubs/StandInServer.java <port> <data folder>
 * The data folder holds config.json (the config object) and apps/<package>.properties (the
 * integrity record of an app: any of versionCode, md5, dexDigest, signatures).
 * It prints one line per request to standard output.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class StandInServer {
    /** the library's ByteEncoder key */
    private static final int KEY = 0x5A;
    /** report fields whose text was URL-encoded before it was encoded */
    private static final String[] URL_ENCODED_FIELDS = {"app_name", "app_names"};
    private static final Pattern JSON_FIELD =
            Pattern.compile("\"(\\w+)\":(\"((?:[^\"\\\\]|\\\\.)*)\"|\\[[^\\[\\]{}]*\\]|[-\\w.]+)");

    private final File data;
    private final PrintStream out;
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
    }

    /** Starts serving at once; port 0 takes a free port. */
    public StandInServer(int port, File data, PrintStream out) throws IOException {
        this.data = data;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update", this::update);
        server.createContext("/config", this::config);
        server.createContext("/report", this::report);
        server.createContext("/integrity", this::integrity);
        server.start();
        out.println("listening on " + server.getAddress().getPort() + ", data " + data);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The reply of the update check: the config's download address and its tag. */
    private void update(HttpExchange exchange) throws IOException {
        String tag = Long.toHexString(checksum(configText()));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/config";
        out.println("update tag=" + tag);
        send(exchange, encode("{\"url\":\"" + url + "\",\"tag\":\"" + tag + "\"}"));
    }

    /** The config, after its CRC32 as 10 digits, encoded and then Base64 on one line. */
    private void config(HttpExchange exchange) throws IOException {
        String text = configText();
        long crc = checksum(text);
        out.println("config tag=" + Long.toHexString(crc));
        String wrapped = String.format("[[\"%010d\"],%s]", crc, text);
        send(exchange, Base64.getEncoder().encodeToString(encode(wrapped).getBytes(StandardCharsets.US_ASCII)));
    }

    /** Prints "report" and each form field decoded, in the order sent. */
    private void report(HttpExchange exchange) throws IOException {
        StringBuilder line = new StringBuilder("report");
        for (String pair : read(exchange).split("&")) {
            String[] field = pair.split("=", 2);
            String name = URLDecoder.decode(field[0], "UTF-8");
            String value = field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "";
            // Most values were URL-encoded once more before the form was; Base64 holds no '%'.
            if (value.contains("%")) {
                value = URLDecoder.decode(value, "UTF-8");
            }
            value = decode(value);
            for (String urlEncoded : URL_ENCODED_FIELDS) {
                if (urlEncoded.equals(name)) {
                    value = URLDecoder.decode(value, "UTF-8");
                }
            }
            line.append(' ').append(name).append('=').append(value);
        }
        out.println(line);
        send(exchange, "ok");
    }

    /**
     * Compares the app's values with its record: result 1 when one differs, 0 when all match;
     * state 0 when the package has no record.
     */
    private void integrity(HttpExchange exchange) throws IOException {
        byte[] payload = Base64.getMimeDecoder().decode(read(exchange));
        String json = URLDecoder.decode(new String(xor(payload), StandardCharsets.UTF_8), "UTF-8");
        Map<String, String> app = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(json);
        while (matcher.find()) {
            String text = matcher.group(3);
            app.put(matcher.group(1), text != null ? text.replaceAll("\\\\(.)", "$1") : matcher.group(2));
        }
        String packageName = app.get("packageName");
        File recordFile = new File(new File(data, "apps"), packageName + ".properties");
        if (!recordFile.isFile()) {
            out.println("integrity package=" + packageName + " no record");
            send(exchange, "{\"state\":0}");
            return;
        }
        Properties record = new Properties();
        try (InputStream in = new FileInputStream(recordFile)) {
            record.load(in);
        }
        int result = 0;
        for (String key : record.stringPropertyNames()) {
            if (!record.getProperty(key).equals(app.get(key))) {
                out.println("integrity package=" + packageName + " " + key + "=" + app.get(key)
                        + " record=" + record.getProperty(key));
                result = 1;
            }
        }
        out.println("integrity package=" + packageName + " result=" + result);
        send(exchange, "{\"state\":1,\"results\":[{\"result\":" + result + "}]}");
    }

    private String configText() throws IOException {
        return new String(Files.readAllBytes(new File(data, "config.json").toPath()), StandardCharsets.UTF_8).trim();
    }

    /** CRC32 of the text without backslashes, as the library checks it. */
    private static long checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.replace("\\", "").getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /** Base64 of the ByteEncoder bytes of the UTF-8 text. */
    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decode(String base64) {
        return new String(xor(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ KEY);
        }
        return result;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
