/*
 * Runs the app's background alert checks and new-version checks as JobScheduler jobs and shows the
 * results as Android notifications. onStartJob routes each job by its id to a worker thread. The
 * update job calls checkUpdate. Every other job calls runChecks, then AlertStreamService.apply,
 * then re-arms the one-shot job. runChecks reads alerts.json, pulls server events, liquidation and
 * market feeds, fetches prices or candles, tests each rule and records what fired. serverEvent,
 * checkLiq and checkMarkets read and rewrite the same alerts-state.json and alerts-fired.json
 * files, and a fresh fg.json timestamp makes these background paths stand aside.
 */
package ru.kl.investjournal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Фоновая проверка условий оповещений и новых версий через JobScheduler.
public class AlertJobService extends JobService {

    static final String TAG = "KLAlerts";
    /**
     * Job ids must stay distinct because onStartJob routes by id alone. JOB_ID_UPDATE goes to
     * checkUpdate, while JOB_ID, JOB_ID_SOON and any other id go to runChecks.
     */
    static final int JOB_ID = 4201;
    static final int JOB_ID_SOON = 4203;   // разовая проверка
    static final int JOB_ID_UPDATE = 4204; // раз в три часа — нет ли новой версии
    /**
     * Three hours in milliseconds (3 × 60 × 60 × 1000 = 10,800,000), used as the period of the
     * update job.
     */
    static final long UPDATE_EVERY_MS = 3L * 60 * 60 * 1000;
    static final long SOON_MS = 3L * 60 * 1000;
    /**
     * Channel ids, not display names, identify a channel to Android, so a channel keeps its id and
     * settings when its name changes.
     */
    static final String CHANNEL = "alerts";
    static final String CHANNEL_MOVES = "moves";
    static final String CHANNEL_LIQ = "liquidations";
    static final String CHANNEL_UPDATES = "updates";
    static final String MINUS = "\u2212";
    static final String NBSP = "\u00a0";

