/*
 * Starts AlertStreamService with an Intent, as the phone does, after writing its settings to
 * alerts.json, then polls the posted notifications by title. The cases cover three paths: the
 * server stream with a pushed event and a stop once watch turns false, the HTTP fallback when the
 * stream base is down, and the stop action.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The live watch and its stop action, started as the phone starts the service. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends Stand {

    /**
     * a2 wants ETH at 100000 and no state gives an ETHUSDT price, so its notification can only
     * come from the server's event for a2.
     */
    static final String ALERTS = "'lang':'en','alerts':[{'id':'a1','type':'price','asset':'btc','value':60000},"
            + "{'id':'a2','type':'price','asset':'eth','value':100000}],'syms':{'btc':{'sym':'BTCUSDT','ticker':'BTC'},"
            + "'eth':{'sym':'ETHUSDT','ticker':'ETH'}},'desc':{'a1':'live','a2':'pushed'}";

    static ServiceController<AlertStreamService> start(Intent i) {
        return Robolectric.buildService(AlertStreamService.class, i).create().startCommand(0, 1);
    }

    static boolean titled(String title) {
        for (String[] n : notes()) if (n[0].equals(title)) return true;
        return false;
    }

    /**
     * Polls every 100 ms for up to 30 seconds until each title has been posted; on timeout the
     * error lists every title asked for.
     */
    static void await(String... titles) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            boolean all = true;
            for (String t : titles) all &= titled(t);
            if (all) return;
        }
        throw new AssertionError("no notification " + String.join(", ", titles));
    }

    @Test
    public void streamPricesAndAlertsReachTheChecksUntilTheConfigChanges() throws Exception {
        long at = System.currentTimeMillis() - 1000;
        state("{'prices':{'BTCUSDT':65000.5},'events':[{'rule':'a2','at':" + at + ",'p':3000,'sym':'ETHUSDT'}]}");
        write("alerts.json", "{'watch':true,'streamBases':['https://primary.example']," + ALERTS + "}");
        ServiceController<AlertStreamService> sc = start(new Intent(ctx(), AlertStreamService.class));
        AlertStreamService s = sc.get();
        await("BTC: 65,000.50 $", "ETH: 3,000.00 $");
        assertTrue(s.samples.get("BTCUSDT").size() > 0);
        // The firing that came from the server's event is stored with server set to true.
        assertTrue(read("alerts-fired.json").contains("\"server\":true"));
        Thread.sleep(1100);
        write("alerts.json", "{'watch':false," + ALERTS + "}");
        // Turning watch off in alerts.json must end the worker within 15 seconds and make the
        // service stop itself.
        s.worker.join(15000);
        assertFalse(s.worker.isAlive());
        assertTrue(shadowOf(s).isStoppedBySelf());
        sc.destroy();
    }

    @Test
    public void withoutTheServerTheWatchChecksOverHttp() throws Exception {
        state("{'prices':{'BTCUSDT':65000.5},'down':['mirror.example']}");
        write("alerts.json", "{'watch':true,'streamBases':['https://mirror.example']," + ALERTS + "}");
        ServiceController<AlertStreamService> sc = start(new Intent(ctx(), AlertStreamService.class));
        await("BTC: 65,000.50 $");
        // With mirror.example down, the price still arrives over HTTP, and the foreground notice
        // sits on a low-importance channel with the fallback text.
        Notification fg = shadowOf(sc.get()).getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(fg.getChannelId()).getImportance());
        assertEquals("No connection to the server — checking every 15 minutes", fg.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        sc.destroy();
        sc.get().worker.join(5000);
        assertFalse(sc.get().worker.isAlive());
    }

    @Test
    public void stopActionTurnsTheWatchOff() throws Exception {
        write("alerts.json", "{'watch':true," + ALERTS + "}");
        assertTrue(AlertStreamService.wanted(ctx()));
        // ACTION_STOP stops the service without starting a worker, writes watch-off.json, and
        // makes wanted false even though alerts.json still has watch set to true.
        ServiceController<AlertStreamService> sc = start(new Intent(ctx(), AlertStreamService.class).setAction(AlertStreamService.ACTION_STOP));
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(read("watch-off.json") != null);
        assertFalse(AlertStreamService.wanted(ctx()));
        assertEquals(null, sc.get().worker);
    }
}
