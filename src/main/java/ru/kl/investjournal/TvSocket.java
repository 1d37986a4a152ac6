/*
 * Fetches bars of an index or a tv-backed series over TradingView's chart WebSocket, as an
 * unauthorised user. Frames are "~m~<length>~m~<payload>"; a "~h~N" payload is a heartbeat that is
 * sent back. The session asks for one series, collects the bars of timescale_update messages until
 * series_completed, and closes. Bars come back oldest first as {time ms, open, high, low, close}.
 */
package ru.kl.investjournal;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

final class TvSocket {

    static final String URL = "wss://data.tradingview.com/socket.io/websocket";

    /**
     * Returns bars oldest first because the TreeMap is keyed by bar time in ms. The wait is in two
     * steps, connect and completion, each up to timeoutMs, so a call can take about twice
     * timeoutMs. A recorded error is thrown only when no bar arrived; otherwise the bars gathered
     * so far are returned.
     */
    static List<double[]> fetch(String url, final String symbol, final String tf, final int limit, int timeoutMs) throws Exception {
        // Session id unique to each call: "cs_" plus System.nanoTime() in base 36.
        final String cs = "cs_" + Long.toString(System.nanoTime(), 36);
        // Read by the socket thread and the caller, so each access locks on the map; a bar resent
        // with the same time replaces the earlier one.
        final TreeMap<Long, double[]> bars = new TreeMap<>();
        // One-element array so the anonymous client can write it; the last writer wins.
        final String[] error = new String[1];
        // Released by completion, a protocol error, a close or a socket error; further countDown
        // calls do nothing.
        final CountDownLatch done = new CountDownLatch(1);
        WebSocketClient ws = new WebSocketClient(new URI(url)) {
            @Override public void onOpen(ServerHandshake h) {
                // The four messages go in protocol order: auth, session, symbol alias, then
                // series.
                send(frame(msg("set_auth_token", "unauthorized_user_token")));
                send(frame(msg("chart_create_session", cs, "")));
                // JSONObject.quote escapes any quotes in the symbol so the spec stays valid JSON.
                send(frame(msg("resolve_symbol", cs, "sds_sym_1",
                        "={\"symbol\":" + JSONObject.quote(symbol) + ",\"adjustment\":\"splits\"}")));
                // The series id "sds_1" is the key addBars looks up in each update.
                send(frame(msg("create_series", cs, "sds_1", "s1", "sds_sym_1", tf, limit, "")));
            }
            @Override public void onMessage(String text) {
                for (String p : payloads(text)) {
                    // A heartbeat is framed again and echoed.
                    if (p.startsWith("~h~")) { send(frame(p)); continue; }
                    try {
                        JSONObject m = new JSONObject(p);
                        String name = m.optString("m");
                        // getJSONArray throws when "p" is absent; the catch below then skips that
                        // message.
                        if ("timescale_update".equals(name)) addBars(m.getJSONArray("p"), bars);
                        else if ("series_completed".equals(name)) done.countDown();
                        else if ("symbol_error".equals(name) || "series_error".equals(name)
                                || "critical_error".equals(name) || "protocol_error".equals(name)) {
                            // Bars already collected are kept; fetch throws only if none arrived.
                            error[0] = name + " " + m.optJSONArray("p");
                            done.countDown();
                        }
                    } catch (Exception e) { /* приветствие сервера и прочее без "m" */ }
                }
            }
            @Override public void onClose(int code, String reason, boolean remote) {
                // The count is still 1 only before completion, so the close from the finally block
                // never overwrites an earlier result.
                if (done.getCount() > 0) { error[0] = "closed " + code + " " + reason; done.countDown(); }
            }
            // Overwrites any earlier error, even after completion.
            @Override public void onError(Exception e) { error[0] = String.valueOf(e); done.countDown(); }
        };
        ws.addHeader("Origin", "https://www.tradingview.com");
        // Zero turns off the library's ping-based lost-connection check.
        ws.setConnectionLostTimeout(0);
        try {
            if (!ws.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) throw new Exception("tv: no connection");
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new Exception("tv: timeout");
        } finally { ws.close(); }
        synchronized (bars) {
            // An error with bars present is not thrown; the partial series is returned.
            if (error[0] != null && bars.isEmpty()) throw new Exception("tv: " + error[0]);
            return new ArrayList<>(bars.values());
        }
    }

    // Бары приходят в секундах, ряды runChecks — в миллисекундах
    static void addBars(JSONArray p, TreeMap<Long, double[]> bars) {
        // Reads p[1].sds_1.s. If any level is missing, nothing is added.
        JSONObject series = p.optJSONObject(1);
        JSONObject s1 = series == null ? null : series.optJSONObject("sds_1");
        JSONArray s = s1 == null ? null : s1.optJSONArray("s");
        if (s == null) return;
        synchronized (bars) {
            for (int i = 0; i < s.length(); i++) {
                JSONArray v = s.optJSONObject(i) == null ? null : s.optJSONObject(i).optJSONArray("v");
                // A row needs at least time, open, high, low and close.
                if (v == null || v.length() < 5) continue;
                // Seconds to ms: a time of 120 gives 120000, which is both the key and element 0
                // of the bar.
                long t = (long) (v.optDouble(0) * 1000);
                bars.put(t, new double[]{t, v.optDouble(1), v.optDouble(2), v.optDouble(3), v.optDouble(4)});
            }
        }
    }

    /**
     * msg("a", "x", 1) gives {"m":"a","p":["x",1]}.
     */
    static String msg(String name, Object... params) {
        JSONArray p = new JSONArray();
        for (Object o : params) p.put(o);
        try { return new JSONObject().put("m", name).put("p", p).toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The length counts Java chars: frame("ab") is "~m~2~m~ab".
     */
    static String frame(String payload) { return "~m~" + payload.length() + "~m~" + payload; }

    /**
     * "~m~2~m~ab~m~4~m~~h~1" gives j=4 and len=2, so "ab", then i=9. Next comes len=4, so "~h~1",
     * and i=20 ends the loop.
     */
    static List<String> payloads(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (text.startsWith("~m~", i)) {
            int j = text.indexOf("~m~", i + 3);
            // A missing second marker ends parsing, and the rest of the text is dropped.
            if (j < 0) break;
            int len = Integer.parseInt(text.substring(i + 3, j));
            // A length past the end of the text is clipped to what arrived.
            out.add(text.substring(j + 3, Math.min(text.length(), j + 3 + len)));
            i = j + 3 + len;
        }
        return out;
    }
}
