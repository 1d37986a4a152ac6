/*
 * Builds MainActivity under Robolectric and drives it the way the page would: through the object
 * its WebView registered as "Bridge", and through the intents of its notifications. The helpers
 * ctx, write, state, runJob and STATE come from Stand. Calls that raise a confirmation dialog
 * block their thread until the dialog closes, so answer runs them on a worker thread. Meanwhile
 * the test thread idles the main looper and clicks a button. Key strings use single quotes, which
 * id turns into double quotes before saving.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the notification tap and the vault jobs through the WebView's Bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends Stand {

    /**
     * Single-quoted JSON; id swaps the quotes before vaultSave sees it.
     */
    static final String OKX = "{'key':'OKXKEY-0123456789','secret':'okxsecret0123456789','pass':'pass phrase'}";
    static final String BINANCE = "{'key':'BNKEY0123456789ABCDEF','secret':'bnsecret0123456789abcdef'}";
    /**
     * Spliced into the JSON given to state; its entries are keyed by the same key strings as OKX
     * and BINANCE and carry the balances 2 and 0.5 that the signed-call test reads back.
     */
    static final String KEYS = "'keys':{'OKXKEY-0123456789':{'secret':'okxsecret0123456789','pass':'pass phrase','balance':[{'ccy':'BTC','bal':'2'}]},"
            + "'BNKEY0123456789ABCDEF':{'secret':'bnsecret0123456789abcdef','balance':[{'asset':'BTC','free':'0.5'}]}}";

    /**
     * Each call sets up a fresh activity, so onCreate also schedules jobs and makes a new vault
     * over the same files directory.
     */
    static Bridge bridge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (Bridge) shadowOf(a.web).getJavascriptInterface("Bridge");
    }

    static String id(Bridge b, String exchange, String raw) throws Exception {
        // getString throws when the reply is {"error": ...}, so a failed save fails the test here.
        return new JSONObject(b.vaultSave(exchange, raw.replace('\'', '"'))).getString("id");
    }

    /** Runs a bridge call on its own thread, as the page's calls run, and answers its dialog. */
    static JSONObject answer(Callable<String> call, boolean yes) throws Exception {
        // A separate thread is needed because MainActivity.confirm awaits a latch; run on the test
        // thread, it would block the looper that shows the dialog.
        Future<String> f = Executors.newSingleThreadExecutor().submit(call);
        boolean clicked = false;
        // Polls every 20 ms for up to 30 s. Each idle runs the runOnUiThread task that shows the
        // dialog.
        for (long end = System.currentTimeMillis() + 30000; !f.isDone() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Clicks only once. Either button dismisses the dialog, and the dismiss listener
            // releases the bridge call.
            if (!clicked && d != null && d.isShowing()) {
                d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                clicked = true;
            }
        }
        // Fails if no dialog appeared before the call finished or the time ran out.
        assertTrue(clicked);
        return new JSONObject(f.get());
    }

    static Set<Integer> pending() {
        Set<Integer> ids = new TreeSet<>();
        // Collects the ids of every job the scheduler holds as pending.
        for (JobInfo j : ((JobScheduler) ctx().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) ids.add(j.getId());
        return ids;
    }

    @Test
    public void startArmsTheJobsAndTheWatch() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no alerts file, only job 4204 is pending.
        assertEquals(Set.of(4204), pending());
        write("alerts.json", "{'alerts':[{'id':'a1','type':'price'}]}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // One price alert adds jobs 4201 and 4203.
        assertEquals(Set.of(4201, 4203, 4204), pending());
        // the one-shot job still counts as pending while it runs, and re-arms itself all the same
        JobScheduler js = (JobScheduler) ctx().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo soon = js.getPendingJob(4203);
        runJob(AlertJobService.JOB_ID_SOON);
        // A different JobInfo object shows the job was scheduled again after it ran.
        assertNotSame(soon, js.getPendingJob(4203));
        write("alerts.json", "{'watch':true,'alerts':[{'id':'a1','type':'price'}]}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With 'watch' true, job 4203 is no longer pending and AlertStreamService is started
        // instead.
        assertEquals(Set.of(4201, 4204), pending());
        assertEquals(AlertStreamService.class.getName(), shadowOf((Application) ctx()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationTapOpensTheApp() throws Exception {
        AlertJobService.post(ctx(), 7, "t", "x", null);
        // The extra "update" argument is what sets openUpdate rather than fromAlert on the tap
        // intent.
        AlertJobService.post(ctx(), 8, "u", "y", null, "update");
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent is read back from the notification's PendingIntent.
        Intent alert = shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent();
        Intent update = shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent();
        assertEquals(R.drawable.ic_stat_kl, shadowOf(nm).getNotification(7).getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.getBooleanExtra("fromAlert", false));
        assertTrue(update.getBooleanExtra("openUpdate", false));
        // A cold start with the update intent loads index.html#update; newIntent then goes through
        // onNewIntent to #alerts.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, update).setup();
        assertEquals("file:///android_asset/index.html#update", shadowOf(app.get().web).getLastLoadedUrl());
        assertEquals("file:///android_asset/index.html#alerts", shadowOf(app.newIntent(alert).get().web).getLastLoadedUrl());
    }

    @Test
    public void vaultSavesListsAndRemovesKeys() throws Exception {
        Bridge b = bridge();
        JSONObject info = new JSONObject(b.vaultInfo());
        assertTrue(info.getBoolean("secure"));
        assertEquals("keystore", info.getString("kind"));
        String id = id(b, "okx", OKX);
        // Saving the same key again returns the same id rather than a second entry.
        assertEquals(id, id(b, "okx", OKX));
        JSONArray list = new JSONArray(b.vaultList());
        assertEquals(1, list.length());
        // The hint keeps the first and last four chars: "OKXKEY-0123456789" gives "OKXK…6789".
        assertEquals("OKXK…6789", list.getJSONObject(0).getString("hint"));
        assertFalse(list.getJSONObject(0).has("blob"));
        // The secret must not appear in plain text in vault.json.
        assertFalse(new String(Files.readAllBytes(Paths.get(ctx().getFilesDir() + "/vault.json"))).contains("okxsecret"));
        // remove answers the JSON literals true, then false for an id already gone.
        assertEquals("true", b.vaultRemove(id));
        assertEquals("false", b.vaultRemove(id));
        assertEquals("[]", b.vaultList());
        // The vault's exception reaches the page as {"error": message} through Bridge.json.
        assertEquals("bad key", new JSONObject(b.vaultSave("binance", "{\"key\":\"short\"}")).getString("error"));
    }

    @Test
    public void readOnlyCallsAreSignedAndBinanceSkewIsRetried() throws Exception {
        // binanceOffset is 3600000 ms in the stand's state; the log checked below must show a GET
        // of /api/v3/time.
        state("{" + KEYS + ",'binanceOffset':3600000}");
        Bridge b = bridge();
        // vaultCall answers {status, text}, where text is the exchange's reply body.
        JSONObject okx = new JSONObject(b.vaultCall(id(b, "okx", OKX), "{\"path\":\"/api/v5/account/balance?ccy=BTC\"}", 10000));
        assertEquals(200, okx.getInt("status"));
        assertEquals("2", new JSONObject(okx.getString("text")).getJSONArray("data").getJSONObject(0).getJSONArray("balance").getJSONObject(0).getString("bal"));
        JSONObject bn = new JSONObject(b.vaultCall(id(b, "binance", BINANCE), "{\"path\":\"/api/v3/account\"}", 10000));
        assertEquals(200, bn.getInt("status"));
        assertEquals("0.5", new JSONObject(bn.getString("text")).getJSONArray("balances").getJSONObject(0).getString("free"));
        assertTrue(new String(Files.readAllBytes(Paths.get(STATE + ".log"))).contains("api.binance.com GET /api/v3/time"));
    }

    @Test
    public void tradingIsAllowedOnlyThroughTheDialog() throws Exception {
        Bridge b = bridge();
        String id = id(b, "okx", OKX);
        // A declined dialog gives status 0.
        assertEquals(0, answer(() -> b.vaultAllowTrade(id, true, "en"), false).getInt("status"));
        // vaultList holds one item, so cutting off the brackets leaves a single object.
        assertFalse(new JSONObject(b.vaultList().substring(1, b.vaultList().length() - 1)).getBoolean("trade"));
        JSONObject on = answer(() -> b.vaultAllowTrade(id, true, "en"), true);
        assertEquals(1, on.getInt("status"));
        assertTrue(new JSONObject(on.getString("text")).getBoolean("trade"));
        // The dialog text follows the "en" lang argument.
        assertEquals("Allow trading with this key?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void confirmedTradesAreSentAndDeclinedOnesAreNot() throws Exception {
        state("{" + KEYS + "}");
        Bridge b = bridge();
        String id = id(b, "binance", BINANCE);
        String order = "{\"kind\":\"order\",\"inst\":\"BTCUSDT\",\"side\":\"buy\",\"type\":\"market\",\"qty\":\"0.01\"}";
        // Before trading is allowed, no dialog is shown and the reply text is "trade off".
        assertEquals("trade off", new JSONObject(b.vaultTrade(id, order, "en", 10000)).getString("text"));
        answer(() -> b.vaultAllowTrade(id, true, "en"), true);
        JSONObject no = answer(() -> b.vaultTrade(id, order, "en", 10000), false);
        // A declined order gives status -1 and the text "declined", without being sent.
        assertEquals(-1, no.getInt("status"));
        assertEquals("declined", no.getString("text"));
        JSONObject yes = answer(() -> b.vaultTrade(id, order, "en", 10000), true);
        assertEquals(200, yes.getInt("status"));
        JSONObject sent = new JSONObject(yes.getString("text"));
        // The reply echoes the sent params: the spec's qty goes out as Binance's quantity.
        assertEquals("0.01", sent.getJSONObject("params").getString("quantity"));
        assertTrue(sent.has("orderId"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Buy 0.01 BTC at market · BTCUSDT"));
    }
}
