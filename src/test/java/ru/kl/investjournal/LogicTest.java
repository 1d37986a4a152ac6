/*
 * Checks pure rules without an Android runtime: Jump.bestMove and Jump.sum over {time, value}
 * pairs from pts, BestChange.parse over an archive built by zip, AlertJobService.newer, and
 * Vault.check and Vault.tradeReq. Expected values are exact literals, so changing a rule means
 * changing them here too.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** Plain rules: Jump's moves and sums, BestChange's filters, the version compare, Vault's checks. */
public class LogicTest {

    /**
     * Pairs flat numbers as {time, value}: pts(0, 100, 1, 110) gives [{0,100},{1,110}], and an odd
     * last number is dropped because tv.length / 2 rounds down.
     */
    static List<double[]> pts(double... tv) {
        double[][] p = new double[tv.length / 2][];
        for (int i = 0; i < p.length; i++) p[i] = new double[]{tv[2 * i], tv[2 * i + 1]};
        return Arrays.asList(p);
    }

    @Test
    public void bestMoveDirectionsTiesAndCutoff() {
        List<double[]> upDown = pts(0, 100, 1, 110, 2, 99);
        // The result is {change, base}: 110 falling to 99 is 99/110 − 1 = −0.1 from base 110, and
        // 100 rising to 110 is +0.1 from base 100.
        assertArrayEquals(new double[]{-0.1, 110}, Jump.bestMove(upDown, 10, 0, "down", 0.05), 1e-9);
        assertArrayEquals(new double[]{0.1, 100}, Jump.bestMove(upDown, 10, 0, "up", 0.05), 1e-9);
        // a rise of 10% and a fall of 10% tie: the rise wins
        assertArrayEquals(new double[]{0.1, 100}, Jump.bestMove(pts(0, 100, 1, 110, 2, 99), 10, 0, "any", 0.05), 1e-9);
        // With "any" the larger move wins: the fall 105→80 is 80/105 − 1 ≈ −23.8%, which beats the
        // +5% rise, so its base 105 is returned.
        assertArrayEquals(new double[]{80 / 105.0 - 1, 105}, Jump.bestMove(pts(0, 100, 1, 105, 2, 80), 10, 0, "any", 0.05), 1e-9);
        // The last argument is the smallest move reported; the best rise here is 10%, below 0.2,
        // so nothing is returned.
        assertNull(Jump.bestMove(upDown, 10, 0, "up", 0.2));
        // the window leaves the first point out, and end points older than the cutoff are not scanned
        assertNull(Jump.bestMove(pts(0, 100, 5, 120, 6, 120), 3, 0, "up", 0.05));
        List<double[]> early = pts(0, 100, 1, 120, 2, 100, 3, 100);
        // Cutoff 3 scans only the end point at time 3, which is flat against time 2, so the result
        // is null; cutoff 0 lets time 1 (120) over time 0 (100) give 0.2.
        assertNull(Jump.bestMove(early, 1, 3, "up", 0.05));
        assertArrayEquals(new double[]{0.2, 100}, Jump.bestMove(early, 1, 0, "up", 0.05), 1e-9);
    }

    @Test
    public void sumCarriesEachSeriesForward() {
        // time 0 comes before the second series' first point: it is left out, not filled backwards
        List<double[]> s = Jump.sum(5, Arrays.asList(pts(0, 10, 2, 20), pts(1, 1, 3, 3)), Arrays.asList(1.0, 10.0));
        assertEquals(3, s.size());
        // Each point is 5 plus every series' last known value times its factor: time 1 is 5 + 10·1
        // + 1·10 = 25, and time 3 is 5 + 20·1 + 3·10 = 55.
        double[][] want = {{1, 5 + 10 + 10}, {2, 5 + 20 + 10}, {3, 5 + 20 + 30}};
        for (int i = 0; i < 3; i++) assertArrayEquals(want[i], s.get(i), 1e-9);
    }

