/*
 * Drives BestChange and AlertJobService against the local test server. Each test sets the server's
 * replies with state and seeds app files. It then runs the job through JobsTest.job or runJob and
 * reads alerts-fired.json, alerts-state.json, the posted notifications and the server's request
 * log. Stand.fresh empties the server state, the log and the job's static counters before each
 * test.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BestChange snapshot and the rules, guards and cursors that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Stand {

    /**
     * When read gives null because nothing has fired yet, the count is zero.
     */
    static int fired() throws Exception {
        String f = read("alerts-fired.json");
        return f == null ? 0 : new JSONArray(f).length();
    }

    /**
     * Gives one line per request the server saw, as "host METHOD path", and an empty list when the
     * log is absent, as right after Stand.fresh deletes it.
     */
    static List<String> requests() throws Exception {
        return Files.exists(Paths.get(STATE + ".log")) ? Files.readAllLines(Paths.get(STATE + ".log")) : List.of();
    }

    @Test
    public void bestChangeSnapshotFromTheArchive() throws Exception {
        state("{" + JobsTest.BESTCHANGE + "}");
        JSONObject bc = new JSONObject(BestChange.fetch(100));
        assertEquals("Tether BEP20", bc.getString("give"));
        assertEquals("Сбербанк", bc.getString("bank"));
        assertEquals(95.0, bc.getJSONObject("sell").getDouble("rate"), 1e-9);
        assertEquals(97.0, bc.getJSONObject("buy").getDouble("rate"), 1e-9);
        assertEquals("Обмен", bc.getJSONObject("sell").getString("exch"));
        assertTrue(requests().get(0).startsWith("api.bestchange.ru GET /info.zip"));
    }

    @Test
    public void rulesFireOnceADayAndOnceRulesSwitchOff() throws Exception {
        state("{'prices':{'BTCUSDT':70000}}");
        JobsTest.job("'alerts':[{'id':'a1','type':'price','asset':'btc','value':60000},"
                + "{'id':'a2','type':'price','asset':'btc','value':60000,'repeat':'once'}]," + JobsTest.BTC);
        // The second identical run adds nothing: a1 fires at most once a day, and a2, with repeat
        // "once", is switched off after its first firing, so the count stays at two.
        JobsTest.job("'alerts':[{'id':'a1','type':'price','asset':'btc','value':60000},"
                + "{'id':'a2','type':'price','asset':'btc','value':60000,'repeat':'once'}]," + JobsTest.BTC);
        assertEquals(2, fired());
        JSONObject st = new JSONObject(read("alerts-state.json"));
        assertTrue(st.getJSONObject("a2").getBoolean("off"));
        // Rewinding both firedDay values stands for a new day without moving the clock; only a1
        // fires again because a2 stays off.
        st.getJSONObject("a1").put("firedDay", "2020-01-01");
        st.getJSONObject("a2").put("firedDay", "2020-01-01");
        write("alerts-state.json", st.toString());
        JobsTest.job("'alerts':[{'id':'a1','type':'price','asset':'btc','value':60000},"
                + "{'id':'a2','type':'price','asset':'btc','value':60000,'repeat':'once'}]," + JobsTest.BTC);
        assertEquals(3, fired());
        assertEquals("a1", new JSONArray(read("alerts-fired.json")).getJSONObject(2).getString("id"));
    }

    @Test
    public void jumpWindowStretchesOverTheGapAndThenCoolsDown() throws Exception {
        state("{'candles':{'BTCUSDT':" + JobsTest.rows(new int[]{35, 25, 1}, 100, 106, 106) + "}}");
        String alerts = "'alerts':[{'id':'j1','type':'jump','target':'asset','window':15,'value':5}],'jump':{'j1':{'mexc':'BTCUSDT','name':'BTC'}}";
        JobsTest.job(alerts);
        assertEquals(0, fired());
        // The first run records no firing. With _lastCheck set 40 minutes back, the next run
        // covers that gap, and 106 over 100 gives the +6.00% for the 15-minute rule.
        write("alerts-state.json", "{'_lastCheck':" + (System.currentTimeMillis() - 40 * 60000L) + "}");
        JobsTest.job(alerts);
        assertEquals(1, fired());
        assertEquals("BTC: +6.00% / 15 min", only()[0]);
        JSONObject st = new JSONObject(read("alerts-state.json"));
        // A second run over the same 40-minute span, with the firing kept in state, adds nothing.
        st.put("_lastCheck", System.currentTimeMillis() - 40 * 60000L);
        write("alerts-state.json", st.toString());
        JobsTest.job(alerts);
        assertEquals(1, fired());
    }

    @Test
    public void dayBasesComeFromFreshStoredPricesAndValue() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':110,'open':100}}}");
        JobsTest.job("'prevD':'" + AlertJobService.isoDay(new java.util.Date()) + "','prevPrices':{'BTCUSDT':104.76},'prevUsd':88,"
                + JobsTest.HOLD + ",'alerts':[{'id':'d1','type':'assetDay','asset':'btc','value':5,'dir':'up'},"
                + "{'id':'p1','type':'pnlDay','value':20,'dir':'up'}]," + JobsTest.BTC);
        // The day rule is measured from today's stored 104.76, not the open of 100: 110/104.76 − 1
        // ≈ 0.05, shown as +5.00%.
        assertEquals(2, notes().size());
        assertEquals("BTC: +5.00%", notes().get(0)[0]);
        assertEquals("+25.00%", notes().get(1)[0]);
    }

    @Test
    public void jumpSeriesFallBackToMexcKlinesAndTheCbrRate() throws Exception {
        state("{'klines':{'BTCUSDT':" + JobsTest.rows(new int[]{10, 1}, 100, 104) + "},'cbr':99}");
        JobsTest.job("'fxMode':'cbr','fxHist':[[" + (System.currentTimeMillis() - 600000) + ",90]],"
                + "'alerts':[{'id':'j1','type':'jump','target':'asset','window':15,'value':3},{'id':'fx','type':'jump','target':'fx','window':15,'value':3}],"
                + "'jump':{'j1':{'mexc':'BTCUSDT','name':'BTC'},'fx':{'name':'USD','unit':'rub'}}");
        // With no candles, the BTC series comes from klines, giving 104/100 − 1 = +4%. The USD
        // series ends at the cbr rate 99 over the stored 90 from ten minutes earlier, giving 99/90
        // − 1 = +10%.
        assertEquals("BTC: +4.00% / 15 min", notes().get(0)[0]);
        assertEquals("USD: +10.00% / 15 min", notes().get(1)[0]);
    }

    @Test
    public void freshForegroundMarkMakesTheBackgroundStandAside() throws Exception {
        state("{'prices':{'BTCUSDT':70000}}");
        String alerts = "'alerts':[{'id':'a1','type':'price','asset':'btc','value':60000}]," + JobsTest.BTC;
        write("fg.json", String.valueOf(System.currentTimeMillis() - 10000));
        // A foreground mark 10 seconds old makes the job fire nothing and send no request; at 100
        // seconds old the job runs normally.
        JobsTest.job(alerts);
        assertEquals(0, fired());
        assertEquals(0, requests().size());
        write("fg.json", String.valueOf(System.currentTimeMillis() - 100000));
        JobsTest.job(alerts);
        assertEquals(1, fired());
    }

    @Test
    public void marketsFirstRunOnlyRemembersTheMarkers() throws Exception {
        state("{'markets':{'difficulty':{'last':{'d':'2026-12-17','change':0.01}},'etf':{'d':'2026-12-17','total':null}}}");
        JobsTest.job("'alerts':[{'id':'m1','type':'mkDiff'},{'id':'m2','type':'mkEtf'}]");
        assertEquals(0, notes().size());
        assertEquals("{\"diff\":\"2026-12-17\",\"etf\":null}", read("mk-seen.json"));
    }

    @Test
    public void relaysAreTriedInTurnAndAnHttpErrorGoesDirect() throws Exception {
        String url = "https://api.mexc.com/api/v3/ticker/24hr?symbol=BTCUSDT";
        state("{'prices':{'BTCUSDT':70000},'down':['primary.example']}");
        assertEquals("70000.0", new JSONObject(AlertJobService.httpGet(url)).getString("lastPrice"));
        // primary.example is down, so the reply comes from the next relay and relayAt stays at 1.
        // The second call starts there, gets 502 from backup.example and goes straight to
        // api.mexc.com.
        assertEquals(1, AlertJobService.relayAt);
        state("{'prices':{'BTCUSDT':71000},'status':{'backup.example':502}}");
        assertEquals("71000.0", new JSONObject(AlertJobService.httpGet(url)).getString("lastPrice"));
        List<String> r = requests();
        assertEquals("backup.example GET /v1/relay", r.get(r.size() - 2));
        assertEquals("api.mexc.com GET /api/v3/ticker/24hr", r.get(r.size() - 1));
    }

    @Test
    public void updateIsNotRepeatedAndAServerErrorEndsTheCheck() throws Exception {
        state("{'latest':{'version':'1.3','url':'https://primary.example/md.apk'}}");
        write("update-notified.json", "1.3");
        runJob(AlertJobService.JOB_ID_UPDATE);
        state("{'latest':{'version':'1.2.0','url':'https://primary.example/md.apk'}}");
        runJob(AlertJobService.JOB_ID_UPDATE);
        state("{'latest':{'version':'2.0','url':'https://primary.example/md.zip'}}");
        runJob(AlertJobService.JOB_ID_UPDATE);
        state("{'latest':{'version':'2.0','url':'https://primary.example/md.apk'},'status':{'primary.example':500}}");
        runJob(AlertJobService.JOB_ID_UPDATE);
        // None of the four checks posts a notification: 1.3 is already in update-notified.json,
        // the third link is not an .apk, and the 500 from primary.example ends the check without
        // trying backup.example.
        assertEquals(0, notes().size());
        assertFalse(String.join("\n", requests()).contains("backup.example"));
    }
}
