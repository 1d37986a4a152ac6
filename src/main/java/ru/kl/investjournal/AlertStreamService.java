/*
 * Keeps a foreground service running while the alert config asks for watching, and feeds live
 * prices from one server-sent-event stream into the alert checks. onStartCommand starts one worker
 * thread that runs loop. Each round, loop rereads alerts.json, builds the symbol set, and tries
 * the stream bases in turn through listen. Prices arrive in onPrices, which fills the ticks and
 * samples maps under lock. tick then passes copies of those maps to AlertJobService.runChecks, at
 * most every ten seconds. Writing watch-off.json, editing alerts.json or destroying the service
 * ends the current stream.
 */
package ru.kl.investjournal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground service that listens to one SSE price stream and runs alert checks on live ticks. */
public class AlertStreamService extends Service {
  static final String TAG = "KLWatch";
  static final int NOTIF_ID = 4202;
  static final String CHANNEL = "watch_silent";
  static final String OLD_CHANNEL = "watch";
  static final String ACTION_STOP = "ru.kl.investjournal.WATCH_STOP";
  /**
   * The lookahead limits the whole string to 2–25 characters: uppercase letters and digits, with
   * one optional parenthesised group. "BTCUSDT" matches and "btc" does not.
   */
  static final String SYM = "(?=.{2,25}$)[A-Z0-9]+(?:\\([A-Z0-9]+\\))?[A-Z0-9]*";
  static final String[] DEFAULT_BASES = {"https://primary.example", "https://mirror.example"};
  /**
   * Guards ticks and samples. The worker thread writes them, and snapshot readers copy them.
   */
  final Object lock = new Object();
  Thread worker;
  volatile boolean running;
  volatile HttpURLConnection conn;
  /**
   * Maps a symbol to {last price, open}. The open starts as NaN until refreshOpens fills it.
   */
  final Map<String, double[]> ticks = new HashMap<>();
  /**
   * Holds {timestamp ms, price} pairs per symbol, trimmed to 3000 entries and 26 hours in
   * onPrices.
   */
  final Map<String, List<double[]>> samples = new HashMap<>();
  /**
   * Candle cache keyed "sym:tf". Each value is {fetch time as Long, closes list, requested count as
   * Integer}.
   */
  final Map<String, Object[]> seeds = new HashMap<>();
  long lastCheck = 0;
  long lastEval = 0;
  long lastSlow = 0;
  long opensAt = 0;
  /**
   * Time the last prices arrived. Zero means the stream was flagged stale, so tick stops trusting
   * live ticks.
   */
  volatile long streamAt = 0;
  String status = "connecting";

  /**
   * Returns true only when there is no watch-off.json marker, alerts.json parses, "watch" is true
   * and "alerts" is non-empty. Any read or parse error gives false.
   */
  static boolean wanted(Context c) {
    try {
      File dir = Bridge.dataDir(c);
      if (Bridge.readFileIn(dir, "watch-off.json") != null) return false;
      String raw = Bridge.readFileIn(dir, "alerts.json");
      if (raw == null) return false;
      JSONObject o = new JSONObject(raw);
      JSONArray a = o.optJSONArray("alerts");
      return o.optBoolean("watch", false) && a != null && a.length() > 0;
    } catch (Exception e) { return false; }
  }

