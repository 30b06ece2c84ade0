/*
 * Host stand-in for the KeyButler backend server: a small HTTP server,
 * in memory, that answers every endpoint the app calls (accounts and validation codes, tokens,
 * locks, clients, credentials, logs, events with read flags, firmware) and raises the events the
 * other account gets. It prints each validation code it would e-mail (and keeps it in outbox) and
 * keeps the pushes it would send (pushes) so a run can deliver them to EventPushingReceiver.
 * Start: java -cp <test classpath> com.melrato.keybutler.host.BackendServer PORT [MODEL VERSION FILE]...
 * and point the app at it with -Dkeybutler.backend=http://127.0.0.1:PORT.
 */
package com.melrato.keybutler.host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

public class BackendServer {
    /** A push the server would send through GCM (to the receiver's registration id): the message extra. */
    public static class Push {
        public final String message;

        Push(String message) {
            this.message = message;
        }
    }

    /** The mails sent (each validation code), newest last; each is also printed. */
    public final List<String> outbox = new CopyOnWriteArrayList<>();
    /** The pushes sent, newest last. */
    public final List<Push> pushes = new CopyOnWriteArrayList<>();

    private static class Account {
        int id;
        String username, email, uuid, password, publicKey, gcm, appName, token;
        boolean active = true;
    }

    private static class Lock {
        String DID, name;
        Account admin;
        int latestSeq;
    }

    private static class Client {
        int id;
        Lock lock;
        Account account;
        boolean active;
    }

    private static class Ota {
        int id;
        Client client;
        String seq;
        Map<String, Object> fields;
    }

    private static class LogRecord {
        int id;
        Lock lock;
        Account uploader;
        Map<String, String> fields;
    }

    private static class Event {
        int id;
        Account to;
        Map<String, Object> json;
    }

    private static class Reply {
        final int code;
        final byte[] body;
        final boolean json;

        Reply(int code, Object json) {
            this.code = code;
            this.body = json == null ? null : GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            this.json = true;
        }

        Reply(byte[] file) {
            this.code = 200;
            this.body = file;
            this.json = false;
        }
    }

    private static final Gson GSON = new Gson();
    private static final String[] LOG_FIELDS = {"version", "DID", "_ID", "EVENT_CODE", "TIME_STAMP",
            "LOG_SERIAL_NUMBER", "battery_status", "admin_fid"};

