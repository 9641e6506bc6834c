// Stand-in for the app's own backend, written for this project: its real server cannot be had.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working server, not a recording: users, SMS codes and the other areas' data live in memory, seeded from
 * the files in stubs/data/.
 *
 * - 127.0.0.1:65401: every host name the app uses for its API (see stubs/hosts), routes under "/api".
 * - 127.0.0.1:65402: the static file host, files from stubs/data/static/.
 * - 127.0.0.1:443 (when it can be bound): the same route table, for the outside hosts (the OCR service, and the
 *   verification service that the real-person check stand-in reports to), whose routes are registered by full
 *   path with onRoot().
 *
 * Every answer is the envelope {"CODE":"200","MSG":...,"DATA":...}; a Fail gives its own CODE and MSG with DATA
 * null. Areas register their routes in XxxRoutes.register(Backend), called from reset().
 *
 * Data files resolve from the system property backend.dir (default "stubs" relative to the working dir).
 *
 * Address: 127.0.0.1 when the JVM reads stubs/hosts itself. When -Djdk.net.hosts.file names another file (the tests
 * name one in their build folder), the servers listen on a loopback address of their own, 127.x.y.z, and that file
 * is written from stubs/hosts with it, so that test runs of several builds on one machine do not share ports.
 *
 * TLS: stubs/backend.p12 (PKCS12, password "stubpass") holds one key pair whose certificate names every host, and
 * the same certificate as a trusted entry, so the file is also the clients' trust store. It was made with:
 *
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
 *     -startdate "2020/01/01 00:00:00" -validity 10000 -dname "CN=backend stand-in" \
 *     -ext "SAN=dns:api.app.example,dns:api.backend.example,dns:api.company.example,dns:api.guarantee.example,\
 *   dns:api.host.example,dns:api.lender.example,dns:api.sample-host.example,dns:api.sample.example,\
 *   dns:api.server.example,dns:api.service.example,dns:backend.example,dns:static.host.example,\
 *   dns:static.sample-host.example,dns:static.sample.example,dns:dm-58.data.aliyun.com,dns:verify.example,\
 *   dns:localhost,ip:127.0.0.1" \
 *     -keystore backend.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
 *   keytool -exportcert -alias backend -keystore backend.p12 -storetype PKCS12 -storepass stubpass -file backend.cer
 *   keytool -importcert -noprompt -alias backend-trust -file backend.cer -keystore backend.p12 -storetype PKCS12 \
 *     -storepass stubpass
 *
 * (the -ext value is one string without the line breaks).
 */
public final class Backend {

    public static final int API_PORT = 65401;
    public static final int FILE_PORT = 65402;
    public static final int OUTSIDE_PORT = 443;
    public static final String KEYSTORE_PASSWORD = "stubpass";

    private static Backend instance;

    /** Gson for DATA values (nulls left out, as a server usually does). */
    public final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /** Gson for the envelope, so that "DATA":null is written. */
    private final Gson envelopeGson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** Routes by full path ("/api/user/login", or an outside path given to onRoot). */
    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    /** Products (home tab, search, web pages), seeded from stubs/data/products.json. */
    public final List<JsonObject> products = Collections.synchronizedList(new ArrayList<JsonObject>());