  /**
   * On API 26+ startForegroundService is required. The service must then call startForeground
   * promptly, which both onCreate and onStartCommand do.
   */
  static void apply(Context c) {
    try {
      Intent i = new Intent(c, AlertStreamService.class);
      if (wanted(c)) {
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
      } else {
        c.stopService(i);
      }
    } catch (Throwable t) {
      Log.w(TAG, "apply: " + t);
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    goForeground(null);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on every start command so that each startForegroundService request is answered with
    // startForeground, not only the first one.
    goForeground(null);
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // The marker makes wanted return false from now on, so neither apply nor loop restarts
      // watching while the file exists.
      Bridge.writeFileIn(Bridge.dataDir(this), "watch-off.json", String.valueOf(System.currentTimeMillis()));
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!wanted(this)) { stopSelf(); return START_NOT_STICKY; }
    // Keeps a single worker; a repeated start command reuses a live thread.
    if (worker == null || !worker.isAlive()) {
      running = true;
      worker = new Thread(new Runnable() { public void run() { loop(); } }, "kl-watch");
      worker.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Clearing running ends loop. disconnect unblocks a read pending in listen. interrupt wakes
    // sleepS, which also clears running.
    running = false;
    HttpURLConnection cc = conn;
    if (cc != null) try { cc.disconnect(); } catch (Throwable ig) {}
    Thread t = worker;
    if (t != null) t.interrupt();
    super.onDestroy();
  }

  /**
   * Reads the "watchStrings" texts. It returns an empty object when they are missing or invalid,
   * so each optString below falls back to its default.
   */
  JSONObject strings() {
    try {
      String a = Bridge.readFileIn(Bridge.dataDir(this), "alerts.json");
      if (a != null) {
        JSONObject s = new JSONObject(a).optJSONObject("watchStrings");
        if (s != null) return s;
      }
    } catch (Exception ig) {}
    return new JSONObject();
  }

  void goForeground(String st) {
    try {
      JSONObject s = strings();
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26 && nm != null) {
        // An app cannot change the importance or sound of an existing channel, so the silent
        // settings live under a new id and the old one is removed.
        if (nm.getNotificationChannel(OLD_CHANNEL) != null) nm.deleteNotificationChannel(OLD_CHANNEL);
        if (nm.getNotificationChannel(CHANNEL) == null) {
          NotificationChannel ch = new NotificationChannel(CHANNEL,
              s.optString("channel", "Market watch"), NotificationManager.IMPORTANCE_LOW);
          ch.setShowBadge(false);
          ch.setSound(null, null);
          ch.enableVibration(false);
          nm.createNotificationChannel(ch);
        }
      }
      Intent tap = new Intent(this, MainActivity.class);
      tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The distinct request codes 4202 and 4203 keep the tap and stop PendingIntents from
      // replacing each other.
      PendingIntent pi = PendingIntent.getActivity(this, 4202, tap,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Intent stop = new Intent(this, AlertStreamService.class).setAction(ACTION_STOP);
      // The stop action comes back through onStartCommand with ACTION_STOP. On 26+ it goes through
      // getForegroundService.
      PendingIntent sp = Build.VERSION.SDK_INT >= 26
          ? PendingIntent.getForegroundService(this, 4203, stop,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
          : PendingIntent.getService(this, 4203, stop,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Only "offline" changes the text; both "live" and null show the default text.
      String text = "offline".equals(st) ? s.optString("offline", "No connection to the server — checking every 15 minutes")
          : s.optString("text", "Alerts come even when the app is closed");
      Notification.Builder b = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
      b.setSmallIcon(R.drawable.ic_stat_kl)
       .setContentTitle(s.optString("title", "Market Diary is watching the market"))
       .setContentText(text)
       .setColor(0xFF2F80FF).setOngoing(true).setShowWhen(false).setContentIntent(pi)
       .addAction(new Notification.Action.Builder(null, s.optString("stop", "Turn off"), sp).build());
      if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
      if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      Notification n = b.build();
      if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else startForeground(NOTIF_ID, n);
    } catch (Throwable t) { Log.w(TAG, "foreground: " + t); }
  }

  void loop() {
    // Seconds to wait after all bases fail: 5, 10, 20, 40, then 60 for every later failure.
    int backoff = 5;
    while (running) {
      JSONObject cfg = null;
      try {
        String a = Bridge.readFileIn(Bridge.dataDir(this), "alerts.json");
        if (a != null) cfg = new JSONObject(a);
      } catch (Exception ig) {}
      // Config is reread every round, so edits and the off marker take effect on the next
      // reconnect.
      if (cfg == null || !wanted(this)) { stopSelf(); break; }
      Set<String> syms = symbols(cfg);
      // With no symbols there is nothing to stream. It waits a minute and runs forced checks
      // instead.
      if (syms.isEmpty()) { sleepS(60); tick(cfg, true); continue; }
      List<String> bases = new ArrayList<>();
      JSONArray ba = cfg.optJSONArray("streamBases");
      if (ba != null) for (int i = 0; i < ba.length(); i++) {
        // Only https bases are kept. If none remain, the built-in defaults are used.
        if (ba.optString(i).startsWith("https://")) bases.add(ba.optString(i));
      }
      if (bases.isEmpty()) for (String b : DEFAULT_BASES) bases.add(b);
      boolean ok = false;
      for (String base : bases) {
        if (!running) return;
        // The first base that answers 200 wins. ok means a stream opened, not that it lasted.
        if (listen(base, syms, cfg)) { ok = true; break; }
      }
      if (!running) return;
      // After a stream that opened, reconnect within two seconds and reset the backoff.
      if (ok) { backoff = 5; sleepS(2); continue; }
      // The notification is rebuilt only when the status changes, not on every failed round.
      if (!"offline".equals(status)) { status = "offline"; goForeground(status); }
      tick(cfg, true);
      sleepS(backoff);
      backoff = Math.min(60, backoff * 2);
    }
  }

  /**
   * The insertion-ordered set drops duplicates, adding holdings first, then alert assets via
   * "syms", then "jump" entries. Above 80 symbols, the earliest inserted are removed first.
   */
  static Set<String> symbols(JSONObject cfg) {
    Set<String> syms = new LinkedHashSet<>();
    JSONArray h = cfg.optJSONArray("holdings");
    if (h != null) for (int i = 0; i < h.length(); i++) {
      String sym = h.optJSONObject(i) != null ? h.optJSONObject(i).optString("sym", "") : "";
      if (sym.matches(SYM)) syms.add(sym);
    }
    JSONObject symbols = cfg.optJSONObject("syms");
    JSONArray alerts = cfg.optJSONArray("alerts");
    if (symbols != null && alerts != null) for (int i = 0; i < alerts.length(); i++) {
      JSONObject x = alerts.optJSONObject(i);
      if (x != null) {
        JSONObject s = symbols.optJSONObject(x.optString("asset", ""));
        if (s != null && s.optString("sym", "").matches(SYM)) syms.add(s.optString("sym"));
      }
    }
    JSONObject jx = cfg.optJSONObject("jump");
    if (jx != null) {
      JSONArray ks = jx.names();
      if (ks != null) for (int i = 0; i < ks.length(); i++) {
        JSONObject g = jx.optJSONObject(ks.optString(i));
        if (g != null && g.optString("mexc", "").matches(SYM)) syms.add(g.optString("mexc"));
      }
    }
    while (syms.size() > 80) syms.remove(syms.iterator().next());
    return syms;
  }

  boolean listen(String base, Set<String> syms, JSONObject cfg) {
    boolean alive = false;
    StringBuilder s = new StringBuilder();
    // Builds a comma-joined list that is URL-encoded afterwards, e.g. "BTCUSDT,ETHUSDT" becomes
    // "BTCUSDT%2CETHUSDT".
    for (String sy : syms) { if (s.length() > 0) s.append(','); s.append(sy); }
    File cf = new File(Bridge.dataDir(this), "alerts.json");
    // Captured before connecting, so next() can tell that alerts.json was edited during the
    // stream.
    long cfgAt = cf.lastModified();
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(base + "/v1/stream?s="
          + URLEncoder.encode(s.toString(), "UTF-8")).openConnection();
      // Published so onDestroy can disconnect from the main thread and unblock the read.
      conn = c;
      c.setConnectTimeout(10000);
      // If the server stays silent for 75 seconds, the read times out and the stream ends with an
      // exception.
      c.setReadTimeout(75000);
      c.setRequestProperty("Accept", "text/event-stream");
      c.setRequestProperty("User-Agent", "MarketDiary/2.1 (Android; watch)");
      String tok = cfg.optString("token", "");
      // The bearer header is sent only for tokens of at least 20 characters.
      if (tok.length() >= 20) c.setRequestProperty("Authorization", "Bearer " + tok);
      // Any status other than 200 leaves alive false, so loop moves on to the next base.
      if (c.getResponseCode() == 200) {
        alive = true;
        if (!"live".equals(status)) { status = "live"; goForeground(status); }
        PriceStream.read(new BufferedReader(
            new InputStreamReader(c.getInputStream(), Bridge.UTF8)),
            new PriceStream.Sink() {
          public void prices(long ts, Map<String, Double> p) { onPrices(ts, p); }
          // Zeroing streamAt makes tick treat live ticks as unusable until prices arrive again.
          public void stale() { streamAt = 0; }
          public void alert(String json) {
            try { AlertJobService.serverEvent(AlertStreamService.this, new JSONObject(json)); }
            catch (Exception e) { Log.w(TAG, "alert: " + e.getMessage()); }
          }
          public boolean next(boolean any) {
            // The timestamp refreshes only when data arrived, ticks exist, and the stream was not
            // flagged stale.
            if (any && !ticks.isEmpty() && streamAt > 0) streamAt = System.currentTimeMillis();
            // This is an unforced call, so it is throttled to once per ten seconds.
            tick(cfg, false);
            // keep reading only while running and the alert config file is unchanged
            return running && new File(Bridge.dataDir(AlertStreamService.this),
                "alerts.json").lastModified() == cfgAt;
          }
        });
      }
    } catch (Exception e) { Log.w(TAG, base + ": " + e.getMessage()); }
    finally {
      // The connection is cleared and closed on success and failure alike.
      conn = null;
      if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
    }
    // Returns true once a 200 was seen, however the stream ended afterwards.
    return alive;
  }

  void onPrices(long ts, Map<String, Double> prices) {
    streamAt = System.currentTimeMillis();
    synchronized (lock) {
      for (Map.Entry<String, Double> e : prices.entrySet()) {
        String s = e.getKey();
        double price = e.getValue();
        double[] old = ticks.get(s);
        // A new array keeps the previous open in slot 1, or NaN for a first tick.
        ticks.put(s, new double[] { price, old != null ? old[1] : Double.NaN });
        List<double[]> h = samples.get(s);
        if (h == null) {
          h = new ArrayList<>();
          samples.put(s, h);
        }
        h.add(new double[] { ts, price });
        // With ts at noon, samples older than 10:00 the previous day are dropped. Oldest entries
        // also go while the list holds more than 3000.
        while (h.size() > 3000 || (h.size() > 0 && h.get(0)[0] < ts - 26L * 3600 * 1000))
          h.remove(0);
      }
    }
  }

  void tick(JSONObject cfg, boolean force) {
    long now = System.currentTimeMillis();
    // Forced calls skip the ten-second throttle but still reset it.
    if (!force && now - lastEval < 10000) return;
    lastEval = now;
    try {
      // opensAt is set before fetching, so a failed refresh is retried only after another 30
      // minutes.
      if (now - opensAt > 30 * 60 * 1000) refreshOpens(cfg);
      boolean slow = now - lastSlow > 5 * 60 * 1000;
      if (slow) lastSlow = now;
      // Live data counts only if prices came within two minutes and at least one tick exists.
      boolean useStream = now - streamAt < 120000 && !ticks.isEmpty();
      if (!useStream) {
        // Without the stream, the plain check path runs only on forced calls, at most once per
        // five-minute slow window.
        if (force && slow) AlertJobService.runChecks(this);
        return;
      }
      AlertJobService.runChecks(this, new AlertJobService.Live() {
        public Map<String, double[]> ticks() {
          // Copies the map under lock. The double[] values inside stay shared with this service.
          synchronized (lock) { return new HashMap<>(ticks); }
        }
        public List<double[]> series(String sym, String tf, int n) {
          return seriesOf(sym, tf, n);
        }
        public boolean slowDue() {
          return slow;
        }
        public long lastCheck() {
          return lastCheck;
        }
        // Lets runChecks keep its own timing in this service between ticks.
        public void setLastCheck(long value) {
          lastCheck = value;
        }
      });
    } catch (Throwable t) { Log.w(TAG, "check: " + t); }
  }

  void refreshOpens(JSONObject cfg) {
    opensAt = System.currentTimeMillis();
    for (String s : symbols(cfg)) {
      if (!running) return;
      try {
        JSONObject t = new JSONObject(AlertJobService.httpGet(
            "https://api.mexc.com/api/v3/ticker/24hr?symbol=" + s));
        double open = t.optDouble("openPrice", Double.NaN);
        double last = t.optDouble("lastPrice", Double.NaN);
        synchronized (lock) {
          double[] old = ticks.get(s);
          // An existing tick keeps its stream price and gets only the open. A new entry needs a
          // positive last price.
          if (old != null) old[1] = open;
          else if (!Double.isNaN(last) && last > 0)
            ticks.put(s, new double[] { last, open });
        }
      } catch (Exception e) { Log.w(TAG, "open " + s + ": " + e.getMessage()); }
    }
  }

  List<double[]> seriesOf(String sym, String tf, int count) {
    String key = sym + ":" + tf;
    Object[] c = seeds.get(key);
    long now = System.currentTimeMillis();
    // Refetches when there is no cache, when it is older than 15 minutes, or when it holds fewer
    // closes than requested.
    if (c == null || now - (Long) c[0] > 15 * 60 * 1000 || (Integer) c[2] < count) {
      try {
        c = new Object[] { now, AlertJobService.mexcCloses(sym, tf, count), count };
        seeds.put(key, c);
      } catch (Exception e) {
        Log.w(TAG, "candles " + sym + ": " + e.getMessage());
        // On failure an older cache entry is still used. Otherwise an unstored empty placeholder
        // is used, so the next call retries.
        if (c == null)
          c = new Object[] { 0L, new ArrayList<double[]>(), 0 };
      }
    }
    List<double[]> out = new ArrayList<>((List<double[]>) c[1]);
    // Only live samples newer than the last close's timestamp are appended. With the last close at
    // 1000, a sample at 900 is skipped.
    double last = out.isEmpty() ? 0 : out.get(out.size() - 1)[0];
    synchronized (lock) {
      List<double[]> h = samples.get(sym);
      if (h != null) for (double[] p : h) if (p[0] > last) out.add(p);
    }
    // Returns null when neither the candles nor the live samples gave any points.
    return out.isEmpty() ? null : out;
  }

  void sleepS(int sec) {
    // An interrupt clears running, which ends loop on its next check.
    try { Thread.sleep(sec * 1000L); } catch (InterruptedException e) { running = false; }
  }
}
