/*
 * Runs the background jobs one at a time through runJob and checks what they post and persist.
 * Each test gives the stand a state JSON, writes an alerts.json with lang "en" added in front, and
 * runs one job. It then checks notifications through only() or notes() as three strings: two lines
 * of text and a trailing label such as alerts or moves. The state, cursor and log files the job
 * writes are read back with read. Dates in the rows come from the current clock, so time windows
 * stay relative to the run.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JobScheduler jobs, each started through AlertJobService.onStartJob. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Stand {

    /**
     * Maps the asset key "btc" used by rules to BTCUSDT with ticker BTC.
     */
    static final String BTC = "'syms':{'btc':{'sym':'BTCUSDT','ticker':'BTC'}}";
    /**
     * One BTC held, so the portfolio value equals the BTC price.
     */
    static final String HOLD = "'holdings':[{'sym':'BTCUSDT','ticker':'BTC','q':1}]";

    /** [t, o, h, l, c] rows at the given minutes ago with the given closes. */
    static String rows(int[] minutesAgo, double... closes) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < closes.length; i++) {
            // Truncated to whole seconds: with now = 125400 ms and 1 minute ago, (125400 − 60000)
            // / 1000 * 1000 = 65000.
            long t = (System.currentTimeMillis() - minutesAgo[i] * 60000L) / 1000 * 1000;
            // Flat candle: open, high, low and close all equal the close.
            a.put(new JSONArray().put(t).put(closes[i]).put(closes[i]).put(closes[i]).put(closes[i]));
        }
        return a.toString();
    }

    /** A point 12 minutes ago, then 8 points that a 5-minute window's fetch of 8 candles covers alone. */
    static final int[] STEP = {12, 8, 7, 6, 5, 4, 3, 2, 1};

    static void job(String alerts) throws Exception {
        // lang "en" makes the job's texts English; the file is rewritten on every call.
        write("alerts.json", "{'lang':'en'," + alerts + "}");
        runJob(AlertJobService.JOB_ID);
    }

    @Test
    public void priceRuleFiresOnTheMexcTicker() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':65000.5,'open':64000}}}");
        job("'alerts':[{'id':'a1','type':'price','asset':'btc','cond':'above','value':60000}]," + BTC + ",'desc':{'a1':'BTC above 60,000'}");
        // 65000.5 is above 60000, so the rule fires; the desc entry becomes the second line.
        assertArrayEquals(new String[]{"BTC: 65,000.50 $", "BTC above 60,000", "alerts"}, only());
        assertEquals("a1", new JSONArray(read("alerts-fired.json")).getJSONObject(0).getString("id"));
        // The state file records the day the rule fired.
        assertTrue(read("alerts-state.json").contains("firedDay"));
    }

    @Test
    public void assetDayRuleUsesTheTickerOpenWithoutFreshPrevPrices() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':105,'open':100}}}");
        // prevD is old, so 104 is ignored and the ticker open is used: (105 − 100) / 100 = +5.00%,
        // meeting 5 up. Against 104 it would be about +0.96% and not fire.
        job("'prevD':'2020-01-01','prevPrices':{'BTCUSDT':104},'alerts':[{'id':'d1','type':'assetDay','asset':'btc','value':5,'dir':'up'}]," + BTC);
        assertEquals("BTC: +5.00%", only()[0]);
    }

    @Test
    public void valueRuleCountsHoldingsCashAndAdj() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':1000,'open':900}}}");
        job("'cash':100,'adj':-50,'holdings':[{'sym':'BTCUSDT','ticker':'BTC','q':2}],"
                + "'alerts':[{'id':'v1','type':'value','cond':'above','value':2050}],'desc':{'v1':'over 2k'}");
        // 2 × 1000 + 100 − 50 = 2050, which equals the threshold and still fires.
        assertArrayEquals(new String[]{"$2,050.00", "over 2k", "alerts"}, only());
    }

    @Test
    public void pnlDayRuleUsesDayStartPrices() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':110,'open':100}}}");
        job(HOLD + ",'alerts':[{'id':'p1','type':'pnlDay','value':10,'dir':'up'}]");
        // One BTC from 100 to 110: +$10, which is +10.00%, and worth $110.
        assertArrayEquals(new String[]{"+10.00%", "+$10.00 · $110.00", "alerts"}, only());
    }

    @Test
    public void summaryRuleFiresAfterItsTime() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':90,'open':100}}}");
        job(HOLD + ",'alerts':[{'id':'s1','type':'summary','time':'00:00','repeat':'once'}]");
        // A time of 00:00 has always passed. The value is 90 and the change is 90 − 100 = −10,
        // which is −10.00%.
        assertArrayEquals(new String[]{"$90.00", "−$10.00 (−10.00%)", "alerts"}, only());
        // The state file must not contain "off" after the rule fires.
        assertTrue(!read("alerts-state.json").contains("off"));
    }

    @Test
    public void jumpOnAnAssetUsesServerCandles() throws Exception {
        // a shorter window on the same symbol first: its fetch of the last 8 candles misses the move
        state("{'candles':{'BTCUSDT':" + rows(STEP, 100, 105, 105, 105, 105, 105, 105, 105, 105) + "}}");
        // j0's 5-minute window sees only the last 8 candles, all 105, so nothing fires. j1's
        // 15-minute window reaches the 100 at minute 12: 105 / 100 is +5%, over 3 and up.
        job("'alerts':[{'id':'j0','type':'jump','target':'asset','window':5,'value':3},{'id':'j1','type':'jump','target':'asset','window':15,'value':3,'dir':'up'}],"
                + "'jump':{'j0':{'mexc':'BTCUSDT','name':'BTC'},'j1':{'mexc':'BTCUSDT','name':'BTC'}},'channelMoves':'Moves'");
        assertArrayEquals(new String[]{"BTC: +5.00% / 15 min", "105.00\u00a0$ · 100.00\u00a0$", "moves"}, only());
        // The run stores _lastCheck in the state file.
        assertTrue(new JSONObject(read("alerts-state.json")).has("_lastCheck"));
    }

    @Test
    public void jumpOnThePortfolioSumsHoldings() throws Exception {
        int[] at = {10, 5, 1};
        state("{'candles':{'BTCUSDT':" + rows(at, 100, 100, 110) + ",'ETHUSDT':" + rows(at, 10, 9, 9) + "}}");
        job("'cash':10,'holdings':[{'sym':'BTCUSDT','q':1},{'sym':'ETHUSDT','q':10}],"
                + "'alerts':[{'id':'pj','type':'jump','target':'portfolio','window':15,'value':4}],'jump':{'pj':{'name':'Total','unit':'usd'}}");
        // 10 + 100 + 90 = 200 at the low, 10 + 110 + 90 = 210 now
        assertArrayEquals(new String[]{"Total: +5.00% / 15 min", "$210.00 · $200.00", "moves"}, only());
    }

    static final String BESTCHANGE = "'bestchange':{'currencies':[{'id':10,'code':'USDTBEP20','name':'Tether BEP20'},"
            + "{'id':20,'code':'SBERRUB','name':'Сбербанк'}],'exchangers':[{'id':1,'name':'Обмен'}],"
            + "'rates':[[10,20,1,1,95,50000,'0.500'],[20,10,1,97,1,50000,'0.500']]}";

    @Test
    public void jumpOnTheFxRateTakesBestChange() throws Exception {
        state("{" + BESTCHANGE + "}");
        long t = System.currentTimeMillis() - 30 * 60000L;
        job("'fxMin':100,'fxHist':[[" + t + ",90]],'alerts':[{'id':'fx','type':'jump','target':'fx','window':60,'value':5}],"
                + "'jump':{'fx':{'name':'USD/RUB','unit':'rub','wl':'1 h'}}");
        // The current rate is 95 against 90 from 30 minutes ago, inside the 60-minute window: 95 /
        // 90 − 1 = +5.56%, over 5.
        assertArrayEquals(new String[]{"USD/RUB: +5.56% / 1 h", "95.00\u00a0₽ · 90.00\u00a0₽", "moves"}, only());
        // The stored history grows from the one given point to 2 points.
        assertEquals(2, new JSONObject(read("alerts-state.json")).getJSONArray("_fxHist").length());
    }

    @Test
    public void jumpOnAnIndexTakesTradingViewBars() throws Exception {
        state("{'tv':{'TVC:DXY':" + rows(STEP, 100, 102, 102, 102, 102, 102, 102, 102, 102) + "}}");
        job("'alerts':[{'id':'i0','type':'jump','target':'index','window':5,'value':1},{'id':'ix','type':'jump','target':'index','window':15,'value':1}],"
                + "'jump':{'i0':{'tv':'TVC:DXY','name':'DXY'},'ix':{'tv':'TVC:DXY','name':'DXY','unit':'pts'}}");
        // 102 / 100 = +2.00%, over 1; the 'pts' unit shows numbers without a currency sign.
        assertArrayEquals(new String[]{"DXY: +2.00% / 15 min", "102.00 · 100.00", "moves"}, only());
    }

    static final String TOKEN = "tok-0123456789abcdefghij";

    @Test
    public void serverEventsArePulledWithTheToken() throws Exception {
        long at = System.currentTimeMillis() - 5000;
        state("{'token':'" + TOKEN + "','events':[{'rule':'a1','at':" + at + ",'p':70000,'sym':'BTCUSDT'},{'rule':'a1','at':5,'p':1}]}");
        // Seeds the event cursor at 100.
        write("server-events.json", "100");
        job("'token':'" + TOKEN + "','alerts':[{'id':'a1','type':'price','asset':'btc','value':60000}]," + BTC + ",'desc':{'a1':'from server'}");
        // Only the recent event fires; the one at time 5 is older than the cursor and is skipped.
        assertArrayEquals(new String[]{"BTC: 70,000.00 $", "from server", "alerts"}, only());
        // The cursor moves to the newest event's time.
        assertEquals(String.valueOf(at), read("server-events.json"));
        assertTrue(new JSONArray(read("alerts-fired.json")).getJSONObject(0).getBoolean("server"));
    }

    @Test
    public void liquidationsStartFromTheCursorThenAlert() throws Exception {
        String item = "{'id':5,'sym':'BTCUSDT','side':'short','ex':'okx','usd':900000,'price':64000}";
        state("{'liq':[" + item + "]}");
        String alerts = "'alerts':[{'id':'l1','type':'liq','min':100000}]";
        job(alerts);
        // A first run with no cursor only records the highest id, 5, and posts nothing.
        assertEquals(0, notes().size());
        assertEquals("5", read("liq-seen.json"));
        state("{'liq':[" + item + ",{'id':6,'sym':'BTCUSDT','side':'long','ex':'binance','usd':250000,'price':65000},"
                + "{'id':7,'sym':'ETHUSDT','side':'long','ex':'bybit','usd':5000,'price':3000}]}");
        job(alerts);
        // Id 6 at 250000 clears the 100000 minimum; id 7 at 5000 does not.
        assertArrayEquals(new String[]{"BTCUSDT: liquidation of a long for 250K $", "Binance · price 65,000.00", "liquidations"}, only());
        // After this run the cursor reads 6.
        assertEquals("6", read("liq-seen.json"));
    }

    @Test
    public void marketEventsAlertOnNewDifficultyAndEtfDay() throws Exception {
        // Seen cursors hold an older difficulty height and an older ETF day than the state.
        write("mk-seen.json", "{'diff':'800000','etf':'2026-12-16'}");
        state("{'markets':{'difficulty':{'last':{'height':802016,'d':'2026-12-17','change':0.031,'difficulty':1.1e14}},"
                + "'etf':{'d':'2026-12-17','total':250.5}}}");
        job("'alerts':[{'id':'m1','type':'mkDiff'},{'id':'m2','type':'mkEtf','dir':'in','min':100}]");
        assertEquals(2, notes().size());
        // 0.031 shows as +3.10%, and 1.1e14 shows as 110.00 T.
        assertArrayEquals(new String[]{"Difficulty adjusted: +3.10%", "New difficulty 110.00 T · 17 12", "alerts"}, notes().get(0));
        assertEquals("Bitcoin ETFs: inflow +250.5 $M for the day", notes().get(1)[0]);
        // Both cursors move to the new height and the new ETF day.
        assertEquals("{\"diff\":\"802016\",\"etf\":\"2026-12-17\"}", read("mk-seen.json"));
    }

    @Test
    public void updateJobAnnouncesANewerVersionOnce() throws Exception {
        state("{'latest':{'version':'1.3','code':13,'url':'https://primary.example/md-1.3.apk'}}");
        // The update job runs on its own id and needs no alerts.json.
        runJob(AlertJobService.JOB_ID_UPDATE);
        assertArrayEquals(new String[]{"Вышла Market Diary 1.3", "Нажмите, чтобы скачать и установить", "updates"}, only());
        // The announced version is recorded so the same version is not announced again.
        assertEquals("1.3", read("update-notified.json"));
    }
}
