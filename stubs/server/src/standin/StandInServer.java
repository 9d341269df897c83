/*
 * Stand-in for the app's backend, which cannot be had here: the app service
 * (appservice.store.example, function ids), the CDN notice and version files and the floating
 * banner page. It is not the real service. A plain JDK HTTPS server on this machine's port 443
 * (stubs/server/hosts points the names there, standin.p12 is the certificate the app's raw
 * certificate resources hold), its state in memory, loaded from stubs/server/data.json. Each reply
 * is computed from the request and that state. Tests and the start command call start() and stop().
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import app.database.CryptoConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** Data, certificate and keys lie beside this source tree; the tests run in the project root. */
    public static final Path DIR = Paths.get("stubs", "server");
    private static final String RUNNING = "standin.server";
    private static final String APP_SERVICE = "appservice.store.example/AppV2/AppService/";

    /** A function id's handler reads the request fields and fills in the reply (status "S" preset). */
    interface Function {
        void handle(JsonObject request, JsonObject reply);
    }

    /** A page's handler answers one host + path with a body, or throws a Status. */
    interface Page {
        String serve(HttpExchange exchange, String body) throws Exception;
    }

    static final class Status extends Exception {
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static final Map<String, Function> FUNCTIONS = new HashMap<>();
    private static final Map<String, Function> OLD_FUNCTIONS = new HashMap<>();
    private static final Map<String, Page> PAGES = new HashMap<>();
    private static final String OLD_SERVICE = "m.service.example/app/appservice/";

    static {
        FUNCTIONS.put("001001", StandInServer::registerDevice);
        FUNCTIONS.put("001018", StandInServer::checkVersion);
        FUNCTIONS.put("002003", StandInServer::queryRegions);
        FUNCTIONS.put("003001", StandInServer::queryBanners);
        FUNCTIONS.put("003018", StandInServer::registerMember);

        PAGES.put(APP_SERVICE, StandInServer::appService);
        PAGES.put(OLD_SERVICE, StandInServer::oldService);
        page("content.example/AppContent/SysMsg/SysMsg_ENC.json",
                get((ex, body) -> encrypt(state().get("notices").toString(), CryptoConfig.contentKey)));
        page("cdn.example/APP_Content/APPVersion/APPVersion_Android_ENC.json",
                get((ex, body) -> encrypt(state().get("app_version").toString(), CryptoConfig.SECRET_KEY)));
        page("www.store-app.example/APP_API/APPbanner.aspx", get(StandInServer::floatBanners));
        Login.register();
        WebPages.register();
        Stores.register();
        Invoices.register();
        Account.register();
        Coupons.register();
        Features.register();
        OldHome.register();
        OldMy7.register();
        OldMore.register();
    }

    /** A function id of the app service. */
    static void function(String fid, Function function) {
        FUNCTIONS.put(fid, function);
    }

    /** A function id of the older screens' service (plain JSON, the same envelope). */
    static void oldFunction(String fid, Function function) {
        OLD_FUNCTIONS.put(fid, function);
    }

    /** A page (host + path); the page checks the method itself, e.g. through {@link #get}. */
    static void page(String key, Page page) {
        PAGES.put(key, page);
    }

    /** The page answers GET only. */
    static Page get(Page page) {
        return (ex, body) -> {
            if (!ex.getRequestMethod().equals("GET")) {
                throw new Status(405);
            }
            return page.serve(ex, body);
        };
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static JsonObject state;
    private static final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private static final Map<String, int[]> faults = new ConcurrentHashMap<>();

    private StandInServer() {
    }

    /** Starts the server unless it runs already; a copy left running by another class loader is replaced. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        try {
            state();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(DIR.resolve("standin.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext tls = tlsContext();
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", StandInServer::dispatch);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            });
            https.setExecutor(executor);
            https.start();
            server = https;
            System.getProperties().put(RUNNING, https);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and then the JDK's own TLS
     * fails in this JVM, so the server takes its TLS from Conscrypt where it is there.
     */
    private static SSLContext tlsContext() throws Exception {
        try {
            if (org.conscrypt.Conscrypt.isAvailable()) {
                return SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            }
        } catch (LinkageError e) {
            // no Conscrypt on this class path
        }
        return SSLContext.getInstance("TLS");
    }

    public static synchronized void stop() {
        if (server != null) {
            executor.shutdownNow();
            server.stop(0);
            System.getProperties().remove(RUNNING, server);
            server = null;
        }
    }

    /**
     * The live state, loaded on first use from data.json and the data-*.json files beside it (each
     * adds its top-level entries); tests may change it.
     */
    public static synchronized JsonObject state() {
        if (state == null) {
            try (DirectoryStream<Path> parts = Files.newDirectoryStream(DIR, "data-*.json")) {
                state = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
                for (Path part : parts) {
                    JsonParser.parseString(Files.readString(part)).getAsJsonObject().entrySet()
                            .forEach(e -> state.add(e.getKey(), e.getValue()));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return state;
    }

    /** Reloads data.json and forgets the call counts and faults. */
    public static synchronized void reset() {
        state = null;
        calls.clear();
        faults.clear();
    }

    /** How many requests came for a function id (app service) or a host + path (pages). */
    public static int calls(String key) {
        return calls.getOrDefault(key, 0);
    }

    /** From now on a function id or host + path answers with this HTTP status after this delay. */
    public static void fault(String key, int httpStatus, int delayMillis) {
        faults.put(key, new int[]{httpStatus, delayMillis});
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String key = host + exchange.getRequestURI().getPath();
            Page page = PAGES.get(key);
            if (page == null) {
                throw new Status(404);
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!key.equals(APP_SERVICE) && !key.equals(OLD_SERVICE)) {
                count(key);
            }
            reply = page.serve(exchange, body);
        } catch (Status s) {
            code = s.code;
            reply = "";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Counts the call and applies a fault set for it. */
    private static void count(String key) throws Status, InterruptedException {
        calls.merge(key, 1, Integer::sum);
        int[] fault = faults.get(key);
        if (fault != null) {
            Thread.sleep(fault[1]);
            throw new Status(fault[0]);
        }
    }

    /**
     * One POST, its body the AES-GCM text of the RequestSigner envelope plus the call's fields; the
     * reply is the envelope with status and message, encrypted the same way.
     */
    private static String appService(HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new Status(405);
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(decrypt(body, CryptoConfig.SERVICE_KEY)).getAsJsonObject();
        } catch (Exception e) {
            throw new Status(400);
        }
        return encrypt(answer(request, FUNCTIONS).toString(), CryptoConfig.SERVICE_KEY);
    }

    /** The older screens' service: one POST of the same envelope in plain JSON, answered in plain JSON. */
    private static String oldService(HttpExchange exchange, String body) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            throw new Status(405);
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            throw new Status(400);
        }
        return answer(request, OLD_FUNCTIONS).toString();
    }

    private static JsonObject answer(JsonObject request, Map<String, Function> functions) throws Exception {
        String fid = text(request, "function_id");
        count(fid);
        JsonObject reply = new JsonObject();
        reply.addProperty("ver", "01.01");
        reply.addProperty("function_id", fid);
        reply.addProperty("date", now("yyyyMMdd"));
        reply.addProperty("time", now("HHmmss"));
        Function function = functions.get(fid);
        if (!"01.01".equals(text(request, "ver")) || !signed(request)) {
            fail(reply, "驗證碼錯誤");
        } else if (function == null) {
            fail(reply, "無此功能代碼");
        } else {
            reply.addProperty("status", "S");
            reply.addProperty("message", "");
            synchronized (StandInServer.class) {
                function.handle(request, reply);
            }
        }
        return reply;
    }

    /** verifyCode = md5(md5(time + date + "01" + rCode[5..20) + function_id)). */
    private static boolean signed(JsonObject request) {
        String rCode = text(request, "rCode");
        if (rCode.length() != 32) {
            return false;
        }
        String plain = text(request, "time") + text(request, "date") + "01" + rCode.substring(5, 20)
                + text(request, "function_id");
        return md5(md5(plain)).equals(text(request, "verifyCode"));
    }

    private static void fail(JsonObject reply, String message) {
        reply.addProperty("status", "E");
        reply.addProperty("message", message);
    }

    // ---- function ids ----

    /** 001018: an older software_version gets the update notice and address, the current one empty text. */
    private static void checkVersion(JsonObject request, JsonObject reply) {
        String version = text(request, "software_version");
        if (version.isEmpty()) {
            fail(reply, "缺少版本資訊");
            return;
        }
        JsonObject latest = state().getAsJsonObject("app_version").getAsJsonObject("file_info");
        boolean outdated = compareVersions(version, text(latest, "version")) < 0;
        reply.addProperty("software_version", text(latest, "version"));
        reply.addProperty("notification", outdated ? text(latest, "notification") : "");
        reply.addProperty("url", outdated ? text(latest, "url") : "");
    }

    /** 003001: the banners whose time window holds now, in their order. */
    private static void queryBanners(JsonObject request, JsonObject reply) {
        String now = now("yyyyMMddHHmmss");
        List<JsonObject> banners = new ArrayList<>();
        for (JsonElement e : state().getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            if ((text(b, "SDate") + text(b, "STime")).compareTo(now) <= 0
                    && now.compareTo(text(b, "EDate") + text(b, "ETime")) <= 0) {
                banners.add(b);
            }
        }
        banners.sort(Comparator.comparingInt(b -> Integer.parseInt(text(b, "Mobile_OrderBy"))));
        JsonArray list = new JsonArray();
        banners.forEach(list::add);
        reply.add("banner", list);
    }

    /** 002003: the regions (county and district with their centre), by county then district order. */
    private static void queryRegions(JsonObject request, JsonObject reply) {
        List<JsonObject> regions = new ArrayList<>();
        state().getAsJsonArray("regions").forEach(e -> regions.add(e.getAsJsonObject()));
        regions.sort(Comparator.<JsonObject>comparingInt(r -> r.get("country_sort").getAsInt())
                .thenComparingInt(r -> r.get("countryarea_sort").getAsInt()));
        JsonArray list = new JsonArray();
        regions.forEach(list::add);
        reply.add("storeInfo", list);
    }

    /** 001001: records the push token of a device without a member. */
    private static void registerDevice(JsonObject request, JsonObject reply) {
        if (text(request, "device_id").isEmpty() || text(request, "push_token").isEmpty()) {
            fail(reply, "缺少裝置或推播資訊");
            return;
        }
        saveDevice(request, "");
    }

    /** 003018: records the push token of a known member's device; an unknown member is refused. */
    private static void registerMember(JsonObject request, JsonObject reply) {
        JsonObject member = member(text(request, "mid"));
        if (member == null || !text(member, "gid").equals(text(request, "gid"))
                || !text(member, "guid").equals(text(request, "guid"))) {
            fail(reply, "查無此會員");
            return;
        }
        if (text(request, "device_id").isEmpty() || text(request, "push_token").isEmpty()) {
            fail(reply, "缺少裝置或推播資訊");
            return;
        }
        member.addProperty("push_token", text(request, "push_token"));
        saveDevice(request, text(member, "mid"));
    }

    private static void saveDevice(JsonObject request, String mid) {
        JsonObject device = new JsonObject();
        device.addProperty("push_token", text(request, "push_token"));
        device.addProperty("fcm_token", text(request, "fcm_token"));
        device.addProperty("mid", mid);
        state().getAsJsonObject("devices").add(text(request, "device_id"), device);
    }

    // ---- pages ----

    /** The floating banners whose time window holds now, as JSON. */
    private static String floatBanners(HttpExchange exchange, String body) {
        String now = now("yyyyMMddHHmmss");
        JsonArray active = new JsonArray();
        for (JsonElement e : state().getAsJsonArray("float_banners")) {
            JsonObject b = e.getAsJsonObject();
            if (text(b, "start").compareTo(now) <= 0 && now.compareTo(text(b, "end")) <= 0) {
                active.add(b);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("banner", active);
        return reply.toString();
    }

    // ---- helpers ----

    public static JsonObject member(String mid) {
        for (JsonElement e : state().getAsJsonArray("members")) {
            if (text(e.getAsJsonObject(), "mid").equals(mid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's AES-GCM text: the key's UTF-8 bytes padded to 32 are the key, their first 12 the
     * nonce, and the text is URL-safe Base64 of ciphertext and 16-byte tag.
     */
    public static String encrypt(String plain, String key) throws Exception {
        return Base64.getUrlEncoder().encodeToString(gcm(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, String key) throws Exception {
        String b64 = text.replaceAll("\\s", "").replace('+', '-').replace('/', '_');
        return new String(gcm(Cipher.DECRYPT_MODE, key).doFinal(Base64.getUrlDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    private static Cipher gcm(int mode, String key) throws Exception {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(bytes, 32), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
        return cipher;
    }

    /** Decrypts what the app RSA-encrypted with the raw public key of that name (public_key, cafe_pem, aws_prod). */
    public static String decryptRsa(String keyName, String base64) throws Exception {
        String pem = Files.readString(DIR.resolve(keyName + ".key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