    /** Users by phone. */
    public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());

    /** Companies by id (shared by the company screens), seeded from stubs/data/companies.json. */
    public final Map<String, Company> companies = Collections.synchronizedMap(new LinkedHashMap<String, Company>());

    /** News and notices (shared by the home and mine screens), seeded from stubs/data/news.json and notices.json:
     *  one object per item, with the fields of the app's NewsDetailsResponse / NoticeResponse. */
    public final List<JsonObject> news = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> notices = Collections.synchronizedList(new ArrayList<JsonObject>());

    /** The identity area, whose checks the account routes ask about (set by AuthRoutes.register). */
    AuthRoutes auth;

    private final List<Sms> inbox = Collections.synchronizedList(new ArrayList<Sms>());
    private final SecureRandom random = new SecureRandom();
    private int nextSerial;

    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;

    private Backend() {
    }

    // ------------------------------------------------------------------ start

    /** Starts the servers once (idempotent) and returns the one instance. */
    public static synchronized Backend start() {
        if (instance == null) {
            Backend b = new Backend();
            b.reset();
            // Started from a daemon thread, so the servers' dispatcher threads are daemons too and never keep a
            // JVM (a test run, a launcher) alive.
            RuntimeException[] failure = new RuntimeException[1];
            Thread t = new Thread(() -> {
                try {
                    b.listen();
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
            }, "backend-start");
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while starting the backend stand-in", e);
            }
            if (failure[0] != null) {
                throw failure[0];
            }
            instance = b;
        }
        return instance;
    }

    /** The running instance (started on first use). */
    public static Backend get() {
        return start();
    }

    /** Drops all state and registers every area's routes again (each area seeds itself from stubs/data/). */
    public synchronized void reset() {
        routes.clear();
        users.clear();
        inbox.clear();
        nextSerial = 1001;
        products.clear();
        List<JsonObject> goods = load("products.json", new TypeToken<List<JsonObject>>() { }.getType());
        if (goods != null) {
            products.addAll(goods);
        }
        List<User> seeded = load("users.json", new TypeToken<List<User>>() { }.getType());
        if (seeded != null) {
            for (User u : seeded) {
                users.put(u.phone, u);
            }
        }
        companies.clear();
        List<Company> firms = load("companies.json", new TypeToken<List<Company>>() { }.getType());
        if (firms != null) {
            for (Company c : firms) {
                companies.put(c.id, c);
            }
        }
        news.clear();
        notices.clear();
        List<JsonObject> items = load("news.json", new TypeToken<List<JsonObject>>() { }.getType());
        if (items != null) {
            news.addAll(items);
        }
        items = load("notices.json", new TypeToken<List<JsonObject>>() { }.getType());
        if (items != null) {
            notices.addAll(items);
        }
        UserRoutes.register(this);
        AuthRoutes.register(this);
        MineRoutes.register(this);
        AppRoutes.register(this);
        WebRoutes.register(this);
        HomeRoutes.register(this);
    }

    /** Registers a route for a path under /api, e.g. "/user/login". GET and POST both reach it. */
    public void on(String path, Route r) {
        routes.put("/api" + path, r);
    }

    /** Registers a route by its full path from the host root (for outside hosts, e.g. the OCR service). */
    public void onRoot(String fullPath, Route r) {
        routes.put(fullPath, r);
    }

    /** The loopback address the servers listen on. */
    public static String address = "127.0.0.1";

    private static void chooseAddress() throws IOException {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        File shipped = new File(dir(), "hosts");
        if (hostsFile == null || new File(hostsFile).getCanonicalFile().equals(shipped.getCanonicalFile())) {
            return;
        }
        SecureRandom random = new SecureRandom();
        address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
        String hosts = new String(Files.readAllBytes(shipped.toPath()), StandardCharsets.UTF_8);
        Files.write(new File(hostsFile).toPath(), hosts.replace("127.0.0.1", address).getBytes(StandardCharsets.UTF_8));
    }

    private void listen() {
        try {
            chooseAddress();
            SSLContext ssl = sslContext();
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            HttpsServer api = HttpsServer.create(new InetSocketAddress(address, API_PORT), 50);
            api.setHttpsConfigurator(new HttpsConfigurator(ssl));
            api.createContext("/", this::handleApi);
            api.setExecutor(executor);
            api.start();
            servers.add(api);

            HttpsServer files = HttpsServer.create(new InetSocketAddress(address, FILE_PORT), 50);
            files.setHttpsConfigurator(new HttpsConfigurator(ssl));
            files.createContext("/", this::handleFile);
            files.setExecutor(executor);
            files.start();
            servers.add(files);
        } catch (Exception e) {
            for (HttpServer s : servers) {
                s.stop(0);
            }
            servers.clear();
            executor.shutdown();
            throw new IllegalStateException("backend stand-in cannot listen on " + address + ":" + API_PORT + "/"
                    + FILE_PORT + " (already running elsewhere?)", e);
        }
        try {
            HttpsServer outside = HttpsServer.create(new InetSocketAddress(address, OUTSIDE_PORT), 50);
            outside.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            outside.createContext("/", this::handleApi);
            outside.setExecutor(executor);
            outside.start();
            servers.add(outside);
        } catch (Exception e) {
            System.err.println("backend: port " + OUTSIDE_PORT + " not available, outside routes only on "
                    + API_PORT + " (" + e + ")");
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "backend.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ------------------------------------------------------------------ files

    /** The stubs directory (system property backend.dir, default "stubs"). */
    public static File dir() {
        return new File(System.getProperty("backend.dir", "stubs"));
    }

    /** A file under stubs/data/. */
    public static File dataFile(String name) {
        return new File(new File(dir(), "data"), name);
    }

    /** Reads stubs/data/name as JSON of the given type; null when the file is missing. */
    public <T> T load(String name, Type type) {
        File f = dataFile(name);
        if (!f.isFile()) {
            return null;
        }
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, type);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    // ------------------------------------------------------------------ routes

    public interface Route {
        Object handle(Req req) throws Fail;
    }

    /** A business failure: answered as {"CODE":code,"MSG":msg,"DATA":null}. */
    public static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        public final String code;
        public final String msg;

        public Fail(String msg) {
            this("500", msg);
        }

        public Fail(String code, String msg) {
            super(code + " " + msg);
            this.code = code;
            this.msg = msg;
        }
    }

    /** A body sent as it is, without the envelope (HTML pages, outside formats). */
    public static class Raw {
        public final String contentType;
        public final byte[] body;
        /** HTTP status (an outside service's error answer). */
        public int status = 200;

        public Raw(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }

        public static Raw html(String html) {
            return new Raw("text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Raw json(String json) {
            return new Raw("application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static class Req {
        /** The full request path, e.g. "/api/user/login". */
        public final String path;
        /** "GET" or "POST". */
        public final String method;
        /** Query string merged with the form body (urlencoded or multipart text parts); a JSON object body's
         *  top-level members are merged too. */
        public final Map<String, String> params;
        /** Multipart file parts, name to bytes. */
        public final Map<String, byte[]> files;
        /** The raw request body. */
        public final byte[] body;
        /** MSG of a successful answer; "成功" when left null. */
        public String msg;
        private final Backend backend;

        Req(Backend backend, String path, String method, Map<String, String> params, Map<String, byte[]> files,
            byte[] body) {
            this.backend = backend;
            this.path = path;
            this.method = method;
            this.params = params;
            this.files = files;
            this.body = body;
        }

        /** The parameter, or null if absent. */
        public String param(String name) {
            return params.get(name);
        }

        /** The parameter; Fail(msgIfEmpty) when it is absent or blank. */
        public String need(String name, String msgIfEmpty) throws Fail {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) {
                throw new Fail(msgIfEmpty);
            }
            return v;
        }

        /** The user of param TOKEN; Fail("401","请先登录") when missing or unknown. */
        public User user() throws Fail {
            User u = backend.userByToken(params.get("TOKEN"));
            if (u == null) {
                throw new Fail("401", "请先登录");
            }
            return u;
        }
    }

    // ------------------------------------------------------------------ users

    public static class User {
        public String id;
        public String phone;
        public String password;
        public String token;
        public String trueName;
        public String certNo;
        public String bankCardNo;
        public String registrationId;
        public String devName;
        public String devModel;
        public int isRealNameAuth;
        public int isBankAccountAuth;
        /** Personal e-seal (UserInfoResponse.isElectCertOpen): 0 not applied, 1 passed, 2 under review. */
        public int isElectCertOpen;
        /** When set, login answers isTip 1 with this text (a forced password-change notice); clear it when the
         *  password changes. */
        public String tipMsg;
        public String lastLogin;
        public String createTime;
    }

    public User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        synchronized (users) {
            for (User u : users.values()) {
                if (token.equals(u.token)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Creates and stores a user for the phone (no password, not verified). */
    public User newUser(String phone) {
        User u = new User();
        synchronized (users) {
            int max = 0;
            for (User o : users.values()) {
                try {
                    max = Math.max(max, Integer.parseInt(o.id));
                } catch (NumberFormatException e) {
                    // not a number id
                }
            }
            u.id = String.valueOf(max + 1);
            u.phone = phone;
            u.createTime = now();
            users.put(phone, u);
        }
        return u;
    }

    /** A new random token. */
    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The current time as "yyyy-MM-dd HH:mm:ss". */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ------------------------------------------------------------------ companies

    /** A company: the fields of the app's CompanyInfoResponse, its owner and its legal representative's bank
     *  authentication. */
    public static class Company {
        public String id;
        public String entpNo;
        public String entpName;
        public String regAddr;
        public String regArea;
        public String regCapital;
        public String contactAddr;
        public String bizScope;
        public String authSeqNo;
        public String closeTime;
        public String legalName;
        public String legalCertType;
        public String legalPhone;
        public String legalCertNo;
        public String creator;
        public String createTime;
        public String openBank;
        public String bankCode;
        public String bankAccount;
        public String fundDate;
        public String openTime;
        public String managerNo;
        public String updater;
        public String updateTime;
        public String fileBase64Str;
        public String zipCode;
        public String entpNature;
        public String euid;
        /** Id of the user who added the company. */
        public String userId;
        /** Legal representative's bank card once authenticated (launchLegalBankAuth), else null. */
        public String legalBankCardNo;
    }

    // ------------------------------------------------------------------ SMS

    /** One sent SMS code (the stand-in's inbox instead of real messages). */
    public static class Sms {
        public final String phone;
        public final String serialNo;
        public final String code;
        public final long time;

        Sms(String phone, String serialNo, String code, long time) {
            this.phone = phone;
            this.serialNo = serialNo;
            this.code = code;
            this.time = time;
        }
    }

    /** Codes stay valid this long. */
    public static final long SMS_VALID_MS = 10 * 60 * 1000L;

    /** Makes a random 6-digit code for the phone and returns its new serial number. */
    public synchronized String sendSms(String phone) {
        String serial = String.valueOf(nextSerial++);
        String code = String.format("%06d", random.nextInt(1000000));
        inbox.add(new Sms(phone, serial, code, System.currentTimeMillis()));
        if (logOn()) {
            System.out.println("backend: SMS to " + phone + ": 验证码 " + code + " (序列号 " + serial + ")");
        }
        return serial;
    }

    /** The code of the latest SMS sent to the phone, or null. */
    public String lastSms(String phone) {
        Sms s = lastSmsEntry(phone);
        return s == null ? null : s.code;
    }

    /** The latest SMS sent to the phone, or null. */
    public Sms lastSmsEntry(String phone) {
        synchronized (inbox) {
            for (int i = inbox.size() - 1; i >= 0; i--) {
                if (inbox.get(i).phone.equals(phone)) {
                    return inbox.get(i);
                }
            }
        }
        return null;
    }

    /** Every SMS sent since the last reset, oldest first. */
    public List<Sms> smsInbox() {
        synchronized (inbox) {
            return new ArrayList<>(inbox);
        }
    }

    /** Fails with "验证码错误" unless code is the one sent to phone under serialNo (within SMS_VALID_MS). */
    public void checkSms(String phone, String serialNo, String code) throws Fail {
        synchronized (inbox) {
            for (Sms s : inbox) {
                if (s.phone.equals(phone) && s.serialNo.equals(serialNo)) {
                    if (!s.code.equals(code == null ? null : code.trim())) {
                        throw new Fail("验证码错误");
                    }
                    if (System.currentTimeMillis() - s.time > SMS_VALID_MS) {
                        throw new Fail("验证码已失效，请重新获取");
                    }
                    return;
                }
            }
        }
        throw new Fail("验证码错误");
    }

    // ------------------------------------------------------------------ small helpers for routes

    /** A JSON object from key/value pairs: obj("token", t, "isTip", 0). */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    /** One page of a list by params page (from 1, default 1) and limit (default 10). */
    public static <T> List<T> page(List<T> all, Req req) {
        int page = toInt(req.param("page"), 1);
        int limit = toInt(req.param("limit"), 10);
        if (page < 1 || limit < 1) {
            return new ArrayList<>();
        }
        long from = (long) (page - 1) * limit;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + limit)));
    }

    private static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path);
            if (route == null) {
                log(ex, 404);
                sendJson(ex, 404, envelope("404", "接口不存在", null));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseUrlencoded(ex.getRequestURI().getRawQuery(), params);
            parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, params, files);
            Req req = new Req(this, path, ex.getRequestMethod(), params, files, body);
            Object value;
            try {
                // One request at a time, so routes keep plain (unsynchronized) state.
                synchronized (this) {
                    value = route.handle(req);
                }
            } catch (Fail f) {
                log(ex, 200, params, f.code + " " + f.msg);
                sendJson(ex, 200, envelope(f.code, f.msg, null));
                return;
            }
            log(ex, 200, params, "200");
            if (value instanceof Raw) {
                Raw raw = (Raw) value;
                send(ex, raw.status, raw.contentType, raw.body);
            } else {
                sendJson(ex, 200, envelope("200", req.msg == null ? "成功" : req.msg, gson.toJsonTree(value)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, envelope("500", "服务器错误", null));
        } finally {
            ex.close();
        }
    }

    private String envelope(String code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("CODE", code);
        o.addProperty("MSG", msg);
        o.add("DATA", data);
        return envelopeGson.toJson(o);
    }

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            File root = new File(dir(), "data/static").getCanonicalFile();
            String path = ex.getRequestURI().getPath();
            File f = new File(root, path).getCanonicalFile();
            if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
                log(ex, 404);
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            log(ex, 200);
            byte[] bytes = Files.readAllBytes(f.toPath());
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
                ex.sendResponseHeaders(200, -1);
            } else {
                send(ex, 200, contentType(f.getName()), bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".gif")) {
            return "image/gif";
        } else if (n.endsWith(".pdf")) {
            return "application/pdf";
        } else if (n.endsWith(".html") || n.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=UTF-8";
        }
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static void parseUrlencoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseBody(String contentType, byte[] body, Map<String, String> params,
                                  Map<String, byte[]> files) {
        if (body.length == 0) {
            return;
        }
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (ct.startsWith("multipart/form-data")) {
            String boundary = headerParam(contentType, "boundary");
            if (boundary != null) {
                parseMultipart(body, boundary, params, files);
            }
        } else if (ct.contains("json")) {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                        JsonElement v = m.getValue();
                        if (v.isJsonNull()) {
                            continue;
                        }
                        params.put(m.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            } catch (RuntimeException e) {
                // not JSON after all: left in req.body
            }
        } else {
            // application/x-www-form-urlencoded (also when no type is given)
            parseUrlencoded(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    /** A parameter of a header value, e.g. boundary in "multipart/form-data; boundary=xyz". */
    private static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String t = part.trim();
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = t.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            int h = indexOf(body, headEnd, start);
            if (h >= 0 && h < end) {
                String headers = new String(body, start, h - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, h + headEnd.length, Math.max(end, h + 4));
                String name = null;
                String filename = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        name = headerParam(line, "name");
                        filename = headerParam(line, "filename");
                    }
                }
                if (name != null) {
                    if (filename != null) {
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean logOn() {
        return Boolean.getBoolean("backend.log");
    }

    private static void log(HttpExchange ex, int status) {
        if (logOn()) {
            System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    private static void log(HttpExchange ex, int status, Map<String, String> params, String result) {
        if (logOn()) {
            System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
                    + params.keySet() + " -> " + status + " " + result);
        }
    }

    /** Starts the stand-in and waits (for trying it by hand); requests are logged. */
    public static void main(String[] args) throws InterruptedException {
        System.setProperty("backend.log", "true");
        start();
        System.out.println("backend: listening on https://127.0.0.1:" + API_PORT + "/api and https://127.0.0.1:"
                + FILE_PORT + "/ (data from " + dir().getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