    static byte[] zip(String cy, String rates) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The try block must close before toByteArray, because closing the ZipOutputStream writes
        // the archive's central directory.
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (String[] f : new String[][]{{"bm_cy.dat", cy}, {"bm_rates.dat", rates}}) {
                z.putNextEntry(new ZipEntry(f[0]));
                z.write(f[1].getBytes(Charset.forName("windows-1251")));
            }
        }
        return bo.toByteArray();
    }

    @Test
    public void bestChangeParseFilters() throws Exception {
        String cy = "10;0;Tether BEP20\n20;0;Сбер QR\n21;0;Сбербанк\n";
        String rates = "10;21;1;1;90;5;0.10\n"          // too few positive reviews
                + "10;21;2;1;99;5;0.50;0;0;0;1\n"       // eleventh field set: skipped
                + "10;21;3;1;95;5;0.50;0;0;0;0\n"
                + "10;20;4;1;98;5;0.50\n";              // the prefixed Sber loses to the exact name
        // 20 is the least positive-review count. Only row #3 passes: #1 has 10, #2 has its
        // eleventh field set, and #4 goes to "Сбер QR" rather than the exact "Сбербанк". So sell
        // is 95 from one offer, and buy is null because no row runs from 21 back to 10.
        JSONObject s = new JSONObject(BestChange.parse(zip(cy, rates), 20));
        assertEquals(95.0, s.getJSONObject("sell").getDouble("rate"), 1e-9);
        assertEquals(1, s.getJSONObject("sell").getInt("offers"));
        assertEquals("#3", s.getJSONObject("sell").getString("exch"));
        assertTrue(s.isNull("buy"));
        assertEquals(250, BestChange.positiveReviews("3.250"));
        for (String[] bad : new String[][]{{"10;0;Tether BEP20\n", "currencies not found"}, {cy, "no offers with 200+ reviews"}}) {
            // fail() throws AssertionError, which catch (Exception) does not catch, so a parse
            // that wrongly succeeds still fails the test; the same holds in the Vault loop below.
            try { BestChange.parse(zip(bad[0], rates), 200); fail(); } catch (Exception e) { assertEquals(bad[1], e.getMessage()); }
        }
    }

    @Test
    public void versionCompareByCodeThenByParts() throws Exception {
        // When the record has a code, codes decide: 42 beats 41 even though 1.0 is below 9.9, and
        // equal codes give false.
        assertTrue(AlertJobService.newer(new JSONObject("{\"code\":42,\"version\":\"1.0\"}"), 41, "9.9"));
        assertFalse(AlertJobService.newer(new JSONObject("{\"code\":41,\"version\":\"9.9\"}"), 41, "1.0"));
        // Without a code, the parts compare as numbers: 10 beats 9, so 1.10 is newer than 1.9 even
        // though it sorts lower as text.
        assertTrue(AlertJobService.newer(new JSONObject("{\"version\":\"1.10\"}"), 41, "1.9"));
        assertFalse(AlertJobService.newer(new JSONObject("{\"version\":\"1.2\"}"), 0, "1.2.0"));
        assertTrue(AlertJobService.newer(new JSONObject("{\"version\":\"1.2-1\"}"), 0, "1.2-beta"));
    }

    @Test
    public void vaultChecksKeysAndBuildsOnlyAllowedTrades() throws Exception {
        String[][] bad = {
            {"okx", "{\"key\":\"OKXKEY-0123456789\",\"secret\":\"okxsecret0123456789\",\"pass\":\"p\",\"host\":\"evil.com\"}", "bad host"},
            {"okx", "{\"key\":\"OKXKEY-0123456789\",\"secret\":\"okxsecret0123456789\",\"pass\":\"a\\nb\"}", "bad passphrase"},
            {"binance", "{\"key\":\"BNKEY-0123456789ABC\",\"secret\":\"bnsecret0123456789\"}", "bad key"},
            {"kraken", "{}", "unknown exchange"}};
        for (String[] b : bad) {
            try { Vault.check(b[0], new JSONObject(b[1])); fail(b[2]); } catch (Exception e) { assertEquals(b[2], e.getMessage()); }
        }
        // tradeReq gives {method, path, body or query, description}; a market buy sized in the
        // quote currency becomes sz 50 with tgtCcy quote_ccy.
        String[] buy = Vault.tradeReq("okx", new JSONObject("{\"kind\":\"order\",\"inst\":\"BTC-USDT\",\"side\":\"buy\",\"type\":\"market\",\"quote\":\"50\"}"), "en");
        assertEquals("{\"instId\":\"BTC-USDT\",\"tdMode\":\"cash\",\"side\":\"buy\",\"ordType\":\"market\",\"sz\":\"50\",\"tgtCcy\":\"quote_ccy\"}", buy[2]);
        assertEquals("Buy BTC for 50 USDT at market · BTC-USDT", buy[3]);
        assertArrayEquals(new String[]{"DELETE", "/api/v3/order", "symbol=ETHBTC&orderId=7", "Отменить заявку 7 (ETHBTC)"},
                Vault.tradeReq("binance", new JSONObject("{\"kind\":\"cancel\",\"inst\":\"ETHBTC\",\"orderId\":\"7\"}"), "ru"));
        assertEquals("productId=P1&amount=5", Vault.tradeReq("binance", new JSONObject("{\"kind\":\"redeem\",\"productId\":\"P1\",\"all\":\"true\",\"amt\":\"5\"}"), "en")[2]);
        for (String spec : new String[]{"{\"kind\":\"withdraw\"}", "{\"kind\":\"order\",\"inst\":\"BTC-USDT\",\"side\":\"buy\",\"type\":\"market\",\"qty\":\"0\"}"}) {
            try { Vault.tradeReq("okx", new JSONObject(spec), "en"); fail(spec); } catch (Exception e) { assertTrue(e.getMessage().matches("not allowed|bad number")); }
        }
    }
}
