// Stand-in for the version and voice collection server, for runs on this machine:
// HTTPS on 127.0.0.1:443 with the key in stubs/server.p12, answering the app's two PHP endpoints.
package com.valrinor.chatme.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ServiceStub {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PART_NAME =
            Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"");

    private static HttpsServer server;
    private static ExecutorService executor;
    private static volatile int currentVersion;
    private static volatile File uploadDir;
    private static final AtomicInteger uploads = new AtomicInteger();

    private ServiceStub() {
    }

    /** Starts the server once; while it runs, a further call only updates version and folder. */
    public static synchronized void start(int currentVersion, File uploadDir) {
        ServiceStub.currentVersion = currentVersion;
        ServiceStub.uploadDir = uploadDir;
        if (server != null) {
            return;
        }
        try {
            // JDK providers by name, so providers added by the test runtime do not interfere.
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream("stubs/server.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/voice-collection/checkappversion.php", ServiceStub::checkAppVersion);
            s.createContext("/voice-collection/uploadvoice.php", ServiceStub::uploadVoice);
            executor = Executors.newFixedThreadPool(4);
            s.setExecutor(executor);
            s.start();
            server = s;
            uploads.set(0);
        } catch (Exception e) {
            throw new IllegalStateException("service stub could not start", e);
        }
    }

    /** Stops the server at once; start may be called again afterwards. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private static void checkAppVersion(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply = "";
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals("appinfo")) {
                try {
                    String appinfo = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
                    int version = new JSONObject(appinfo).getInt("appVersion");
                    reply = "{\"result\":\"" + (version >= currentVersion ? "success" : "update") + "\"}";
                } catch (Exception notJson) {
                    // missing appVersion or not JSON: empty body
                }
                break;
            }
        }
        respond(ex, 200, reply);
    }

    private static void uploadVoice(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> parts = new HashMap<>();
        if (at >= 0) {
            String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
            parts = parseMultipart(body, boundary);
        }
        byte[] info = parts.get("voiceinfo");
        byte[] wav = parts.get("voicefile");
        if (info == null || wav == null) {
            respond(ex, 400, "");
            return;
        }
        File dir = uploadDir;
        int n = uploads.incrementAndGet();
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, n + ".json").toPath(), info);
        Files.write(new File(dir, n + ".wav").toPath(), wav);
        respond(ex, 200, "{\"result\":\"success\"}");
    }

    /** Splits on the delimiter; each part is headers, CRLF CRLF, then content up to CRLF + delimiter. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, new byte[] { '\r', '\n', '\r', '\n' }, start);
            int contentEnd = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
            if (contentEnd < 0) {
                break;
            }
            Matcher m = PART_NAME.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (m.find()) {
                parts.putIfAbsent(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, contentEnd));
            }
            pos = contentEnd + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = from; i <= data.length - target.length; i++) {
            if (Arrays.equals(data, i, i + target.length, target, 0, target.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void respond(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