    private final HttpServer http;
    private final String base;
    private final KeyPair key;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String[]> temps = new HashMap<>(); // uuid -> {email, code}
    private final Map<String, Lock> locks = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<Ota> otas = new ArrayList<>();
    private final List<LogRecord> logs = new ArrayList<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String[]> firmware = new HashMap<>(); // model -> {version, description}
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    private BackendServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(512);
        key = gen.generateKeyPair();
    }

    /** Starts a server on 127.0.0.1 and the given port (0: a free one). */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i + 2 < args.length; i += 3)
            server.addFirmware(args[i], args[i + 1], "", Files.readAllBytes(Paths.get(args[i + 2])));
        System.out.println("KeyButler backend stand-in on " + server.url());
    }

    /** What the app's keybutler.backend setting must be. */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Publishes a firmware file as the latest of a lock model. */
    public synchronized void addFirmware(String model, String version, String description, byte[] file) {
        firmware.put(model, new String[]{version, description});
        files.put("/media/firmware/" + model + "-" + version + ".bin", file);
    }

    // ------------------------------------------------------------------ transport

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, detail("Server error"));
        }
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.json ? "application/json" : "application/octet-stream");
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private static Map<String, Object> detail(String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("detail", text);
        return m;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Account byToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        for (Account a : accounts)
            if (a.token != null && auth != null && auth.equals("Token " + a.token))
                return a;
        return null;
    }

    private Reply route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : ex.getRequestMethod();
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();

        switch (path) {
            case "/api/account/register/": return register(body);
            case "/api/account/validate/send/": return resend(body);
            case "/api/account/check_existence/": return checkExistence(q);
            case "/api/account/search/": return search(body);
            case "/api/account/validate/": return validate(body);
            case "/api/api-token-auth/": return token(body);
            case "/api/account/confirm_ghost/": return confirmGhost(body);
            case "/api/util/basic_info/": return basicInfo();
        }
        Matcher m;
        if ((m = Pattern.compile("/api/firmware/latest/([^/]+)").matcher(path)).matches())
            return latestFirmware(m.group(1));
        if (files.containsKey(path))
            return new Reply(files.get(path));

        Account me = byToken(ex);
        if (me == null)
            return new Reply(401, detail("Invalid token."));
        if (!me.active)
            return new Reply(401, detail("User inactive or deleted."));

        switch (path) {
            case "/api/account/update/": return updateAccount(me, body);
            case "/api/lock_admin/claim/": return claim(me, body);
            case "/api/lock_admin/update/": return updateLock(me, body);
            case "/api/lock_admin/query/": return queryLock(me, q.get("DID"));
            case "/api/client/sync/": return sync(me, body);
            case "/api/client/": return method.equals("POST") ? createClient(me, body) : listClients(me, q.get("lock__DID"));
            case "/api/ota/": return createOta(me, body);
            case "/api/log/": return method.equals("POST") ? createLog(me, body) : new Reply(200, logsOf(me));
            case "/api/event/": return new Reply(200, eventsOf(me, q.get("is_read")));
        }
        if ((m = Pattern.compile("/api/client/(\\d+)/(\\w+)/").matcher(path)).matches())
            return clientAction(me, Integer.parseInt(m.group(1)), m.group(2), q);
        if ((m = Pattern.compile("/api/ota/(\\d+)/(set_received/)?").matcher(path)).matches())
            return ota(me, Integer.parseInt(m.group(1)), m.group(2) != null, q);
        if ((m = Pattern.compile("/api/log/(\\d+)/").matcher(path)).matches())
            return log(me, Integer.parseInt(m.group(1)));
        if ((m = Pattern.compile("/api/event/(\\d+)/").matcher(path)).matches())
            return event(me, Integer.parseInt(m.group(1)), method, body);
        return new Reply(404, detail("Not found."));
    }

    // ------------------------------------------------------------------ accounts

    private Account active(String field, String value) {
        for (Account a : accounts)
            if (a.active && value != null && value.equalsIgnoreCase(field.equals("email") ? a.email : a.uuid))
                return a;
        return null;
    }

    private void mail(String uuid, String email) {
        String code = String.format("%06d", random.nextInt(1000000));
        temps.put(uuid, new String[]{email, code});
        String text = "mail to " + email + ": validation code " + code;
        outbox.add(text);
        System.out.println(text);
    }

    private Reply register(JsonObject b) {
        String email = str(b, "email"), uuid = str(b, "uuid");
        if (active("uuid", uuid) != null)
            return new Reply(400, detail("Account already exists"));
        String[] temp = temps.get(uuid);
        if (temp != null && temp[0].equals(email))
            return new Reply(400, detail("TempAccount already exists"));
        mail(uuid, email);
        return new Reply(201, b);
    }

    private Reply resend(JsonObject b) {
        String[] temp = temps.get(str(b, "uuid"));
        if (temp == null || !temp[0].equals(str(b, "email")))
            return new Reply(400, detail("No such TempAccount"));
        mail(str(b, "uuid"), temp[0]);
        return new Reply(204, null);
    }

    private Reply checkExistence(Map<String, String> q) {
        Account a = active("uuid", q.get("uuid"));
        if (a == null || !a.password.equals(q.get("password")))
            return new Reply(403, detail("Not registered"));
        a.gcm = q.get("gcm_reg_id");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("username", a.username);
        out.put("email", a.email);
        return new Reply(200, out);
    }

    private Reply search(JsonObject b) {
        List<Object> found = new ArrayList<>();
        String field = b.has("emails") ? "emails" : "uuids";
        for (JsonElement e : b.getAsJsonArray(field)) {
            Account a = active(field.equals("emails") ? "email" : "uuid", e.getAsString());
            if (a != null) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("uuid", a.uuid);
                info.put("public_key", a.publicKey);
                info.put("app_username", a.appName);
                info.put("email", a.email);
                found.add(info);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("accounts", found);
        return new Reply(200, out);
    }

    /** The e-mail's other accounts become ghosts: admins of their locks hear of it. */
    private Reply validate(JsonObject b) {
        String uuid = str(b, "uuid");
        String[] temp = temps.get(uuid);
        if (temp == null || !temp[0].equals(str(b, "email")) || !temp[1].equals(str(b, "code")))
            return new Reply(400, detail("Validation not correct"));
        temps.remove(uuid);
        Account ghost;
        while ((ghost = active("email", temp[0])) != null) {
            ghost.active = false;
            tellAdminsOfClient(ghost, "CLIENT_BECOME_GHOST_ON_SERVER");
        }
        Account a = new Account();
        a.id = nextId++;
        a.username = "user" + a.id;
        a.email = temp[0];
        a.uuid = uuid;
        a.password = str(b, "password");
        a.publicKey = str(b, "public_key") == null ? "" : str(b, "public_key");
        a.gcm = str(b, "gcm_reg_id");
        a.appName = str(b, "app_username") == null ? "" : str(b, "app_username");
        accounts.add(a);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("username", a.username);
        return new Reply(201, out);
    }

    private Reply token(JsonObject b) {
        for (Account a : accounts)
            if (a.active && a.username.equals(str(b, "username")) && a.password.equals(str(b, "password"))) {
                if (a.token == null) {
                    byte[] token = new byte[20];
                    random.nextBytes(token);
                    a.token = hex(token);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("token", a.token);
                return new Reply(200, out);
            }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("non_field_errors", new String[]{"Unable to log in with provided credentials."});
        return new Reply(400, out);
    }

    private Reply confirmGhost(JsonObject b) {
        for (Account a : accounts)
            if (!a.active && a.email.equals(str(b, "email")) && a.uuid.equalsIgnoreCase(str(b, "uuid"))
                    && a.password.equals(str(b, "password"))) {
                tellAdminsOfClient(a, "CLIENT_BECOME_GHOST_ON_APP");
                return new Reply(204, null);
            }
        return new Reply(400, detail("No such ghost"));
    }

    private void tellAdminsOfClient(Account client, String operation) {
        for (Client c : clients)
            if (c.account == client && c.active && c.lock.admin != client)
                emit(c.lock.admin, operation, client, c.lock, null);
    }

    private Reply updateAccount(Account me, JsonObject b) {
        if (str(b, "gcm_reg_id") != null)
            me.gcm = str(b, "gcm_reg_id");
        if (str(b, "app_username") != null)
            me.appName = str(b, "app_username");
        List<Account> peers = new ArrayList<>();
        for (Client c : clients) {
            Account peer = c.account == me ? c.lock.admin : c.lock.admin == me ? c.account : null;
            if (peer != null && peer != me && !peers.contains(peer))
                peers.add(peer);
        }
        for (Account peer : peers)
            emit(peer, "UPDATE_ACCOUNT", me, null, null);
        return new Reply(200, new JsonObject());
    }

    private Reply basicInfo() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Japan"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("public_key", hex(key.getPublic().getEncoded()));
        out.put("current_time", f.format(new Date()));
        return new Reply(200, out);
    }

    // ------------------------------------------------------------------ locks and clients

    /** The rolling number comes encrypted with the server's public key; the old admin gets it. */
    private Reply claim(Account me, JsonObject b) throws Exception {
        String rolling;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
            rolling = new String(rsa.doFinal(unhex(str(b, "rolling_number"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new Reply(400, detail("Not valid rolling number"));
        }
        String DID = str(b, "DID");
        Lock lock = locks.get(DID);
        if (lock == null) {
            lock = new Lock();
            lock.DID = DID;
            locks.put(DID, lock);
        } else if (lock.admin != me) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("message", rolling);
            emit(lock.admin, "CLAIM_LOCK", me, lock, extra);
        }
        lock.admin = me;
        lock.name = str(b, "name");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("latest_seq_number", lock.latestSeq);
        return new Reply(201, out);
    }

    private Lock adminLock(Account me, String DID) {
        Lock lock = locks.get(DID);
        return lock != null && lock.admin == me ? lock : null;
    }

    private Reply updateLock(Account me, JsonObject b) {
        Lock lock = adminLock(me, str(b, "DID"));
        if (lock == null)
            return new Reply(403, detail("No such lock"));
        lock.name = str(b, "name");
        for (Client c : clients)
            if (c.lock == lock && c.active)
                emit(c.account, "UPDATE_LOCK", me, lock, null);
        return new Reply(200, new JsonObject());
    }

    private Reply queryLock(Account me, String DID) {
        Lock lock = locks.get(DID);
        boolean allowed = lock != null && lock.admin == me;
        for (Client c : clients)
            allowed |= c.lock == lock && c.account == me;
        if (!allowed)
            return new Reply(403, detail("No such lock"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("DID", lock.DID);
        out.put("name", lock.name);
        return new Reply(200, out);
    }

    private static Map<String, Object> json(Client c) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", c.id);
        out.put("DID", c.lock.DID);
        out.put("account_uuid", c.account.uuid);
        out.put("account_email", c.account.email);
        out.put("is_active", c.active);
        return out;
    }

    private Reply sync(Account me, JsonObject b) {
        Lock lock = adminLock(me, str(b, "DID"));
        if (lock == null)
            return new Reply(403, detail("No such lock"));
        List<String> notRegistered = new ArrayList<>(), ghosts = new ArrayList<>();
        List<Object> active = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("uuids")) {
            String uuid = e.getAsString();
            Account a = active("uuid", uuid);
            if (a != null) {
                for (Client c : clients)
                    if (c.lock == lock && c.account == a && c.active)
                        active.add(json(c));
                continue;
            }
            boolean known = false;
            for (Account any : accounts)
                known |= any.uuid.equalsIgnoreCase(uuid);
            (known ? ghosts : notRegistered).add(uuid);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("not_registered", notRegistered);
        out.put("ghost_clients", ghosts);
        out.put("active_clients", active);
        out.put("server_activate", new ArrayList<>());
        out.put("server_auto_add", new ArrayList<>());
        out.put("server_inactivate", new ArrayList<>());
        return new Reply(200, out);
    }

    private Client clientOf(Lock lock, Account account) {
        for (Client c : clients)
            if (c.lock == lock && c.account == account)
                return c;
        return null;
    }

    private Reply createClient(Account me, JsonObject b) {
        Lock lock = adminLock(me, str(b, "DID"));
        if (lock == null)
            return new Reply(403, detail("No such lock"));
        Account a = active("email", str(b, "account"));
        if (a == null)
            return new Reply(400, detail("No such account"));
        Client c = clientOf(lock, a);
        if (c != null)
            return new Reply(200, detail("This client has already been added"));
        c = new Client();
        c.id = nextId++;
        c.lock = lock;
        c.account = a;
        clients.add(c);
        emit(a, "ADD_CLIENT", me, lock, null);
        return new Reply(201, json(c));
    }

    private Reply listClients(Account me, String DID) {
        List<Object> out = new ArrayList<>();
        for (Client c : clients)
            if (c.lock.admin == me && (DID == null || c.lock.DID.equals(DID)))
                out.add(json(c));
        return new Reply(200, out);
    }

    /** The admin's alert_inactive / confirm_client and the client's answers to them. */
    private Reply clientAction(Account me, int id, String action, Map<String, String> q) {
        Client c = null;
        for (Client each : clients)
            if (each.id == id)
                c = each;
        if (c == null)
            return new Reply(404, detail("Not found."));
        boolean admin = c.lock.admin == me, client = c.account == me;
        Map<String, Object> extra = new HashMap<>();
        extra.put("seq_number", q.get("seq_number"));
        switch (action) {
            case "alert_inactive":
                if (!admin) break;
                raiseSeq(c.lock, q.get("seq_number"));
                extra.put("action_url", base + "/api/client/" + id + "/set_inactive/");
                emit(c.account, "DELETE_CLIENT", me, c.lock, extra);
                return new Reply(200, json(c));
            case "confirm_client":
                if (!admin) break;
                raiseSeq(c.lock, q.get("seq_number"));
                extra.put("roll_number", q.get("roll_number"));
                extra.put("roll_number_v2", q.get("roll_number_v2"));
                extra.put("action_url", base + "/api/client/" + id + "/confirm_client_result/");
                emit(c.account, "CONFIRM_CLIENT", me, c.lock, extra);
                return new Reply(200, json(c));
            case "set_active":
            case "set_inactive":
                if (!client) break;
                c.active = action.equals("set_active");
                emit(c.lock.admin, c.active ? "ADD_CLIENT_ACCEPTED" : q.get("operation"), me, c.lock, extra);
                return new Reply(200, json(c));
            case "confirm_client_result":
                if (!client) break;
                extra.put("message", q.get("result"));
                extra.put("roll_number", q.get("roll_number"));
                extra.put("roll_number_v2", q.get("roll_number_v2"));
                emit(c.lock.admin, "CONFIRM_CLIENT_RESULT", me, c.lock, extra);
                return new Reply(200, json(c));
        }
        return new Reply(403, detail("You do not have permission to perform this action."));
    }

    private static void raiseSeq(Lock lock, String seq) {
        try {
            lock.latestSeq = Math.max(lock.latestSeq, Integer.parseInt(seq));
        } catch (NumberFormatException e) {
            // no number, nothing to raise
        }
    }

    // ------------------------------------------------------------------ credentials and logs

    private Reply createOta(Account me, JsonObject b) {
        Lock lock = adminLock(me, str(b, "DID"));
        if (lock == null)
            return new Reply(403, detail("No such lock"));
        Client c = clientOf(lock, active("email", str(b, "client_email")));
        if (c == null)
            return new Reply(400, detail("No such client"));
        for (Ota o : otas)
            if (o.client == c && o.seq.equals(str(b, "seq_number")))
                return new Reply(409, detail("OTA already exists"));
        Ota o = new Ota();
        o.id = nextId++;
        o.client = c;
        o.seq = str(b, "seq_number");
        o.fields = new LinkedHashMap<>();
        o.fields.put("DID", lock.DID);
        o.fields.put("uuid", me.uuid);
        o.fields.put("client", c.id);
        for (String k : new String[]{"lock_name", "ENC_DATA", "version", "message"})
            o.fields.put(k, str(b, k));
        otas.add(o);
        raiseSeq(lock, o.seq);
        Map<String, Object> extra = new HashMap<>();
        extra.put("seq_number", o.seq);
        extra.put("message", str(b, "message"));
        extra.put("version", str(b, "version"));
        extra.put("lock_name", str(b, "lock_name"));
        extra.put("action_url", base + "/api/ota/" + o.id + "/");
        emit(c.account, str(b, "operation"), me, lock, extra);
        return new Reply(201, o.fields);
    }

    private Reply ota(Account me, int id, boolean received, Map<String, String> q) {
        for (Ota o : otas)
            if (o.id == id && o.client.account == me) {
                if (!received)
                    return new Reply(200, o.fields);
                Map<String, Object> extra = new HashMap<>();
                extra.put("seq_number", q.get("seq_number"));
                extra.put("message", q.get("access_right"));
                emit(o.client.lock.admin, "UPDATE_CREDENTIAL_RECEIVED", me, o.client.lock, extra);
                return new Reply(200, o.fields);
            }
        return new Reply(404, detail("Not found."));
    }

    private Reply createLog(Account me, JsonObject b) {
        Lock lock = locks.get(str(b, "DID"));
        if (lock == null)
            return new Reply(400, detail("No such lock"));
        LogRecord l = new LogRecord();
        l.id = nextId++;
        l.lock = lock;
        l.uploader = me;
        l.fields = new LinkedHashMap<>();
        for (String k : LOG_FIELDS)
            l.fields.put(k, str(b, k));
        logs.add(l);
        if (lock.admin != me) {
            Map<String, Object> extra = new HashMap<>();
            extra.put("action_url", base + "/api/log/" + l.id + "/");
            emit(lock.admin, "ADD_LOG", me, lock, extra);
        }
        return new Reply(201, l.fields);
    }

    private List<Object> logsOf(Account me) {
        List<Object> out = new ArrayList<>();
        for (LogRecord l : logs)
            if (l.uploader == me || l.lock.admin == me)
                out.add(l.fields);
        return out;
    }

    private Reply log(Account me, int id) {
        for (LogRecord l : logs)
            if (l.id == id && (l.uploader == me || l.lock.admin == me))
                return new Reply(200, l.fields);
        return new Reply(404, detail("Not found."));
    }

    private Reply latestFirmware(String model) {
        String[] f = firmware.get(model);
        if (f == null)
            return new Reply(404, detail("Not found."));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("version", f[0]);
        out.put("model", model);
        out.put("file_url", base + "/media/firmware/" + model + "-" + f[0] + ".bin");
        out.put("description", f[1]);
        return new Reply(200, out);
    }

    // ------------------------------------------------------------------ events

    /** Records an event for the account and the push GCM would carry to its phone. */
    private void emit(Account to, String operation, Account sender, Lock lock, Map<String, Object> extra) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("Japan"));
        Event e = new Event();
        e.id = nextId++;
        e.to = to;
        e.json = new LinkedHashMap<>();
        e.json.put("id", e.id);
        e.json.put("operation", operation);
        e.json.put("created", f.format(new Date()));
        e.json.put("is_read", false);
        e.json.put("valid", true);
        if (lock != null) {
            e.json.put("DID", lock.DID);
            e.json.put("lock_name", lock.name);
        }
        e.json.put("sender", sender.id);
        e.json.put("sender_uuid", sender.uuid);
        e.json.put("sender_email", sender.email);
        e.json.put("sender_name", sender.appName);
        e.json.put("account", to.id);
        e.json.put("account_uuid", to.uuid);
        e.json.put("account_email", to.email);
        if (extra != null)
            e.json.putAll(extra);
        events.add(e);
        if (to.gcm != null && !to.gcm.isEmpty())
            pushes.add(new Push("{\"event_url\":\"/api/event/" + e.id + "/\"}"));
    }

    private List<Object> eventsOf(Account me, String isRead) {
        List<Object> out = new ArrayList<>();
        for (Event e : events)
            if (e.to == me && (isRead == null || e.json.get("is_read").toString().equalsIgnoreCase(isRead)))
                out.add(e.json);
        return out;
    }

    private Reply event(Account me, int id, String method, JsonObject b) {
        for (Event e : events)
            if (e.id == id && e.to == me) {
                if (method.equals("PATCH") && b.has("is_read"))
                    e.json.put("is_read", b.get("is_read").getAsBoolean());
                return new Reply(200, e.json);
            }
        return new Reply(404, detail("Not found."));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
