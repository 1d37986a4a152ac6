/*
 * Reads the app server's live price stream (server-sent events) for AlertStreamService.
 * "prices" carries {"t": epoch ms, "p": {"SYM": price}}, "stale" says the server lost its upstream
 * feed, and "alert" carries one server event shaped as /v1/alerts/events gives it. A line that
 * starts with ':' is a keep-alive, a blank line ends an event, and unknown events are skipped.
 */
package ru.kl.investjournal;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class PriceStream {

    interface Sink {
        void prices(long ts, Map<String, Double> p);
        void stale();
        void alert(String json);
        /** Called after each event and keep-alive; any tells that something arrived. False stops reading. */
        boolean next(boolean any);
    }

    static void read(BufferedReader in, Sink sink) throws Exception {
        String event = null;
        StringBuilder data = null;
        boolean any = false;
        String ln;
        while ((ln = in.readLine()) != null) {
            if (ln.startsWith(":")) {
                if (!sink.next(true)) return;
                any = false;
                continue;
            }
            if (ln.length() > 0) {
                // "field: value" — один пробел после двоеточия не входит в значение
                int c = ln.indexOf(':');
                String field = c < 0 ? ln : ln.substring(0, c);
                String value = c < 0 ? "" : ln.substring(c + 1);
                if (value.startsWith(" ")) value = value.substring(1);
                if ("event".equals(field)) event = value;
                else if ("data".equals(field)) data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                any = true;
                continue;
            }
            // Пустая строка — конец события
            if (event != null || data != null) dispatch(event == null ? "message" : event, data == null ? "" : data.toString(), sink);
            event = null; data = null;
            if (!sink.next(any)) return;
            any = false;
        }
    }

    static void dispatch(String event, String data, Sink sink) throws Exception {
        if ("prices".equals(event)) {
            JSONObject o = new JSONObject(data);
            JSONObject p = o.optJSONObject("p");
            Map<String, Double> m = new HashMap<>();
            if (p != null) for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String k = it.next();
                double v = p.optDouble(k, Double.NaN);
                if (!Double.isNaN(v) && v > 0) m.put(k, v);
            }
            sink.prices(o.optLong("t", System.currentTimeMillis()), m);
        } else if ("stale".equals(event)) {
            sink.stale();
        } else if ("alert".equals(event)) {
            sink.alert(data);
        }
    }
}
