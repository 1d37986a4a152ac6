package ru.kl.investjournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JobScheduler jobs, each started through AlertJobService.onStartJob. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Stand {

    static final String BTC = "'syms':{'btc':{'sym':'BTCUSDT','ticker':'BTC'}}";

    @Test
    public void priceRuleFiresOnTheMexcTicker() throws Exception {
        state("{'prices':{'BTCUSDT':{'last':65000.5,'open':64000}}}");
        write("alerts.json", "{'lang':'en','alerts':[{'id':'a1','type':'price','asset':'btc','cond':'above','value':60000}],"
                + BTC + ",'desc':{'a1':'BTC above 60,000'}}");
        runJob(AlertJobService.JOB_ID);
        assertArrayEquals(new String[]{"BTC: 65,000.50 $", "BTC above 60,000", "alerts"}, only());
        assertEquals("a1", new JSONArray(read("alerts-fired.json")).getJSONObject(0).getString("id"));
        assertTrue(read("alerts-state.json").contains("firedDay"));
    }
}