    /**
     * Holds the thread of each job now running, by job id, so that onStopJob interrupts the
     * stopped job's own thread. runChecks looks at the interrupt flag between ticker requests.
     */
    final Map<Integer, Thread> workers = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Both branches hand the work to a thread and return true, which tells JobScheduler the
        // job is still running until jobFinished is called. Passing false to jobFinished asks for
        // no retry.
        if (params.getJobId() == JOB_ID_UPDATE) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every Throwable is caught here so that jobFinished is always reached and the
                    // job is never left open.
                    try { checkUpdate(AlertJobService.this); } catch (Throwable t) { Log.w(TAG, "update check failed", t); }
                    jobFinished(params, false);
                }
            });
            workers.put(params.getJobId(), worker);
            worker.start();
            return true;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try { runChecks(AlertJobService.this); } catch (Throwable t) { Log.w(TAG, "check failed", t); }
                // These steps also run when the checks threw, so one failed run does not break the
                // chain of three-minute one-shot runs.
                AlertStreamService.apply(AlertJobService.this);
                scheduleSoon(AlertJobService.this, params.getJobId() == JOB_ID_SOON);
                jobFinished(params, false);
            }
        });
        workers.put(params.getJobId(), worker);
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // An interrupt only asks the worker to stop. Returning true asks JobScheduler to run the
        // stopped job again later.
        Thread worker = workers.get(params.getJobId());
        if (worker != null) worker.interrupt();
        return true;
    }

    // Включает или выключает периодическую проверку оповещений.
    static void schedule(Context ctx, boolean on) {
        // A missing JobScheduler makes this a no-op. With on false, both alert jobs are
        // cancelled.
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        if (!on) {
            js.cancel(JOB_ID);
            js.cancel(JOB_ID_SOON);
            return;
        }
        // The one-shot job is armed before the periodic check. As a result, a periodic job that is
        // already registered still gets its fast follow-up, and its own period is not restarted.
        scheduleSoon(ctx);
        // Уже зарегистрирован — не дёргаем
        if (js.getPendingJob(JOB_ID) != null) return;
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, AlertJobService.class))
                .setPeriodic(15 * 60 * 1000)            // 15 минут — минимум для периодики на Android
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);                    // переживает перезагрузку
        // schedule can throw, for example when a persisted job lacks boot permission. The
        // exception is only logged, so callers of schedule never fail.
        try { js.schedule(b.build()); } catch (Exception e) { Log.w(TAG, "schedule failed", e); }
    }

    static void scheduleSoon(Context ctx) { scheduleSoon(ctx, false); }

    // Одноразовая проверка через 3 минуты. rearm: the running one-shot job re-arms itself, and it
    // still counts as pending until jobFinished, so the pending check is skipped for it.
    static void scheduleSoon(Context ctx, boolean rearm) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Нечего проверять или есть фоновый стрим — разовая джоба не нужна
        if (!hasAlerts(ctx) || AlertStreamService.wanted(ctx)) {
            js.cancel(JOB_ID_SOON);
            return;
        }
        // Уже запланирована разовая — не дёргаем лишний раз
        if (!rearm && js.getPendingJob(JOB_ID_SOON) != null) return;
        // The one-shot job is not persisted. After a reboot, only the persisted periodic job
        // remains, and its run re-arms this one through onStartJob.
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID_SOON, new ComponentName(ctx, AlertJobService.class))
                .setMinimumLatency(SOON_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        try { js.schedule(b.build()); } catch (Exception e) { Log.w(TAG, "scheduleSoon failed", e); }
    }

    /**
     * Returns true only when alerts.json exists, parses and holds a non-empty alerts array. A
     * missing file, bad JSON or any exception gives false, and scheduleSoon then cancels the
     * one-shot job.
     */
    static boolean hasAlerts(Context ctx) {
        try {
            File dir = Bridge.dataDir(ctx);
            String raw = Bridge.readFileIn(dir, "alerts.json");
            if (raw == null) return false;
            JSONArray a = new JSONObject(raw).optJSONArray("alerts");
            return a != null && a.length() > 0;
        } catch (Exception e) { return false; }
    }

    // Периодическая проверка новой версии приложения.
    static void scheduleUpdates(Context ctx) {
        // Registers the three-hour update job once. If it is already pending, the existing
        // schedule is kept, so calling this at every app start does not push the next check
        // further away.
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Уже зарегистрирована — не пере-регистрируем
        if (js.getPendingJob(JOB_ID_UPDATE) != null) return;
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID_UPDATE, new ComponentName(ctx, AlertJobService.class))
                .setPeriodic(UPDATE_EVERY_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);
        try { js.schedule(b.build()); } catch (Exception e) { Log.w(TAG, "scheduleUpdates failed", e); }
    }

    // Сравнение версий по коду; если кода нет — по номерам версии.
    static boolean newer(JSONObject remote, long localCode, String localVer) {
        // Build codes decide when both are positive: remote 42 against local 41 gives true.
        // Otherwise both version names are split on dots and hyphens and compared part by part,
        // with missing or non-numeric parts counting as 0. Remote 1.10 against local 1.9 compares
        // 1 = 1, then 10 > 9, and gives true. Remote 1.2 against 1.2.0 is equal throughout and
        // gives false.
        long rc = remote.optLong("code", 0);
        if (rc > 0 && localCode > 0) return rc > localCode;
        String[] r = remote.optString("version", "").split("[.\\-]");
        String[] l = (localVer == null ? "" : localVer).split("[.\\-]");
        for (int i = 0; i < Math.max(r.length, l.length); i++) {
            int a, b;
            try { a = i < r.length ? Integer.parseInt(r[i]) : 0; } catch (Exception e) { a = 0; }
            try { b = i < l.length ? Integer.parseInt(l[i]) : 0; } catch (Exception e) { b = 0; }
            if (a != b) return a > b;
        }
        return false;
    }

    static void checkUpdate(Context ctx) throws Exception {
        File dir = Bridge.dataDir(ctx);
        // Серверы, язык и строки берём из alerts.json
        JSONObject al = null;
        // A missing or broken alerts.json leaves al null. The built-in servers and texts are then
        // used, and the update check still goes ahead.
        try {
            String raw = Bridge.readFileIn(dir, "alerts.json");
            if (raw != null) al = new JSONObject(raw);
        } catch (Exception e) { al = null; }
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        // getLongVersionCode exists only from API 28. Older releases read the int versionCode.
        long localCode = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        String localVer = pi.versionName;
        JSONObject d = null;
        // Servers are tried in order, and the first response that parses stops the loop. Network
        // or JSON errors move on to the next server.
        for (String base : servers(al)) {
            try { d = new JSONObject(httpGetDirect(base + "/v1/app/latest", 10000)); break; } catch (HttpStatusException e) {
                return; // сервер ответил ошибкой — молча уходим
            } catch (Exception e) { continue; }
        }
        if (d == null) return; // недоступно
        // The answer is acted on only when it has a non-empty version and a url ending in .apk.
        if (d.optString("version", "").length() == 0) return;
        if (!d.optString("url", "").endsWith(".apk")) return;
        if (!newer(d, localCode, localVer)) return;
        String ver = d.optString("version");
        // Повторно про ту же версию не присылаем
        String last = Bridge.readFileIn(dir, "update-notified.json");
        if (last != null && last.trim().equals(ver)) return;
        // строки и язык берём из alerts.json
        JSONObject S = al == null ? null : al.optJSONObject("strings");
        // Both en and zh use the English fallback texts. Any other language, or a missing
        // alerts.json, uses the Russian ones.
        boolean en = al != null && ("en".equals(al.optString("lang")) || "zh".equals(al.optString("lang")));
        // The {v} placeholder in the update template is replaced with the version. An empty or
        // absent template leaves an empty title, and the built-in text is used instead.
        String title = fill(S != null ? S.optString("update", "") : "", "v", ver);
        if (title.length() == 0) title = en ? ("Market Diary " + ver + " is out") : ("Вышла Market Diary " + ver);
        String sub = S != null ? S.optString("updateBody", "") : "";
        if (sub.length() == 0) sub = en ? "Tap to download and install" : "Нажмите, чтобы скачать и установить";
        // The fixed notification id makes a newer announcement replace the previous one rather
        // than stack beside it.
        post(ctx, 4205, title, sub, al != null ? al.optString("channelUpdates", null) : null, "update");
        Bridge.writeFileIn(dir, "update-notified.json", ver);
    }

    static String ensureChannel(Context ctx, String ch, String kind) {
        // Each special kind gets its own channel id with a fixed importance. Any other kind, alert
        // included, falls through to the shared alerts channel. The id returned is the one the API
        // 26+ Notification.Builder needs.
        if ("move".equals(kind)) return ensureChannel(ctx, CHANNEL_MOVES, ch, "Market moves", NotificationManager.IMPORTANCE_HIGH, false);
        if ("update".equals(kind)) return ensureChannel(ctx, CHANNEL_UPDATES, ch, "Updates", NotificationManager.IMPORTANCE_DEFAULT, true);
        if ("liq".equals(kind)) return ensureChannel(ctx, CHANNEL_LIQ, ch, "Liquidations", NotificationManager.IMPORTANCE_HIGH, false);
        ensureChannel(ctx, ch);
        return CHANNEL;
    }

    // Имя канала — переданное приложением, иначе имя по умолчанию; при смене имени канал переименовываем.
    static String ensureChannel(Context ctx, String id, String ch, String deflt, int importance, boolean badge) {
        // Channels exist only from API 26, so older releases just get the id back. The chosen name
        // is the one passed in, or the default when that is null or empty.
        if (Build.VERSION.SDK_INT < 26) return id;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return id;
        NotificationChannel c = nm.getNotificationChannel(id);
        String name = ch == null || ch.length() == 0 ? deflt : ch;
        // A channel is configured only when it is first created. For an existing channel only the
        // name is refreshed, because Android ignores an app's later changes to importance,
        // vibration or badge.
        if (c == null) {
            c = new NotificationChannel(id, name, importance);
            // Only high-importance channels vibrate, so moves and liquidations vibrate and updates
            // do not.
            c.enableVibration(importance >= NotificationManager.IMPORTANCE_HIGH);
            c.setLightColor(0xFF2F80FF);
            c.setShowBadge(badge);
            nm.createNotificationChannel(c);
        } else if (!name.contentEquals(c.getName())) {
            c.setName(name);
            nm.createNotificationChannel(c);
        }
        return id;
    }

    static void ensureChannel(Context ctx, String name) {
        // Same create-or-rename flow for the shared alerts channel, with high importance and
        // vibration. The name falls back to Alerts.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel c = nm.getNotificationChannel(CHANNEL);
        String n = name == null || name.length() == 0 ? "Alerts" : name;
        if (c == null) {
            c = new NotificationChannel(CHANNEL, n, NotificationManager.IMPORTANCE_HIGH);
            c.enableVibration(true);
            c.setLightColor(0xFF2F80FF);
            nm.createNotificationChannel(c);
        } else if (!n.contentEquals(c.getName())) {
            c.setName(n);
            nm.createNotificationChannel(c);
        }
    }

    static void post(Context ctx, int id, String title, String text, String ch) {
        // Plain alerts go to the shared channel and open the app with the fromAlert extra.
        post(ctx, id, title, text, ch, "alert");
    }

    /**
     * Skips silently when the user has turned notifications off. Any failure is logged, so callers
     * never see an exception from posting.
     */
    static void post(Context ctx, int id, String title, String text, String ch, String kind) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (!nm.areNotificationsEnabled()) return;
            // The channel must exist before the API 26+ builder is bound to its id, or the
            // notification is dropped.
            String chan = ensureChannel(ctx, ch, kind);
            Intent it = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required because ctx is usually this service rather than an activity.
            // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Клик по обновлению открывает экран обновления
            if ("update".equals(kind)) it.putExtra("openUpdate", true);
            else it.putExtra("fromAlert", true);
            // The notification id is also the PendingIntent request code, so each notification
            // keeps its own intent and extras. UPDATE_CURRENT refreshes the extras when an id is
            // reused, and IMMUTABLE is mandatory for apps targeting API 31+.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From API 26, importance comes from the channel. Before that, the priority and the
            // defaults set further down make the alert heads-up with sound and vibration.
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, chan)
                    : new Notification.Builder(ctx);
            // Движения и ликвидации не добавляют цифру на значок
            if ("move".equals(kind) || "liq".equals(kind)) b.setNumber(0);
            b.setSmallIcon(R.drawable.ic_stat_kl)
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setColor(0xFF2F80FF)
             .setAutoCancel(true)
             .setShowWhen(true)
             .setWhen(System.currentTimeMillis())
             .setContentIntent(pi);
            if (Build.VERSION.SDK_INT < 26) {
                b.setPriority(Notification.PRIORITY_HIGH);
                b.setDefaults(Notification.DEFAULT_ALL);
            }
            nm.notify(id, b.build());
        } catch (Throwable t) { Log.w(TAG, "notify failed", t); }
    }

    static int notifId(String id) {
        // Derives a stable id from the rule id's hash, reduced modulo 100000. A repeat firing of
        // the same rule therefore replaces its notification. Callers prefix liq: and mk: so those
        // feeds get ids apart from the price rules.
        return Math.abs((id == null ? "kl" : id).hashCode()) % 100000;
    }

    /**
     * Data source used when a live stream drives runChecks. ticks maps each symbol to {last,
     * open}. series gives {time, close} candles per symbol and timeframe. lastCheck and
     * setLastCheck keep the jump clock in the stream. slowDue says when slow sources may be
     * polled.
     */
    interface Live {
        Map<String, double[]> ticks();
        void setLastCheck(long ms);
        long lastCheck();
        List<double[]> series(String sym, String tf, int limit);
        boolean slowDue();
    }

    /**
     * Background entry point: with no stream, ticks and server events are fetched over HTTP.
     */
    static void runChecks(Context ctx) throws Exception { runChecks(ctx, null); }

    static synchronized void runChecks(Context ctx, Live live) throws Exception {
        // Synchronized on the class like serverEvent, so runs from both jobs and the live stream
        // cannot interleave their read-modify-write of the state and history files.
        // Order matters here. First come the foreground guard and alerts.json, then server events,
        // liquidations and market feeds, then prices, portfolio value and the rule loop. The state
        // files are written last, only when something fired or the jump clock moved.
        File dir = Bridge.dataDir(ctx);
        // Приложение на переднем плане уже само проверяет — не дублируем
        String fg = Bridge.readFileIn(dir, "fg.json");
        if (fg != null) {
            // fg.json holds a millisecond timestamp. When it is less than 90 seconds old, the app
            // in the foreground is taken to be checking, and this run does nothing. A malformed
            // value is ignored and the checks go on.
            try { if (System.currentTimeMillis() - Long.parseLong(fg.trim()) < 90000) return; }
            catch (Exception ignore) {}
        }
        String raw = Bridge.readFileIn(dir, "alerts.json");
        if (raw == null) return;
        JSONObject al = new JSONObject(raw);
        JSONArray arr = al.optJSONArray("alerts");
        if (arr == null || arr.length() == 0) return;

        // События сервера забираем только без живого стрима
        if (live == null) pullServerEvents(ctx, al);

        // Each side feed is isolated, so a failure in liquidations or markets does not stop the
        // price rules below. Both are told whether a stream is present.
        try { checkLiq(ctx, al, live != null); } catch (Exception e) { Log.w(TAG, "liq: " + e.getMessage()); }
        try { checkMarkets(ctx, al, live != null); } catch (Exception e) { Log.w(TAG, "markets: " + e.getMessage()); }

        String lang = al.optString("lang", "ru");
        boolean en = "en".equals(lang) || "zh".equals(lang);
        JSONObject S = al.optJSONObject("strings"); if (S == null) S = new JSONObject();
        JSONObject D = al.optJSONObject("desc"); if (D == null) D = new JSONObject();
        JSONObject SYM = al.optJSONObject("syms"); if (SYM == null) SYM = new JSONObject();
        JSONArray holdings = al.optJSONArray("holdings"); if (holdings == null) holdings = new JSONArray();
        JSONObject prev = al.optJSONObject("prevPrices"); if (prev == null) prev = new JSONObject();
        String channel = al.optString("channel", en ? "Alerts" : "Оповещения");

        // Both days come from the device's local time zone, so the daily limits reset at local
        // midnight.
        String today = isoDay(new Date());
        String yest = isoDay(new Date(System.currentTimeMillis() - 86400000L));
        String prevD = al.optString("prevD", "");
        // prevD equal to today or yesterday means prevPrices and prevUsd are fresh enough to serve
        // as the day's base. Otherwise each asset falls back to its ticker open price.
        boolean wasOpen = prevD.equals(yest) || prevD.equals(today);

        // alerts-state.json holds, per rule id, the firedDay, lastFired and off values, plus keys
        // starting with an underscore for the jump clock and rate history. Unreadable content
        // starts from an empty object.
        JSONObject st = new JSONObject();
        String rawSt = Bridge.readFileIn(dir, "alerts-state.json");
        if (rawSt != null) { try { st = new JSONObject(rawSt); } catch (Exception ignore) {} }

        // Нужные тикеры: позиции + инструменты оповещений
        Map<String, String> need = new HashMap<>();
        // need maps each exchange symbol to its display ticker. Holdings and alert assets on the
        // same symbol collapse into one key, so each price is fetched once.
        for (int i = 0; i < holdings.length(); i++) {
            JSONObject h = holdings.getJSONObject(i);
            need.put(h.optString("sym"), h.optString("ticker"));
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.getJSONObject(i);
            JSONObject s = SYM.optJSONObject(a.optString("asset", ""));
            if (s != null) need.put(s.optString("sym"), s.optString("ticker"));
        }
        Map<String, double[]> tick = new HashMap<>();
        if (live != null) {
            tick.putAll(live.ticks());
        } else {
            for (String sym : need.keySet()) {
                if (sym == null || sym.length() == 0) continue;
                // An interrupt from onStopJob returns before any state is written. The alert state
                // on disk is then unchanged, and the next run repeats the work.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    JSONObject t = new JSONObject(httpGet("https://api.mexc.com/api/v3/ticker/24hr?symbol=" + sym));
                    double last = t.optDouble("lastPrice", Double.NaN);
                    double open = t.optDouble("openPrice", Double.NaN);
                    // Each tick is {last, open}, and open may be NaN. Failed or non-positive
                    // prices are left out of the map, which later marks the portfolio as not fully
                    // priced.
                    if (!Double.isNaN(last) && last > 0) tick.put(sym, new double[]{last, open});
                } catch (Exception e) { Log.w(TAG, "ticker " + sym + ": " + e.getMessage()); }
            }
        }
        boolean hasTicks = !tick.isEmpty();
        JSONObject jumpOld = al.optJSONObject("jump"); if (jumpOld == null) jumpOld = new JSONObject();
        boolean needCandles = false;
        for (int i = 0; i < arr.length(); i++) if ("jump".equals(arr.getJSONObject(i).optString("type"))) { needCandles = true; break; }
        // With no price at all and no jump rule, nothing can be evaluated. Jump rules get their
        // data from candles rather than ticks.
        if (!hasTicks && !needCandles) return;

        // Время от прошлой проверки (не больше часа) досчитываем поверх окна скачка,
        // чтобы между проверками не оставалось слепого промежутка.
        long now0 = System.currentTimeMillis();
        long lastCheck = live != null && live.lastCheck() > 0 ? live.lastCheck() : st.optLong("_lastCheck", 0);
        // Example: a last check 70 minutes ago is capped at 3,600,000 ms. One 10 minutes ago gives
        // 600,000. No stored time gives 0, so only the bare window is examined.
        long gapMs = lastCheck > 0 ? Math.max(0, Math.min(60 * 60000L, now0 - lastCheck)) : 0;
        // Per-run candle cache keyed by source, symbol, timeframe and limit, so several jump rules
        // on the same series share one download.
        Map<String, List<double[]>> cache = new HashMap<>();

        double cash = al.optDouble("cash", 0), adj = al.optDouble("adj", 0);
        // val starts from cash plus adj and adds each holding at its last price. costVal starts
        // from the same base and adds each holding at its day-start price.
        double val = cash + adj, costVal = val;
        boolean allPriced = true;
        for (int i = 0; i < holdings.length(); i++) {
            JSONObject h = holdings.getJSONObject(i);
            double[] t = tick.get(h.optString("sym"));
            double q = h.optDouble("q", 0);
            // A holding without a tick sets allPriced to false. This blocks the value, pnlDay and
            // summary rules rather than reporting a partial total.
            if (t == null) { allPriced = false; continue; }
            val += t[0] * q;
            // «За день» — от сохранённых цен прошлого дня, если они свежие, иначе от цены открытия
            double cp = wasOpen ? prev.optDouble(h.optString("sym"), Double.NaN) : Double.NaN;
            if (Double.isNaN(cp)) cp = Double.isNaN(t[1]) ? t[0] : t[1];
            costVal += q * cp;
        }
        // A stored prevUsd replaces the summed base when it is fresh. Example: val 1100 and
        // costVal 1000 give pnl 100 and pnlPct 0.10. A costVal of zero or less gives pnlPct 0.
        if (wasOpen && !al.isNull("prevUsd")) costVal = al.optDouble("prevUsd", costVal);
        double pnl = val - costVal, pnlPct = costVal > 0 ? val / costVal - 1 : 0;

        JSONArray fired = new JSONArray();
        String rawF = Bridge.readFileIn(dir, "alerts-fired.json");
        // alerts-fired.json is the history list shared by all checks. It is capped at its newest
        // 50 entries whenever it is written.
        if (rawF != null) { try { fired = new JSONArray(rawF); } catch (Exception ignore) {} }
        Calendar cal = Calendar.getInstance();
        // Minutes since local midnight, for example 21:30 gives 1290. The summary rule compares
        // this with its time.
        int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        boolean dirty = false;

        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.getJSONObject(i);
            String id = a.optString("id");
            if (!a.optBoolean("enabled", true)) continue;
            JSONObject sa = st.optJSONObject(id); if (sa == null) sa = new JSONObject();
            // off is set in state after a once rule fires, so such a rule stays silent until the
            // app resets its state.
            if (sa.optBoolean("off", false)) continue;
            // Условие срабатывает не чаще раза в день; «скачок» — по паузе
            String type = a.optString("type");
            String fday = a.optString("firedDay", "");
            String sday = sa.optString("firedDay", "");
            // The later of the two firedDay values wins, because yyyy-MM-dd strings sort by date
            // when compared as text. Non-jump rules fire at most once per local day, while jump
            // rules use the cooldown below.
            String lastFired = sday.compareTo(fday) > 0 ? sday : fday;
            if (today.equals(lastFired) && !"jump".equals(type)) continue;
            double val0 = a.optDouble("value", Double.NaN);

            String jumpTitle = null, jumpBody = null;
            if ("jump".equals(type)) {
                // примерно не чаще одного раза в окно
                int jw = Math.max(1, a.optInt("window", 15));
                long lastF = Math.max(a.optLong("lastFired", 0), sa.optLong("lastFired", 0));
                // The cooldown is the window length but never less than 15 minutes, counted from
                // the later lastFired. A window of 5 gives 15 minutes, and a window of 60 gives
                // 60.
                long cd = Math.max(15, jw) * 60000L;
                if (now0 - lastF < cd) continue;
                // value is the jump threshold in percent. A missing or non-positive value disables
                // the rule.
                if (Double.isNaN(val0) || val0 <= 0) continue;
                JSONObject jc = jumpOld.optJSONObject(id); if (jc == null) jc = new JSONObject();
                // При живом стриме курс, индексы и ряды TradingView проверяем только в свой срок
                String target = a.optString("target");
                // fx and index targets, and assets backed by a tv series, are slow remote sources.
                // While a stream runs, they wait until slowDue allows polling.
                boolean fxLike = "fx".equals(target) || "index".equals(target) || jc.has("tv");
                if (live != null && !live.slowDue() && fxLike) continue;
                List<double[]> series = null;
                try {
                    // При живом стриме берём его свечи
                    if (live != null && ("portfolio".equals(target) || ("asset".equals(target) && !jc.has("tv"))))
                        series = liveSeries(target, jc, jw, gapMs, al, holdings, live);
                    else
                        series = jumpSeries(target, jc, jw, gapMs, al, holdings, st, cache, now0);
                }
                catch (Exception e) { Log.w(TAG, "jump " + id + ": " + e.getMessage()); }
                // A series with fewer than two points cannot show a move, and neither can a failed
                // fetch that returned null.
                if (series == null || series.size() < 2) continue;
                // The window goes in as milliseconds, with now0 minus gapMs as the time argument.
                // The percent threshold is turned into a fraction, so a value of 3 becomes 0.03.
                // mv[0] is the change shown as a percent, and mv[1] is the reference value shown
                // in the body.
                double[] mv = Jump.bestMove(series, jw * 60000L, now0 - gapMs, a.optString("dir", "any"), val0 / 100.0);
                if (mv == null) continue;
                String unit = jc.optString("unit", "price");
                // The last point of the series is {time, value}, and its value is shown as the
                // current level.
                double[] nowPt = series.get(series.size() - 1);
                // The template fills {n} with the configured name, {c} with the signed percent and
                // {w} with the window label. wl overrides the default label, for example 15 min.
                jumpTitle = fill(fill(fill(S.optString("jump", "{n}: {c} / {w}"),
                        "n", jc.optString("name", "")), "c", pct(mv[0], en)), "w", jc.optString("wl", jw + " min"));
                jumpBody = fill(fill(S.optString("jumpBody", "{v} · {r}"),
                        "v", fmtUnit(nowPt[1], unit, en)), "r", fmtUnit(mv[1], unit, en));
            } else if (!hasTicks) {
                continue;
            }

            // The rule's own description from desc, wrapped in the cond template, is the body of
            // most alerts.
            String cond = fill(S.optString("cond", "{c}"), "c", D.optString(id, ""));
            JSONObject sym = SYM.optJSONObject(a.optString("asset", ""));
            double[] t = sym != null ? tick.get(sym.optString("sym")) : null;
            String tkr = sym != null ? sym.optString("ticker") : "";
            String title = jumpTitle, body = jumpBody;

            if (title != null) {
                // уже взято выше
            } else if ("price".equals(type) && t != null && !Double.isNaN(val0)) {
                // cond below fires when the price is at or under the threshold. Any other cond
                // fires when the price is at or above it. Example: threshold 60000 and last 60100
                // fires an above rule.
                boolean below = "below".equals(a.optString("cond"));
                if (below ? t[0] <= val0 : t[0] >= val0) {
                    title = fill(S.optString("price", "{t}: {p} $"), "t", tkr);
                    title = fill(title, "p", num(t[0], priceDec(t[0]), en, false));
                    body = cond;
                }
            } else if ("assetDay".equals(type) && t != null && !Double.isNaN(val0)) {
                // The day change uses the fresh stored close when there is one, otherwise the
                // ticker open. Example: last 105 on a base of 100 gives 0.05, which is checked as
                // 5 against the threshold and direction.
                double pc = wasOpen ? prev.optDouble(sym.optString("sym"), Double.NaN) : Double.NaN;
                if (Double.isNaN(pc)) pc = t[1];
                if (!Double.isNaN(pc) && pc > 0) {
                    double ch = t[0] / pc - 1;
                    if (hit(ch * 100, val0, a.optString("dir"))) {
                        title = fill(fill(S.optString("assetDay", "{t}: {c}"), "t", tkr), "c", pct(ch, en));
                        body = cond;
                    }
                }
            } else if ("value".equals(type) && allPriced && !Double.isNaN(val0)) {
                boolean below = "below".equals(a.optString("cond"));
                // Portfolio value against an absolute threshold. This runs only when every holding
                // had a price.
                if (below ? val <= val0 : val >= val0) {
                    title = fill(S.optString("value", "{v}"), "v", money(val, en));
                    body = cond;
                }
            } else if ("pnlDay".equals(type) && allPriced && !Double.isNaN(val0)) {
                if (hit(pnlPct * 100, val0, a.optString("dir"))) {
                    title = fill(S.optString("pnlDay", "{c}"), "c", pct(pnlPct, en));
                    // The body shows the signed day PnL and the current value. money adds only the
                    // minus sign, so the plus sign is added here.
                    body = (pnl > 0 ? "+" : "") + money(pnl, en) + " · " + money(val, en);
                }
            } else if ("summary".equals(type) && allPriced) {
                String tm = a.optString("time", "21:00");
                String[] hm = tm.split(":");
                int at;
                // time is HH:mm, and a malformed value falls back to 21:00 (1260). The summary
                // fires on the first run after that minute, and the daily limit then stops
                // repeats.
                try { at = Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim()); }
                catch (Exception e) { at = 21 * 60; }
                if (nowMin >= at) {
                    title = fill(S.optString("summary", "{v}"), "v", money(val, en));
                    String bdy = S.optString("summaryBody", "{p} ({r})");
                    bdy = fill(bdy, "p", (pnl > 0 ? "+" : "") + money(pnl, en));
                    body = fill(bdy, "r", pct(pnlPct, en));
                }
            }
            if (title == null) continue;

            // One notification id per rule, so a rule firing again replaces its earlier
            // notification.
            int nid = notifId(id);
            // «Скачок» — в отдельный канал «Движения»
            String chan = "jump".equals(a.optString("type")) ? al.optString("channelMoves", null) : channel;
            post(ctx, nid, title, body, chan, "jump".equals(a.optString("type")) ? "move" : "alert");
            // History and state are updated only after posting. repeat once switches the rule off,
            // except a summary, which keeps firing daily.
            long tNow = System.currentTimeMillis();
            JSONObject fo = new JSONObject();
            fo.put("id", id); fo.put("t", tNow); fo.put("title", title); fo.put("body", body == null ? "" : body);
            fired.put(fo);
            sa.put("firedDay", today); sa.put("lastFired", tNow);
            if ("once".equals(a.optString("repeat")) && !"summary".equals(type)) sa.put("off", true);
            st.put(id, sa); dirty = true;
        }

        // Время проверки для скачков: у стрима — в нём самом, иначе в state
        if (needCandles) { if (live != null) live.setLastCheck(now0); else { st.put("_lastCheck", now0); dirty = true; } }

        // History keeps the newest 50 entries by dropping from the front. State is rewritten
        // together with it.
        if (dirty) {
            while (fired.length() > 50) fired.remove(0);
            Bridge.writeFileIn(dir, "alerts-fired.json", fired.toString());
            Bridge.writeFileIn(dir, "alerts-state.json", st.toString());
        }
    }

    // --- События, которые сервер уже проверил ---

    // Адреса серверов: из alerts.json, иначе встроенные
    static final String[] SERVERS = { "https://primary.example", "https://backup.example" };
    /**
     * Only https entries from streamBases are taken, in their order. An empty or missing list
     * falls back to SERVERS, so the result is never empty.
     */
    static List<String> servers(JSONObject root) {
        List<String> out = new ArrayList<>();
        JSONArray b = root == null ? null : root.optJSONArray("streamBases");
        if (b != null) for (int i = 0; i < b.length(); i++) if (b.optString(i).startsWith("https://")) out.add(b.optString(i));
        if (out.isEmpty()) for (String s : SERVERS) out.add(s);
        return out;
    }

    /**
     * Requires a token of at least 20 characters, sent as a Bearer header. since comes from
     * server-events.json. The first server answering 200 ends the loop, and a non-200 status or an
     * error moves on to the next. serverEvent advances the cursor for each event.
     */
    static void pullServerEvents(Context ctx, JSONObject al) {
        String token = al.optString("token", "");
        if (token.length() < 20) return;
        File dir = Bridge.dataDir(ctx);
        long since = 0;
        try { String raw = Bridge.readFileIn(dir, "server-events.json"); if (raw != null) since = Long.parseLong(raw.trim()); } catch (Exception ignore) {}
        for (String base : servers(al)) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/v1/alerts/events?since=" + since).openConnection();
                try {
                    c.setConnectTimeout(8000); c.setReadTimeout(8000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    if (c.getResponseCode() != 200) continue;
                    JSONObject data = new JSONObject(new String(Bridge.readAll(c.getInputStream()), Bridge.UTF8));
                    JSONArray evs = data.optJSONArray("events");
                    if (evs != null) for (int i = 0; i < evs.length(); i++) serverEvent(ctx, evs.optJSONObject(i));
                    return;
                } finally { c.disconnect(); }
            } catch (Exception e) { Log.w(TAG, "events " + base + ": " + e.getMessage()); }
        }
    }

    // Число из файла; нет файла или ошибка → 0
    static long readLong(File dir, String name) {
        try {
            String raw = Bridge.readFileIn(dir, name);
            return raw == null ? 0 : Long.parseLong(raw.trim());
        }
        catch (Exception e) { return 0; }
    }

    // Одно событие сервера: показать, записать в историю и отметить как сработавшее.
    static synchronized void serverEvent(Context ctx, JSONObject ev) {
        // The method is synchronized on the class, so callers on different threads cannot
        // interleave their read-modify-write of the cursor, state and history files.
        if (ev == null) return;
        try {
            File dir = Bridge.dataDir(ctx);
            long now0 = System.currentTimeMillis();
            long at = ev.optLong("at", now0);

            // Курсор двигаем до всех проверок, чтобы пропущенное событие не пришло снова
            long prevCursor = readLong(dir, "server-events.json");
            // Example: with 1000 stored, an event at 1200 writes 1200, while an event at 900
            // leaves the cursor as it was.
            if (at > prevCursor) Bridge.writeFileIn(dir, "server-events.json", String.valueOf(at));

            // Приложение на переднем плане показывает само
            String fg = Bridge.readFileIn(dir, "fg.json");
            if (fg != null) { try { if (now0 - Long.parseLong(fg.trim()) < 90000) return; } catch (Exception ignore) {} }
            // Событие старше суток не показываем
            if (now0 - at > 86400000L) return;

            String raw = Bridge.readFileIn(dir, "alerts.json");
            if (raw == null) return;
            JSONObject al = new JSONObject(raw);
            JSONArray arr = al.optJSONArray("alerts");

            String rid = ev.optString("rule", "");
            JSONObject a = null;
            // If several rules share an id, the last one in the array is used.
            if (arr != null) for (int i = 0; i < arr.length(); i++) if (rid.equals(arr.optJSONObject(i).optString("id"))) a = arr.optJSONObject(i);
            if (a == null || !a.optBoolean("enabled", true)) return;

            JSONObject st = new JSONObject();
            String rawSt = Bridge.readFileIn(dir, "alerts-state.json");
            if (rawSt != null) { try { st = new JSONObject(rawSt); } catch (Exception ignore) {} }
            JSONObject sa = st.optJSONObject(rid); if (sa == null) sa = new JSONObject();
            if (sa.optBoolean("off", false)) return;

            String type = a.optString("type");
            String day = isoDay(new Date(at));
            long lastF = Math.max(a.optLong("lastFired", 0), sa.optLong("lastFired", 0));
            // For jump events the pause is the window, but at least 15 minutes, measured from the
            // event time. Other types fire once per local day of the event, against the later of
            // the two firedDay values.
            if ("jump".equals(type)) {
                // примерно не чаще одного раза в окно
                int jw = Math.max(15, a.optInt("window", 15));
                if (at - lastF < jw * 60000L) return;
            } else {
                String fday = a.optString("firedDay", "");
                if (day.equals(sa.optString("firedDay", "").compareTo(fday) > 0 ? sa.optString("firedDay") : fday)) return;
            }

            String lang = al.optString("lang", "ru");
            boolean en = "en".equals(lang) || "zh".equals(lang);
            JSONObject S = al.optJSONObject("strings"); if (S == null) S = new JSONObject();
            JSONObject D = al.optJSONObject("desc"); if (D == null) D = new JSONObject();

            String title, body, channel = al.optString("channel", en ? "Alerts" : "Оповещения");
            double val = ev.optDouble("p", Double.NaN);
            // The text is built from the event's own fields: ch is the fraction shown as a
            // percent, p the current price and ref the reference price, which defaults to p. The
            // name comes from the jump config, or from the event's sym.
            if ("jump".equals(type)) {
                JSONObject JC = al.optJSONObject("jump");
                JSONObject jc = JC == null ? null : JC.optJSONObject(rid); if (jc == null) jc = new JSONObject();
                int jw = Math.max(1, a.optInt("window", 15));
                title = fill(fill(fill(S.optString("jump", "{n}: {c} / {w}"),
                        "n", jc.optString("name", ev.optString("sym", ""))),
                        "c", pct(ev.optDouble("ch", 0), en)), "w", jc.optString("wl", jw + " min"));
                body = fill(fill(S.optString("jumpBody", "{v} · {r}"),
                        "v", fmtUnit(val, "price", en)), "r", fmtUnit(ev.optDouble("ref", val), "price", en));
                post(ctx, notifId(rid), title, body, al.optString("channelMoves", null), "move");
            } else {
                // Among non-jump types, only price rules are shown from the server. Other types,
                // or events without p, return without touching state.
                if (!"price".equals(type) || Double.isNaN(val)) return;
                JSONObject SY = al.optJSONObject("syms");
                JSONObject sym = SY == null ? null : SY.optJSONObject(a.optString("asset", ""));
                String tkr = sym != null ? sym.optString("ticker") : ev.optString("sym", "");
                title = fill(S.optString("price", "{t}: {p} $"), "t", tkr);
                title = fill(title, "p", num(val, priceDec(val), en, false));
                body = fill(S.optString("cond", "{c}"), "c", D.optString(rid, ""));
                post(ctx, notifId(rid), title, body, channel);
            }

            // Запись в историю и состояние, как при локальной проверке
            JSONArray fired = new JSONArray();
            String rawF = Bridge.readFileIn(dir, "alerts-fired.json");
            if (rawF != null) { try { fired = new JSONArray(rawF); } catch (Exception ignore) {} }
            JSONObject fo = new JSONObject();
            // server true marks the history entry as pushed by the server. Its time is the event
            // time, not the time it was shown.
            fo.put("id", rid); fo.put("t", at); fo.put("title", title); fo.put("body", body == null ? "" : body); fo.put("server", true);
            fired.put(fo);
            while (fired.length() > 50) fired.remove(0);
            sa.put("firedDay", day); sa.put("lastFired", at);
            // Unlike runChecks, a once rule is switched off here whatever its type.
            if ("once".equals(a.optString("repeat"))) sa.put("off", true);
            st.put(rid, sa);
            Bridge.writeFileIn(dir, "alerts-fired.json", fired.toString());
            Bridge.writeFileIn(dir, "alerts-state.json", st.toString());
        } catch (Exception e) { Log.w(TAG, "server event: " + e.getMessage()); }
    }

    // --- Лента ликвидаций ---

    static long lastLiq = 0;
    /**
     * Collects the enabled liq rules and the lowest min among them. lastLiq is static, so with a
     * stream, calls within 30 seconds of the previous one are skipped for as long as the process
     * lives.
     */
    static void checkLiq(Context ctx, JSONObject al, boolean live) throws Exception {
        JSONArray alerts = al.optJSONArray("alerts");
        if (alerts == null) return;
        List<JSONObject> rules = new ArrayList<>();
        double minAll = Double.MAX_VALUE;
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            if (a == null || !"liq".equals(a.optString("type")) || !a.optBoolean("enabled", true)) continue;
            rules.add(a);
            minAll = Math.min(minAll, a.optDouble("min", 0));
        }
        if (rules.isEmpty()) return;
        long now0 = System.currentTimeMillis();
        if (live && now0 - lastLiq < 30000) return;
        lastLiq = now0;

        File dir = Bridge.dataDir(ctx);
        // liq-seen.json holds the last feed id already handled, or 0 when there is none.
        long lastId = readLong(dir, "liq-seen.json");

        // Без курсора берём только последнюю запись; с курсором — новые, не меньше
        // наименьшего порога среди условий
        JSONObject resp = null;
        for (String base : servers(al)) {
            try {
                // Example: cursor 500 and rule mins of 100000 and 250000 request
                // after=500&limit=200&min=100000. With no cursor, a single item is asked for, only
                // to learn the current position.
                String url = base + "/v1/liq?"
                        + (lastId > 0
                            ? "after=" + lastId + "&limit=200&min=" + (long) Math.max(0, minAll)
                            : "limit=1");
                resp = new JSONObject(httpGetDirect(url, 8000));
                break;
            } catch (Exception e) { Log.w(TAG, "liq " + base + ": " + e.getMessage()); }
        }
        if (resp == null) return;
        long serverLast = resp.optLong("last", 0);
        // The cursor never moves backwards: it takes the larger of the stored value and the
        // server's last.
        long lastNew = Math.max(lastId, serverLast);
        JSONArray items = resp.optJSONArray("items");

        // Первый запуск: только запоминаем курсор, старую ленту не показываем
        if (lastId <= 0 || items == null) {
            Bridge.writeFileIn(dir, "liq-seen.json", String.valueOf(lastNew));
            return;
        }

        String lang = al.optString("lang", "ru");
        boolean en = "en".equals(lang) || "zh".equals(lang);
        JSONObject S = al.optJSONObject("strings"); if (S == null) S = new JSONObject();

        JSONObject st = new JSONObject();
        String rawSt = Bridge.readFileIn(dir, "alerts-state.json");
        if (rawSt != null) { try { st = new JSONObject(rawSt); } catch (Exception ignore) {} }
        JSONArray fired = new JSONArray();
        String rawF = Bridge.readFileIn(dir, "alerts-fired.json");
        if (rawF != null) { try { fired = new JSONArray(rawF); } catch (Exception ignore) {} }

        boolean dirty = false;
        for (JSONObject r : rules) {
            String id = r.optString("id");
            String sym = r.optString("sym", "");
            String side = r.optString("side", "any");
            String ex = r.optString("ex", "any");
            double mn = r.optDouble("min", 0);

            List<JSONObject> hit = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject e = items.optJSONObject(i);
                if (e == null) continue;
                // Each rule applies its own min. sym, side and ex each filter only when they are
                // non-empty and not any.
                if (e.optDouble("usd", 0) < mn) continue;
                if (sym.length() > 0 && !sym.equals(e.optString("sym"))) continue;
                if (!"any".equals(side) && side.length() > 0 && !side.equals(e.optString("side"))) continue;
                if (!"any".equals(ex) && ex.length() > 0 && !ex.equals(e.optString("ex"))) continue;
                hit.add(e);
            }
            if (hit.isEmpty()) continue;

            JSONObject sa = st.optJSONObject(id); if (sa == null) sa = new JSONObject();
            // Не чаще одного раза в 30 секунд
            long cd = 30000;
            if (now0 - Math.max(r.optLong("lastFired", 0), sa.optLong("lastFired", 0)) < cd) continue;

            // Несколько ликвидаций сводим в одно уведомление
            double sum = 0; JSONObject big = hit.get(0);
            // sum totals every matching item. big is the largest one, and the first is kept on
            // ties.
            for (JSONObject e : hit) { sum += e.optDouble("usd", 0); if (e.optDouble("usd", 0) > big.optDouble("usd", 0)) big = e; }
            String csym = big.optString("sym"), cex = exName(big.optString("ex")), cside = big.optString("side");
            String title, body;
            // A single hit names its side and price. Several hits are summed into one notification
            // that names the largest.
            if (hit.size() == 1) {
                title = S.optString("liq", "{s}: liquidation of a {d} for {v}");
                title = fill(title, "s", csym);
                title = fill(title, "d", S.optString("long".equals(cside) ? "liqLongG" : "liqShortG",
                        "long".equals(cside) ? "long" : "short"));
                title = fill(title, "v", usdShort(big.optDouble("usd", 0), S, en));
                body = fill(S.optString("liqBody", "{e} · price {p}"), "e", cex);
                body = fill(body, "p", num(big.optDouble("price", 0), priceDec(big.optDouble("price", 0)), en, false));
            } else {
                title = fill(fill(fill(S.optString("liqMany", "{s}: {n} liquidations for {v}"),
                    "s", sym.length() > 0 ? sym : S.optString("liqAny", "Market")),
                    "n", String.valueOf(hit.size())), "v", usdShort(sum, S, en));
                body = fill(S.optString("liqManyBody", "Largest: {s} {d} {v} · {e}"), "s", csym);
                body = fill(body, "d", S.optString("long".equals(cside) ? "liqLong" : "liqShort",
                    "long".equals(cside) ? "long" : "short"));
                body = fill(body, "v", usdShort(big.optDouble("usd", 0), S, en));
                body = fill(body, "e", cex);
            }
            // The liq: prefix keeps these notification ids apart from price rules with the same
            // id.
            post(ctx, notifId("liq:" + id), title, body, al.optString("channelLiq", en ? "Liquidations" : "Ликвидации"), "liq");

            JSONObject fo = new JSONObject();
            fo.put("id", id); fo.put("t", now0); fo.put("title", title); fo.put("body", body);
            fired.put(fo);
            sa.put("lastFired", now0); st.put(id, sa); dirty = true;
        }
        // Курсор — по последнему полученному событию; при more или пустом ответе — по серверному
        Bridge.writeFileIn(dir, "liq-seen.json",
            String.valueOf(resp.optBoolean("more", false) || items.length() == 0 ? lastNew :
                items.optJSONObject(items.length() - 1).optLong("id", lastNew)));
        if (dirty) {
            while (fired.length() > 50) fired.remove(0);
            Bridge.writeFileIn(dir, "alerts-fired.json", fired.toString());
            Bridge.writeFileIn(dir, "alerts-state.json", st.toString());
        }
    }

    // «День месяц» из yyyy-MM-dd; названия месяцев — из строк, иначе номер
    static String dayMonth(String iso, JSONObject S) {
        // Expects yyyy-MM-dd. For a month part of 03 and a day of 05, it gives 5 followed by the
        // third month name, or 5 03 when mon does not hold exactly twelve names. Shorter or
        // unparsable input comes back unchanged.
        if (iso == null || iso.length() < 10) return iso == null ? "" : iso;
        JSONArray mon = S.optJSONArray("mon");
        try {
            int m = Integer.parseInt(iso.substring(5, 7));
            int d = Integer.parseInt(iso.substring(8, 10));
            return d + " " + (mon != null && mon.length() == 12 ? mon.optString(m - 1) : iso.substring(5, 7));
        } catch (Exception e) { return iso; }
    }

    /**
     * Maps known exchange ids to their display spelling. Unknown ids are returned unchanged.
     */
    static String exName(String id) {
        if ("binance".equals(id)) return "Binance";
        if ("bybit".equals(id)) return "Bybit";
        if ("okx".equals(id)) return "OKX";
        if ("bitmex".equals(id)) return "BitMEX";
        if ("htx".equals(id)) return "HTX";
        if ("gate".equals(id)) return "Gate.io";
        return id;
    }

    static String usdShort(double usd, JSONObject S, boolean en) {
        // Scales by magnitude and shows fewer decimals as numbers grow. 2,500,000 gives 2.50M,
        // 150,000,000 gives 150M, 12,345 gives 12.3K and 250,000 gives 250K. Anything under 1000
        // shows whole dollars.
        double a = Math.abs(usd);
        if (a >= 1e9) return fill(S.optString("usdB", "{v}B $"), "v", num(usd / 1e9, 2, en, false));
        if (a >= 1e6) return fill(S.optString("usdM", "{v}M $"), "v", num(usd / 1e6, a >= 1e8 ? 0 : 2, en, false));
        if (a >= 1e3) return fill(S.optString("usdK", "{v}K $"), "v", num(usd / 1e3, a >= 1e5 ? 0 : 1, en, false));
        return num(usd, 0, en, false) + " $";
    }

    // --- Рыночные события: сложность BTC, потоки в BTC-ETF ---

    static long lastMk = 0;
    static void checkMarkets(Context ctx, JSONObject al, boolean live) throws Exception {
        // Handles mkDiff and mkEtf rules from the markets feed. The static lastMk limits this to
        // once per five minutes, with or without a stream.
        JSONArray alerts = al.optJSONArray("alerts");
        if (alerts == null) return;
        List<JSONObject> rules = new ArrayList<>();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.optJSONObject(i);
            if (a == null || !a.optBoolean("enabled", true)) continue;
            String t = a.optString("type");
            if ("mkDiff".equals(t) || "mkEtf".equals(t)) rules.add(a);
        }
        if (rules.isEmpty()) return;
        long now0 = System.currentTimeMillis();
        if (now0 - lastMk < 300000) return; // не чаще раза в 5 минут
        lastMk = now0;

        JSONObject md = null;
        for (String base : servers(al)) {
            try { md = new JSONObject(httpGetDirect(base + "/v1/markets", 10000)); break; }
            catch (Exception e) { Log.w(TAG, "markets " + base + ": " + e.getMessage()); }
        }
        if (md == null) return;
        JSONArray items = md.optJSONArray("items");
        if (items == null) return;
        JSONObject diffS = null, etfS = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            JSONObject sum = it.optJSONObject("summary");
            if (sum == null) continue;
            // Keeps the summary of the difficulty item and of the etf item. If an id repeats, the
            // later item wins.
            if ("difficulty".equals(it.optString("id"))) diffS = sum;
            if ("etf".equals(it.optString("id"))) etfS = sum;
        }
        // Сложность сравниваем по высоте блока, если она есть, иначе по дате
        String diffAt = "", etfAt = "";
        JSONObject lastDiff = diffS == null ? null : diffS.optJSONObject("last");
        if (lastDiff != null) diffAt = lastDiff.has("height") && !lastDiff.isNull("height")
                ? String.valueOf(lastDiff.optLong("height")) : lastDiff.optString("d", "");
        // An ETF marker, its date, counts only when a total is present and not null.
        if (etfS != null && etfS.has("total") && !etfS.isNull("total")) etfAt = etfS.optString("d", "");

        File dir = Bridge.dataDir(ctx);
        String rawS = Bridge.readFileIn(dir, "mk-seen.json");
        JSONObject seen = null;
        // Anything that is not a JSON object is treated as a first run.
        if (rawS != null && rawS.trim().startsWith("{")) { try { seen = new JSONObject(rawS); } catch (Exception ignore) {} }
        if (seen == null) {
            // Первый запуск: запоминаем последнюю точку и молчим
            JSONObject s = new JSONObject();
            s.put("diff", diffAt.length() > 0 ? diffAt : JSONObject.NULL);
            s.put("etf", etfAt.length() > 0 ? etfAt : JSONObject.NULL);
            Bridge.writeFileIn(dir, "mk-seen.json", s.toString());
            return;
        }

        String seenDiff = seen.isNull("diff") ? "" : seen.optString("diff", "");
        String seenEtf = seen.isNull("etf") ? "" : seen.optString("etf", "");
        // A new difficulty is any marker that differs from the stored one, but only once a
        // previous marker is known. A new ETF day is one whose date sorts after the seen one, or
        // any date when none has been seen.
        boolean diffNew = diffAt.length() > 0 && seenDiff.length() > 0 && !diffAt.equals(seenDiff);
        boolean etfNew = etfAt.length() > 0 && (seenEtf.length() == 0 || etfAt.compareTo(seenEtf) > 0);

        String lang = al.optString("lang", "ru");
        boolean en = "en".equals(lang) || "zh".equals(lang);
        JSONObject S = al.optJSONObject("strings"); if (S == null) S = new JSONObject();

        JSONArray fired = new JSONArray();
        String rawF = Bridge.readFileIn(dir, "alerts-fired.json");
        if (rawF != null) { try { fired = new JSONArray(rawF); } catch (Exception ignore) {} }
        boolean dirty = false;

        for (JSONObject r : rules) {
            String type = r.optString("type");
            String title = null, body = null;

            if ("mkDiff".equals(type) && diffNew && lastDiff != null) {
                double ch = lastDiff.optDouble("change", Double.NaN);
                double d = lastDiff.optDouble("difficulty", diffS.optDouble("difficulty", 0));
                title = fill(S.optString("mkDiff", "Difficulty adjusted: {c}"), "c", Double.isNaN(ch) ? "—" : pct(ch, en));
                body = fill(fill(S.optString("mkDiffBody", "New difficulty {v} T · {d}"),
                    "v", num(d / 1e12, 2, en, false)), "d", dayMonth(lastDiff.optString("d", ""), S));
            } else if ("mkEtf".equals(type) && etfNew) {
                double tot = etfS.optDouble("total", Double.NaN);
                String dir2 = r.optString("dir", "any");
                // Fires when the absolute total reaches min and its sign fits dir: in needs a
                // positive total, out a negative one, and any accepts both. Example: total -120
                // with min 100 and dir out fires as an outflow.
                if (!Double.isNaN(tot) && Math.abs(tot) >= r.optDouble("min", 0)
                        && (!"in".equals(dir2) || tot > 0) && (!"out".equals(dir2) || tot < 0)) {
                    // sign true prints a plus for inflows. The amount is in millions, as the unit
                    // label shows.
                    String amt = num(tot, 1, en, true) + " " + (en ? "$M" : S.optString("mln", "млн $"));
                    title = fill(S.optString(tot < 0 ? "mkEtfOut" : "mkEtfIn", tot < 0
                        ? "Bitcoin ETFs: outflow {v} for the day" : "Bitcoin ETFs: inflow {v} for the day"), "v", amt);
                    body = fill(S.optString("mkEtfBody", "{d} · total of the US spot funds"),
                        "d", dayMonth(etfS.optString("d", ""), S));
                }
            }
            if (title == null) continue;

            String id = r.optString("id");
            // The mk: prefix separates these notification ids. Market rules keep no per-rule
            // state, so only the history is written afterwards.
            post(ctx, notifId("mk:" + id), title, body, al.optString("channel", en ? "Alerts" : "Оповещения"));
            JSONObject fo = new JSONObject();
            fo.put("id", id); fo.put("t", now0); fo.put("title", title); fo.put("body", body);
            fired.put(fo); dirty = true;
        }

        // Сложность — по последней известной точке; ETF — только когда появилась новая
        JSONObject s = new JSONObject();
        // put with a null value removes the key in org.json. A later isNull check then reads it as
        // not seen.
        s.put("diff", diffAt.length() > 0 ? diffAt : (seenDiff.length() > 0 ? seenDiff : null));
        s.put("etf", etfNew ? etfAt : (seenEtf.length() > 0 ? seenEtf : null));
        Bridge.writeFileIn(dir, "mk-seen.json", s.toString());
        if (dirty) {
            while (fired.length() > 50) fired.remove(0);
            Bridge.writeFileIn(dir, "alerts-fired.json", fired.toString());
        }
    }

    // --- Скачок цены ---

    // Свечи с наших серверов; ответ HTTP-ошибкой — другие серверы не спрашиваем
    static List<double[]> serverCloses(String sym, String tf, int limit) {
        // Tries SERVERS in order. Column 4 of each candle is the close and column 0 its time, and
        // rows with a missing or non-positive close are dropped. An HTTP error status or an empty
        // candle list returns null, and mexcCloses then goes to the exchange.
        for (String base : SERVERS) {
            try {
                JSONObject d = new JSONObject(httpGetDirect(base + "/v1/candles?s=" + sym
                    + "&tf=" + tf + "&limit=" + limit, 6000));
                JSONArray arr = d.optJSONArray("candles");
                if (arr == null || arr.length() == 0) return null;
                List<double[]> out = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONArray k = arr.getJSONArray(i);
                    double c = k.optDouble(4, Double.NaN);
                    if (Double.isNaN(c) || c <= 0) continue;
                    out.add(new double[]{k.getLong(0), c});
                }
                return out;
            } catch (HttpStatusException cold) { return null; }
            catch (Exception e) { Log.w(TAG, "candles " + base + ": " + e.getMessage()); }
        }
        return null;
    }

    // Ряд для скачка: таймфрейм по длине окна, лимит — окно плюс пропуск с прошлой проверки.
    static List<double[]> jumpSeries(String target, JSONObject jc, int w, long gapMs,
                                     JSONObject al, JSONArray holdings, JSONObject st,
                                     Map<String, List<double[]>> cache, long now) throws Exception {
        // Example: window 15 with a 10-minute gap needs 1,500,000 ms of 1-minute candles, so 25 +
        // 3 = 28. Window 120 with no gap uses 5-minute candles, so 7,200,000 / 300,000 + 3 = 27.
        // The limit never exceeds 1000.
        long need = w * 60000L + gapMs;
        // The timeframe grows with the window: 1-minute candles up to 60 minutes, 5-minute up to
        // 240, and 15-minute beyond that. tvTf is the same choice in the tv notation.
        String tf  = w <= 60 ? "1m" : (w <= 240 ? "5m" : "15m");
        String tvTf = w <= 60 ? "1" : (w <= 240 ? "5" : "15");
        int limit = (int) Math.min(1000, need / (w > 60 ? (w <= 240 ? 300000 : 900000) : 60000) + 3);
        if ("fx".equals(target)) return fxSeries(al, st, now);
        if ("index".equals(target) || ("asset".equals(target) && jc.has("tv"))) {
            String tv = jc.optString("tv", "");
            if (tv.length() == 0) return null;
            return cached(cache, "tv:" + tv + ":" + tvTf + ":" + limit, tvRows(tv, tvTf, limit));
        }
        if ("asset".equals(target)) {
            String sym = jc.optString("mexc", "");
            if (sym.length() == 0) return null;
            String key = "mexc:" + sym + ":" + tf + ":" + limit;
            // Each symbol, timeframe and limit is fetched once per run and then shared, with jump
            // rules on the portfolio target among them.
            if (!cache.containsKey(key)) cache.put(key, mexcCloses(sym, tf, limit));
            return cache.get(key);
        }
        if ("portfolio".equals(target)) {
            double cash = al.optDouble("cash", 0) + al.optDouble("adj", 0);
            List<List<double[]>> series = new ArrayList<>();
            List<Double> qty = new ArrayList<>();
            for (int i = 0; i < holdings.length(); i++) {
                JSONObject h = holdings.getJSONObject(i);
                String sym = h.optString("sym");
                String key = "mexc:" + sym + ":" + tf + ":" + limit;
                if (!cache.containsKey(key)) cache.put(key, mexcCloses(sym, tf, limit));
                List<double[]> closes = cache.get(key);
                if (closes == null || closes.isEmpty()) return null; // не склеить честно — не отвечать
                series.add(closes);
                qty.add(h.optDouble("q", 0));
            }
            // Cash plus adj, each holding's closes and the quantities go to Jump.sum, which builds
            // the portfolio value series.
            return Jump.sum(cash, series, qty);
        }
        return null;
    }

    // Ряд из живого стрима.
    static List<double[]> liveSeries(String target, JSONObject jc, int w, long gapMs,
                                     JSONObject al, JSONArray holdings, Live live) throws Exception {
        // Same timeframe and limit rules as jumpSeries, but the candles come from the stream. Any
        // target other than asset is treated as the portfolio.
        long need = w * 60000L + gapMs;
        String tf  = w <= 60 ? "1m" : (w <= 240 ? "5m" : "15m");
        int limit = (int) Math.min(1000, need / (w > 60 ? (w <= 240 ? 300000 : 900000) : 60000) + 3);
        if ("asset".equals(target)) {
            String sym = jc.optString("mexc", "");
            return sym.length() == 0 ? null : live.series(sym, tf, limit);
        }
        double cash = al.optDouble("cash", 0) + al.optDouble("adj", 0);
        List<List<double[]>> series = new ArrayList<>();
        List<Double> qty = new ArrayList<>();
        for (int i = 0; i < holdings.length(); i++) {
            JSONObject h = holdings.getJSONObject(i);
            List<double[]> closes = live.series(h.optString("sym"), tf, limit);
            if (closes == null || closes.isEmpty()) return null; // не склеить честно — не отвечать
            series.add(closes);
            qty.add(h.optDouble("q", 0));
        }
        return Jump.sum(cash, series, qty);
    }

    // Первое значение по ключу остаётся в кэше на весь прогон
    static List<double[]> cached(Map<String, List<double[]>> cache, String key, List<double[]> v) {
        // A null value is stored too, so a failed fetch is not retried within the same run.
        if (!cache.containsKey(key)) cache.put(key, v);
        return cache.get(key);
    }

    // Закрытия свечей: сначала с наших серверов, иначе напрямую с MEXC.
    static List<double[]> mexcCloses(String sym, String tf, int limit) throws Exception {
        // Fetches from the app's servers first. The exchange request goes through httpGet, so
        // relays are tried before a direct call, and the same column 4 close rules apply.
        List<double[]> out = serverCloses(sym, tf, limit);
        if (out != null && !out.isEmpty()) return out;
        JSONArray arr = new JSONArray(httpGet("https://api.mexc.com/api/v3/klines?symbol=" + sym
            + "&interval=" + tf + "&limit=" + limit));
        List<double[]> closes = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONArray k = arr.getJSONArray(i);
            double c = k.optDouble(4, Double.NaN);
            if (Double.isNaN(c) || c <= 0) continue;
            closes.add(new double[]{k.getLong(0), c});
        }
        return closes;
    }

    static List<double[]> tvRows(String id, String tf, int limit) {
        try {
            // From each bar, index 0 is kept as the time and index 4 as the value, and bars with a
            // non-positive value are dropped. Any failure is logged and gives null.
            List<double[]> bars = TvSocket.fetch(TvSocket.URL, id, tf, limit, 15000);
            List<double[]> out = new ArrayList<>();
            for (double[] b : bars) if (b[4] > 0) out.add(new double[]{b[0], b[4]});
            return out;
        } catch (Exception e) { Log.w(TAG, "tv " + id + ": " + e.getMessage()); return null; }
    }

    // Ряд курса: история из alerts.json и своя копия в state, плюс свежая точка,
    // если прошлая запрошена давно. Храним последние 26 часов.
    static List<double[]> fxSeries(JSONObject al, JSONObject state, long now) {
        // В ручном режиме курса нет
        String fxMode = al.optString("fxMode", "bestchange");
        if ("manual".equals(fxMode)) return null;
        TreeMap<Long, Double> hist = new TreeMap<>();
        // The history from alerts.json and the copy kept in state merge by timestamp. On equal
        // keys the state copy wins, because it is read second.
        for (JSONArray src : new JSONArray[]{ al.optJSONArray("fxHist"), state.optJSONArray("_fxHist") }) {
            if (src == null) continue;
            for (int i = 0; i < src.length(); i++) {
                JSONArray p = src.optJSONArray(i);
                if (p != null && p.length() >= 2 && p.optDouble(1, 0) > 0) hist.put(p.optLong(0), p.optDouble(1));
            }
        }
        long lastAt = state.optLong("_fxAt", 0);
        boolean bcMode = !"cbr".equals(fxMode);
        // A fresh rate is fetched when the last fetch is older than 55 minutes in the default
        // mode, or 14 minutes in cbr mode.
        if (now - lastAt > (bcMode ? 55 : 14) * 60000L) {
            try {
                double rate;
                if (bcMode) {
                    int minAmt = al.optInt("fxMin", 5000);
                    JSONObject bc = new JSONObject(BestChange.fetch(minAmt));
                    rate = bc.getJSONObject("sell").getDouble("rate");
                } else {
                    JSONObject cbr = new JSONObject(httpGet("https://www.cbr-xml-daily.ru/daily_json.js"));
                    rate = cbr.getJSONObject("Valute").getJSONObject("USD").getDouble("Value");
                }
                if (rate > 0) hist.put(now, rate);
                // _fxAt moves only when the fetch did not throw, so a failed fetch is tried again
                // on the next run.
                state.put("_fxAt", now);
            } catch (Exception e) { Log.w(TAG, "fx: " + e.getMessage()); }
        }
        while (!hist.isEmpty() && hist.firstKey() < now - 26L * 60 * 60 * 1000) hist.remove(hist.firstKey());
        JSONArray out = new JSONArray(); List<double[]> rows = new ArrayList<>();
        for (Map.Entry<Long, Double> e : hist.entrySet()) {
            rows.add(new double[]{ e.getKey(), e.getValue() });
            JSONArray p = new JSONArray(); p.put(e.getKey()); try { p.put(e.getValue().doubleValue()); } catch (Exception ignore) {}
            out.put(p);
        }
        // The trimmed history is written back into the state object passed in. Whether it reaches
        // disk is up to the caller.
        try { state.put("_fxHist", out); } catch (Exception ignore) {}
        return rows;
    }

    // --- Общее ---

    static String fmtUnit(double v, String unit, boolean en) {
        // usd uses money, rub two decimals and the ruble sign, and pts a bare two-decimal number.
        // Anything else is a price whose decimals are chosen by priceDec, followed by a dollar
        // sign.
        if ("usd".equals(unit)) return money(v, en);
        if ("rub".equals(unit)) return num(v, 2, en, false) + NBSP + "\u20BD";
        if ("pts".equals(unit)) return num(v, 2, en, false);
        return num(v, priceDec(v), en, false) + NBSP + "$";
    }

    /**
     * pct and thr are both in percent. Example: -3.2 against threshold 3 hits for down and for
     * any, but not for up.
     */
    static boolean hit(double pct, double thr, String dir) {
        if ("up".equals(dir)) return pct >= thr;
        if ("down".equals(dir)) return pct <= -thr;
        return Math.abs(pct) >= thr;
    }

    static String fill(String t, String k, String v) {
        // Replaces every occurrence of the placeholder, and null becomes an empty string. A
        // template without the placeholder comes back unchanged.
        return t.replace("{" + k + "}", v == null ? "" : v);
    }

    static String isoDay(Date d) {
        // Uses the device's default time zone. Locale.US keeps the digits ASCII, so the strings
        // compare and sort as dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
    }

    static int priceDec(double v) {
        double a = Math.abs(v);
        // Example: 65000 shows 2 decimals, 0.5 shows 4 and 0.003 shows 8.
        return a >= 1 ? 2 : (a >= 0.01 ? 4 : 8);
    }

    static String num(double v, int dec, boolean en, boolean sign) {
        // Минус — знак «−», а не дефис
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        // Example: -1234.5 at 2 decimals in English formats 1234.50, groups it as 1,234 with the
        // fraction 50, and returns −1,234.50. Russian gives 1 234,50 with a no-break space.
        boolean neg = v < 0;
        String s = String.format(Locale.US, "%." + dec + "f", Math.abs(v));
        // -0.004 at two decimals rounds to 0.00, and the sign is dropped so that it does not read
        // −0.00.
        if (Double.parseDouble(s) == 0) neg = false;
        int dot = s.indexOf('.');
        String int_ = dot >= 0 ? s.substring(0, dot) : s;
        String frac = dot >= 0 ? s.substring(dot + 1) : "";
        StringBuilder ig = new StringBuilder();
        String sep = en ? "," : NBSP;
        for (int i = 0; i < int_.length(); i++) {
            if (i > 0 && (int_.length() - i) % 3 == 0) ig.append(sep);
            ig.append(int_.charAt(i));
        }
        String out = ig.toString() + (frac.length() > 0 ? (en ? "." : ",") + frac : "");
        if (neg) return MINUS + out;
        if (sign && Double.parseDouble(s) != 0) return "+" + out;
        return out;
    }

    static String money(double v, boolean en) {
        String s = num(v, 2, en, false);
        // English moves the sign in front of the dollar sign, so -12.5 becomes −$12.50. Russian
        // puts the sign after the number: 12,50 followed by a no-break space and $.
        if (en) {
            String sign = ""; if (s.startsWith(MINUS) || s.startsWith("+")) { sign = s.substring(0, 1); s = s.substring(1); }
            return sign + "$" + s;
        }
        return s + NBSP + "$";
    }

    /**
     * f is a fraction. 0.0523 gives +5.23%, and zero gives 0.00% with no sign.
     */
    static String pct(double f, boolean en) { return num(f * 100, 2, en, true) + "%"; }

    static String httpGet(String url) throws Exception {
        // Сначала через реле, начиная с последнего рабочего; не отвечает — следующее.
        // Реле ответило HTTP-ошибкой — сразу идём напрямую.
        String enc = URLEncoder.encode(url, "UTF-8");
        // Relays are tried round-robin, starting at the one that last worked. With two relays and
        // relayAt 1, the order is 1 then 0.
        for (int i = 0; i < RELAYS.length; i++) {
            int k = (relayAt + i) % RELAYS.length;
            try {
                String r = httpGetDirect(RELAYS[k] + enc, 6000);
                // relayAt is volatile, so a relay that works for one thread is picked first by
                // others too.
                relayAt = k;
                return r;
            } catch (HttpStatusException stop) { break; }
            catch (Exception e) { /* пробуем следующее */ }
        }
        // The direct call, with a 10-second timeout, is the final attempt, and any failure from it
        // goes to the caller.
        return httpGetDirect(url, 10000);
    }

    /**
     * Carries only the status code. Callers use it to tell a server that answered with an error
     * from a network or parse failure.
     */
    static class HttpStatusException extends Exception {
        HttpStatusException(int code) { super("HTTP " + code); }
    }

    static final String[] RELAYS = {
        "https://primary.example/v1/relay?u=",
        "https://backup.example/v1/relay?u=",
    };
    static volatile int relayAt = 0;

    static String httpGetDirect(String url) throws Exception { return httpGetDirect(url, 10000); }

    /**
     * Asking for gzip explicitly turns off HttpURLConnection's transparent decompression, so the
     * body is unzipped here when Content-Encoding says gzip. On error codes the error stream is
     * read, and a missing stream also raises HttpStatusException.
     */
    static String httpGetDirect(String url, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("User-Agent", "MarketDiary/1.2 (Android)");
            int code = c.getResponseCode();
            InputStream raw = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (raw == null) throw new HttpStatusException(code);
            InputStream is = "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
            String body = new String(Bridge.readAll(is), Bridge.UTF8);
            // Тело ошибки дочитываем, но вызывающему отдаём только код
            if (code >= 400) throw new HttpStatusException(code);
            return body;
        } finally { c.disconnect(); }
    }
}
