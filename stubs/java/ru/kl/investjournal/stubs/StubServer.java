/*
 * STAND-IN, not part of the app: one process that answers, on this machine, for every outside
 * server the app names — the app's own server (primary/backup/mirror.example), api.mexc.com,
 * www.cbr-xml-daily.ru, api.bestchange.ru/.com, www.okx.com, api.binance.com (HTTPS on
 * 127.0.0.1:443) and TradingView's chart WebSocket (WSS on 127.0.0.2:443). stubs/hosts maps the
 * names to those addresses. Every answer is computed from the request and from the JSON state
 * file given as the first argument, reread on each request (its fields: README, "Stand-ins").
 * Run it with stubs/server; it exits by itself after 20 idle minutes.
 */
package ru.kl.investjournal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    static String statePath;
    static final AtomicLong seq = new AtomicLong(1000);
    static volatile long lastUsed = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        statePath = args[0];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", StubServer::handle);
        https.start();

        TvServer tv = new TvServer(new InetSocketAddress("127.0.0.2", 443));
        tv.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        tv.setReuseAddr(true);
        tv.start();
        System.out.println("stub server ready");
        while (System.currentTimeMillis() - lastUsed < 20 * 60000L) Thread.sleep(10000);
        System.exit(0);
    }

    static JSONObject state() {
        try { return new JSONObject(new String(Files.readAllBytes(Paths.get(statePath)), StandardCharsets.UTF_8)); }
        catch (Exception e) { return new JSONObject(); }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && raw.length() > 0) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        return q;
    }

    static void handle(HttpExchange ex) {
        lastUsed = System.currentTimeMillis();
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            URI u = ex.getRequestURI();
            JSONObject st = state();
            log(host + " " + ex.getRequestMethod() + " " + u.getRawPath());
            // Недоступный хост: соединение рвётся без ответа
            JSONArray down = st.optJSONArray("down");
            for (int i = 0; down != null && i < down.length(); i++) if (host.equals(down.optString(i))) { ex.close(); return; }
            JSONObject status = st.optJSONObject("status");
            if (status != null && status.has(host)) { send(ex, status.getInt(host), "{\"error\":\"status from state\"}"); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(u.getRawQuery());
            String path = u.getRawPath();
            if (host.endsWith(".example")) app(ex, st, path, q);
            else if (host.equals("api.mexc.com")) mexc(ex, st, path, q);
            else if (host.equals("www.cbr-xml-daily.ru") && st.has("cbr"))
                send(ex, 200, new JSONObject().put("Valute", new JSONObject().put("USD", new JSONObject().put("Value", st.getDouble("cbr")))).toString());
            else if (host.startsWith("api.bestchange.") && path.equals("/info.zip") && st.has("bestchange")) bestchange(ex, st.getJSONObject("bestchange"));
            else if (host.endsWith("okx.com")) okx(ex, st, new String(body, StandardCharsets.UTF_8));
            else if (host.endsWith("binance.com")) binance(ex, st, path, u.getRawQuery());
            else send(ex, 404, "{}");
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "{}"); } catch (Exception ignore) {}
        }
    }

    static synchronized void log(String line) {
        try { Files.write(Paths.get(statePath + ".log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); }
        catch (Exception ignore) {}
    }

    static void send(HttpExchange ex, int code, String text) throws Exception { send(ex, code, text.getBytes(StandardCharsets.UTF_8), "application/json"); }

    static void send(HttpExchange ex, int code, byte[] b, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static JSONArray last(JSONArray rows, int limit) {
        JSONArray out = new JSONArray();
        if (rows != null) for (int i = Math.max(0, rows.length() - limit); i < rows.length(); i++) out.put(rows.opt(i));
        return out;
    }

    // --- the app's server ---

    static void app(HttpExchange ex, JSONObject st, String path, Map<String, String> q) throws Exception {
        switch (path) {
            case "/v1/stream": stream(ex, st, q.getOrDefault("s", "")); return;
            case "/v1/alerts/events": {
                if (!("Bearer " + st.optString("token", "-")).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "{}"); return; }
                long since = Long.parseLong(q.getOrDefault("since", "0"));
                JSONArray evs = st.optJSONArray("events"), out = new JSONArray();
                if (evs != null) for (int i = 0; i < evs.length(); i++) if (evs.getJSONObject(i).optLong("at") > since) out.put(evs.get(i));
                send(ex, 200, new JSONObject().put("events", out).toString());
                return;
            }
            case "/v1/liq": {
                JSONArray all = st.optJSONArray("liq"); if (all == null) all = new JSONArray();
                long after = Long.parseLong(q.getOrDefault("after", "0")), lastId = 0;
                int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
                double min = Double.parseDouble(q.getOrDefault("min", "0"));
                List<Object> hit = new ArrayList<>();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = all.getJSONObject(i);
                    lastId = Math.max(lastId, e.getLong("id"));
                    if (e.getLong("id") > after && e.optDouble("usd") >= min) hit.add(e);
                }
                // без after — последние limit записей, с after — первые limit новых
                List<Object> items = q.containsKey("after") ? hit.subList(0, Math.min(limit, hit.size())) : hit.subList(Math.max(0, hit.size() - limit), hit.size());
                send(ex, 200, new JSONObject().put("last", lastId).put("more", q.containsKey("after") && hit.size() > limit)
                        .put("items", new JSONArray(items)).toString());
                return;
            }
            case "/v1/markets": {
                JSONObject m = st.optJSONObject("markets"); JSONArray items = new JSONArray();
                if (m != null) for (String id : new String[]{"difficulty", "etf"})
                    if (m.has(id)) items.put(new JSONObject().put("id", id).put("summary", m.get(id)));
                send(ex, 200, new JSONObject().put("items", items).toString());
                return;
            }
            case "/v1/candles": {
                JSONObject c = st.optJSONObject("candles");
                send(ex, 200, new JSONObject().put("candles", last(c == null ? null : c.optJSONArray(q.get("s")), Integer.parseInt(q.getOrDefault("limit", "100")))).toString());
                return;
            }
            case "/v1/relay": {
                HttpURLConnection c = (HttpURLConnection) new URL(q.get("u")).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(8000);
                int code = c.getResponseCode();
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                send(ex, code, in == null ? new byte[0] : in.readAllBytes(), String.valueOf(c.getContentType()));
                return;
            }
            case "/v1/app/latest":
                if (st.has("latest")) send(ex, 200, st.getJSONObject("latest").toString()); else send(ex, 404, "{}");
                return;
            default: send(ex, 404, "{}");
        }
    }

    /** Server-sent events: the state's alert events once, then prices (or stale) and a keep-alive every half second, for 30 s. */
    static void stream(HttpExchange ex, JSONObject st0, String syms) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            boolean first = true;
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; first = false) {
                JSONObject st = state();
                StringBuilder sb = new StringBuilder();
                if (st.optBoolean("stale")) sb.append("event: stale\ndata: {}\n\n");
                else {
                    JSONObject p = new JSONObject(), prices = st.optJSONObject("prices");
                    for (String s : syms.split(",")) if (prices != null && prices.has(s)) p.put(s, price(prices, s)[0]);
                    sb.append("event: prices\ndata: ").append(new JSONObject().put("t", System.currentTimeMillis()).put("p", p)).append("\n\n");
                }
                JSONArray evs = st.optJSONArray("events");
                if (first && evs != null) for (int i = 0; i < evs.length(); i++) sb.append("event: alert\ndata: ").append(evs.get(i)).append("\n\n");
                sb.append(": keep-alive\n\n");
                os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                os.flush();
                lastUsed = System.currentTimeMillis();
                Thread.sleep(500);
            }
        }
    }

    /** {last, open} of a symbol; the state gives a number (open = last) or {"last", "open"}. */
    static double[] price(JSONObject prices, String sym) {
        JSONObject o = prices.optJSONObject(sym);
        if (o != null) return new double[]{o.optDouble("last"), o.optDouble("open", o.optDouble("last"))};
        return new double[]{prices.optDouble(sym), prices.optDouble(sym)};
    }

    // --- MEXC ---

    static void mexc(HttpExchange ex, JSONObject st, String path, Map<String, String> q) throws Exception {
        String sym = q.getOrDefault("symbol", "");
        JSONObject prices = st.optJSONObject("prices"), klines = st.optJSONObject("klines");
        if (path.equals("/api/v3/ticker/24hr") && prices != null && prices.has(sym)) {
            double[] p = price(prices, sym);
            // Only symbol, lastPrice and openPrice come back, as strings; MEXC's 24-hour ticker
            // also carries volume, high, low and other fields, which this stub leaves out.
            send(ex, 200, new JSONObject().put("symbol", sym).put("lastPrice", String.valueOf(p[0])).put("openPrice", String.valueOf(p[1])).toString());
        } else if (path.equals("/api/v3/klines") && klines != null && klines.has(sym)) {
            // The interval parameter is never read here, while MEXC requires it and builds bars of
            // that interval.
            JSONArray rows = last(klines.getJSONArray(sym), Integer.parseInt(q.getOrDefault("limit", "500"))), out = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i), k = new JSONArray().put(r.getLong(0));
                for (int j = 1; j <= 4; j++) k.put(String.valueOf(r.getDouble(j)));
                // Each row gets volume and quote volume "0" and a close time of open plus 59999
                // ms, so every bar looks one minute long whatever interval was asked, unlike MEXC,
                // which fills volumes from trades and close times from the interval.
                out.put(k.put("0").put(r.getLong(0) + 59999).put("0"));
            }
            send(ex, 200, out.toString());
        } else send(ex, 400, "{\"code\":-1121,\"msg\":\"Invalid symbol.\"}");
    }

    // --- BestChange: a zip of .dat files in windows-1251 ---

    static void bestchange(HttpExchange ex, JSONObject bc) throws Exception {
        Charset cp = Charset.forName("windows-1251");
        StringBuilder cy = new StringBuilder(), codes = new StringBuilder(), exch = new StringBuilder(), rates = new StringBuilder();
        JSONArray c = bc.optJSONArray("currencies"), e = bc.optJSONArray("exchangers"), r = bc.optJSONArray("rates");
        for (int i = 0; c != null && i < c.length(); i++) {
            JSONObject o = c.getJSONObject(i);
            cy.append(o.getInt("id")).append(";0;").append(o.getString("name")).append("\r\n");
            if (o.has("code")) codes.append(o.getInt("id")).append(';').append(o.getString("code")).append("\r\n");
        }
        for (int i = 0; e != null && i < e.length(); i++) exch.append(e.getJSONObject(i).getInt("id")).append(';').append(e.getJSONObject(i).getString("name")).append("\r\n");
        for (int i = 0; r != null && i < r.length(); i++) {
            JSONArray row = r.getJSONArray(i);
            for (int j = 0; j < row.length(); j++) rates.append(j > 0 ? ";" : "").append(row.get(j));
            rates.append("\r\n");
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            String[][] files = {{"bm_cy.dat", cy.toString()}, {"bm_cycodes.dat", codes.toString()}, {"bm_exch.dat", exch.toString()}, {"bm_rates.dat", rates.toString()}};
            for (String[] f : files) { z.putNextEntry(new ZipEntry(f[0])); z.write(f[1].getBytes(cp)); z.closeEntry(); }
        }
        send(ex, 200, bo.toByteArray(), "application/zip");
    }

    // --- exchanges: the key and the HMAC signature are checked as the exchanges do ---

    static byte[] hmac(String secret, String text) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return m.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    static void okx(HttpExchange ex, JSONObject st, String body) throws Exception {
        JSONObject keys = st.optJSONObject("keys");
        String key = ex.getRequestHeaders().getFirst("OK-ACCESS-KEY");
        JSONObject k = keys == null || key == null ? null : keys.optJSONObject(key);
        String ts = String.valueOf(ex.getRequestHeaders().getFirst("OK-ACCESS-TIMESTAMP"));
        String want = k == null ? "" : Base64.getEncoder().encodeToString(hmac(k.getString("secret"), ts + ex.getRequestMethod() + ex.getRequestURI().toString() + body));
        // The timestamp header only enters the signed text and its age is never checked, whereas
        // OKX rejects a request whose timestamp is more than 30 seconds off its clock.
        if (k == null || !k.optString("pass").equals(ex.getRequestHeaders().getFirst("OK-ACCESS-PASSPHRASE"))
                || !want.equals(ex.getRequestHeaders().getFirst("OK-ACCESS-SIGN"))) {
            send(ex, 401, "{\"code\":\"50113\",\"msg\":\"Invalid Sign\",\"data\":[]}");
            return;
        }
        JSONObject d = new JSONObject().put("path", ex.getRequestURI().toString());
        // Any correctly signed POST gets a fresh order id and a success code, with the body echoed
        // back and none of its fields checked, unlike OKX, which validates the order before
        // accepting it.
        if ("POST".equals(ex.getRequestMethod())) d.put("ordId", String.valueOf(seq.incrementAndGet())).put("sCode", "0").put("req", new JSONObject(body));
        else d.put("balance", k.opt("balance"));
        send(ex, 200, new JSONObject().put("code", "0").put("data", new JSONArray().put(d)).toString());
    }

    static void binance(HttpExchange ex, JSONObject st, String path, String raw) throws Exception {
        long now = System.currentTimeMillis() + st.optLong("binanceOffset", 0);
        if (path.equals("/api/v3/time")) { send(ex, 200, new JSONObject().put("serverTime", now).toString()); return; }
        JSONObject keys = st.optJSONObject("keys");
        String key = ex.getRequestHeaders().getFirst("X-MBX-APIKEY");
        JSONObject k = keys == null || key == null ? null : keys.optJSONObject(key);
        if (k == null) { send(ex, 401, "{\"code\":-2015,\"msg\":\"Invalid API-key\"}"); return; }
        // Only the query string is signed and parsed; the request body is ignored here, while
        // Binance also takes and signs parameters sent in a POST body.
        int at = raw == null ? -1 : raw.lastIndexOf("&signature=");
        String signed = at < 0 ? "" : raw.substring(0, at);
        StringBuilder hex = new StringBuilder();
        for (byte b : hmac(k.getString("secret"), signed)) hex.append(String.format("%02x", b & 0xff));
        if (at < 0 || !hex.toString().equals(raw.substring(at + 11))) { send(ex, 401, "{\"code\":-1022,\"msg\":\"Signature for this request is not valid.\"}"); return; }
        Map<String, String> q = query(signed);
        long ts = Long.parseLong(q.getOrDefault("timestamp", "0"));
        // recvWindow is used as given with no upper limit, whereas Binance refuses a recvWindow
        // above 60000.
        if (ts >= now + 1000 || now - ts > Long.parseLong(q.getOrDefault("recvWindow", "5000"))) {
            send(ex, 400, "{\"code\":-1021,\"msg\":\"Timestamp for this request is outside of the recvWindow.\"}");
            return;
        }
        JSONObject out = new JSONObject().put("path", path).put("params", new JSONObject(q));
        if (path.equals("/api/v3/account")) out.put("balances", k.opt("balance"));
        // Every signed non-GET request is reported FILLED with a new id from the shared counter,
        // without the checks of symbol, side, quantity or balance that Binance makes.
        if (!"GET".equals(ex.getRequestMethod())) out.put("orderId", seq.incrementAndGet()).put("status", "FILLED");
        send(ex, 200, out.toString());
    }

    // --- TradingView's chart WebSocket ---

    static String frame(String p) { return "~m~" + p.length() + "~m~" + p; }

    static class TvServer extends WebSocketServer {
        TvServer(InetSocketAddress a) { super(a); }

        @Override public void onOpen(WebSocket ws, ClientHandshake h) {
            lastUsed = System.currentTimeMillis();
            ws.setAttachment(new JSONObject());
            ws.send(frame("{\"session_id\":\"stub\",\"timestamp\":" + System.currentTimeMillis() / 1000 + "}"));
            ws.send(frame("~h~1"));
        }

        /** Bars go out once the series is asked for and the heartbeat has come back. */
        @Override public void onMessage(WebSocket ws, String text) {
            JSONObject s = ws.getAttachment();
            try {
                int i = 0;
                while (text.startsWith("~m~", i)) {
                    int j = text.indexOf("~m~", i + 3), len = Integer.parseInt(text.substring(i + 3, j));
                    String p = text.substring(j + 3, j + 3 + len);
                    i = j + 3 + len;
                    if (p.equals("~h~1")) { s.put("hb", true); continue; }
                    JSONObject m = new JSONObject(p);
                    JSONArray a = m.getJSONArray("p");
                    if (m.getString("m").equals("resolve_symbol")) s.put("sym", new JSONObject(a.getString(2).substring(1)).getString("symbol"));
                    if (m.getString("m").equals("create_series")) s.put("cs", a.getString(0)).put("limit", a.getInt(5));
                }
                if (!s.optBoolean("hb") || !s.has("cs") || s.optBoolean("sent")) return;
                s.put("sent", true);
                JSONObject tv = state().optJSONObject("tv");
                String cs = s.getString("cs"), sym = s.optString("sym");
                if (tv == null || !tv.has(sym)) {
                    ws.send(frame(new JSONObject().put("m", "symbol_error").put("p", new JSONArray().put(cs).put("sds_sym_1").put("invalid symbol")).toString()));
                    return;
                }
                JSONArray rows = last(tv.getJSONArray(sym), s.getInt("limit")), bars = new JSONArray();
                for (int k = 0; k < rows.length(); k++) {
                    JSONArray r = rows.getJSONArray(k);
                    bars.put(new JSONObject().put("i", k).put("v", new JSONArray().put(r.getLong(0) / 1000).put(r.get(1)).put(r.get(2)).put(r.get(3)).put(r.get(4)).put(0)));
                }
                ws.send(frame(new JSONObject().put("m", "symbol_resolved").put("p", new JSONArray().put(cs).put("sds_sym_1").put(new JSONObject().put("name", sym))).toString()));
                ws.send(frame(new JSONObject().put("m", "timescale_update").put("p", new JSONArray().put(cs).put(new JSONObject().put("sds_1", new JSONObject().put("s", bars)))).toString()));
                ws.send(frame(new JSONObject().put("m", "series_completed").put("p", new JSONArray().put(cs).put("sds_1").put("streaming")).toString()));
            } catch (Exception e) {
                ws.send(frame("{\"m\":\"protocol_error\",\"p\":[\"" + e.getMessage() + "\"]}"));
            }
        }

        @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket ws, Exception e) { e.printStackTrace(); }
        @Override public void onStart() {}
    }
}
