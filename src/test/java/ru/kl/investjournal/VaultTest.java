/*
 * Calls Vault through Bridge as the page would, with keys added by AppTest.id. The cases cover
 * refused reads, signatures the server rejects, and trade approvals declined when no dialog can
 * answer. text turns each JSON reply into "status text".
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Vault's read whitelists, the exchanges' signature check, and the declines, through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest extends Stand {

    static String text(String json) throws Exception { return new JSONObject(json).getInt("status") + " " + new JSONObject(json).getString("text"); }

    @Test
    public void onlyWhitelistedReadsAreSent() throws Exception {
        Bridge b = AppTest.bridge();
        String okx = AppTest.id(b, "okx", AppTest.OKX), bn = AppTest.id(b, "binance", AppTest.BINANCE);
        // Each read is refused before any request goes out: an OKX trade path, a POST, markup in
        // the query, a Binance order path, a caller-supplied query and a foreign host. The empty
        // request log confirms that nothing was sent.
        String[][] refused = {
            {okx, "{\"path\":\"/api/v5/trade/order\"}"},
            {okx, "{\"method\":\"POST\",\"path\":\"/api/v5/account/balance\"}"},
            {okx, "{\"path\":\"/api/v5/account/balance?x=<script>\"}"},
            {bn, "{\"path\":\"/api/v3/order\"}"},
            {bn, "{\"path\":\"/api/v3/account\",\"query\":\"timestamp=1\"}"},
            {bn, "{\"path\":\"/api/v3/account\",\"host\":\"evil.binance.com\"}"}};
        for (String[] r : refused) assertEquals(r[1], "-1 not allowed", text(b.vaultCall(r[0], r[1], 1000)));
        // An id with no stored key gets "-1 no key".
        assertEquals("-1 no key", text(b.vaultCall("k0", "{}", 1000)));
        assertEquals(0, RulesTest.requests().size());
    }

    @Test
    public void aSignatureMadeWithAnotherSecretIsRefused() throws Exception {
        // The server holds other secrets for both keys, so the app's signatures fail: OKX answers
        // 401, and Binance answers 401 with code -1022.
        state("{'keys':{'OKXKEY-0123456789':{'secret':'othersecret012345678','pass':'pass phrase'},"
                + "'BNKEY0123456789ABCDEF':{'secret':'othersecret012345678'}}}");
        Bridge b = AppTest.bridge();
        assertEquals(401, new JSONObject(b.vaultCall(AppTest.id(b, "okx", AppTest.OKX), "{\"path\":\"/api/v5/account/balance\"}", 10000)).getInt("status"));
        assertTrue(text(b.vaultCall(AppTest.id(b, "binance", AppTest.BINANCE), "{\"path\":\"/api/v3/account\"}", 10000)).startsWith("401 {\"code\":-1022"));
    }

    @Test
    public void withoutADialogOrWhileOneIsOpenTheAnswerIsNo() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge b = (Bridge) shadowOf(a.web).getJavascriptInterface("Bridge");
        String id = AppTest.id(b, "okx", AppTest.OKX);
        Future<String> open = Executors.newSingleThreadExecutor().submit(() -> b.vaultAllowTrade(id, true, "ru"));
        // The first approval runs on its own thread and opens the dialog. Once asking is set, a
        // second request is declined at once with status 0, and answering the first with true
        // gives status 1. With confirm set to null no dialog can be shown, so the trade is
        // declined with -1.
        for (long end = System.currentTimeMillis() + 10000; !a.vault.asking.get() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals("0 declined", text(b.vaultAllowTrade(id, true, "en")));
        assertEquals(1, AppTest.answer(open::get, true).getInt("status"));
        a.vault.confirm = null;
        String trade = "{\"kind\":\"cancel\",\"inst\":\"BTC-USDT\",\"orderId\":\"1\"}";
        assertEquals("-1 declined", text(b.vaultTrade(id, trade, "en", 1000)));
    }
}
