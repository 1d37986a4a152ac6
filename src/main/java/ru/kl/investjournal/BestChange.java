/*
 * Downloads the public BestChange archive, picks the USDT BEP20 and Sberbank currencies, and
 * builds a one-line JSON snapshot of the cheapest buy rate and the richest sell rate. fetch tries
 * each mirror in turn through download and then parse. parse first collects four .dat members from
 * the zip, then resolves currency ids, scans the rate rows into two Best accumulators, and only
 * after that looks up exchanger names for the two winners. The helpers best, quote and lines
 * serialise the result and split windows-1251 text.
 */
package ru.kl.investjournal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Парсер публичной выгрузки BestChange — без ключей и регистрации.
 *  Отдаёт лучшие курсы: покупка USDT BEP20 за СБЕР, продажа USDT BEP20 на СБЕР,
 *  отдельно для обменников с репутацией N+ положительных отзывов. */
public class BestChange {

    /** Зеркала выгрузки, перебираются по порядку */
    static final String[] URLS = {
        "https://api.bestchange.ru/info.zip",
        "https://api.bestchange.com/info.zip",
        "http://api.bestchange.ru/info.zip",
        "http://api.bestchange.com/info.zip",
    };
    /**
     * Every .dat member is decoded with this charset, both in lines and in the rate reader, so
     * Cyrillic names such as the Sberbank prefix compare correctly.
     */
    static final Charset CP1251 = Charset.forName("windows-1251");

    /** Возвращает готовый JSON снэпшота. minRev — порог положительных отзывов. */
    public static String fetch(int minRev) throws Exception {
        // Keeps the most recent failure so that, if every mirror fails, the caller sees why the
        // last one did.
        Exception last = null;
        for (String u : URLS) {
            try {
                byte[] zip = download(u);
                // A failure in either download or parse moves on to the next mirror, so a corrupt
                // archive from one host does not stop the others from being tried.
                return parse(zip, minRev);
            } catch (Exception e) {
                last = e;
            }
        }
        throw last == null ? new Exception("BestChange unavailable") : last;
    }

    /**
     * Returns the full response body of the first non-redirect reply, following at most four
     * redirects in total.
     */
    static byte[] download(String url) throws Exception {
        // редиректы разбираются вручную, не более 4 переходов
        for (int hops = 0; hops < 4; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Automatic following is off so that each hop can be counted and relative Location
                // values can be resolved against the current URL.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) KLDiary/1.1");
                int code = c.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null) throw new Exception("HTTP " + code);
                    url = new URL(new URL(url), loc).toString();   // относительный в абсолютный
                    continue;
                }
                if (code != 200) throw new Exception("HTTP " + code);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                return out.toByteArray();
            } finally {
                // Runs on every path, including the continue after a redirect, so each hop's
                // connection is released before the next one is opened.
                c.disconnect();
            }
        }
        // Reached only when all four responses were 3xx redirects.
        throw new Exception("too many redirects");
    }

    /**
     * Throws if bm_rates.dat or bm_cy.dat is missing, if either currency cannot be found, or if
     * neither direction has an offer that meets minRev.
     */
    public static String parse(byte[] zip, int minRev) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            String name = e.getName();
            // Only these four members are buffered and every other entry is skipped, so memory
            // holds just the files that are parsed below.
            if (name.equals("bm_cy.dat") || name.equals("bm_cycodes.dat")
                 || name.equals("bm_exch.dat") || name.equals("bm_rates.dat")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[65536]; int n;
                while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
                files.put(name, bo.toByteArray());
            }
        }
        zis.close();
        byte[] ratesRaw = files.get("bm_rates.dat");
        if (ratesRaw == null || files.get("bm_cy.dat") == null)
            throw new Exception("bad archive");

        // bm_cycodes: id;code — нужен для надёжного пикинга валют
        Map<Integer, String> codeById = new HashMap<>();
        // This file is optional; without it codeById stays empty and currency matching falls back
        // to names alone.
        if (files.get("bm_cycodes.dat") != null)
            for (String ln : lines(files.get("bm_cycodes.dat"))) {
                String[] f = ln.split(";");
                if (f.length >= 2) try { codeById.put(Integer.parseInt(f[0].trim()), f[1].trim()); }
                                   catch (Exception ignore) {}
            }

        // bm_cy: id;?;name — находим валюту "Tether..BEP20" и "Сбербанк"
        int tetherId = -1, sberId = -1;
        String tetherName = "", sberName = "";
        for (String ln : lines(files.get("bm_cy.dat"))) {
            String[] f = ln.split(";");
            if (f.length < 3) continue;
            int id; try { id = Integer.parseInt(f[0].trim()); } catch (Exception e2) { continue; }
            String nm = f[2].trim();
            // A missing code becomes an empty string, so the code comparisons below simply fail
            // instead of throwing.
            String code = codeById.containsKey(id) ? codeById.get(id) : "";
            String nl = nm.toLowerCase(Locale.ROOT), cu = code.toUpperCase(Locale.ROOT);
            boolean isTether = (nl.contains("tether") || nl.contains("usdt")) && nl.replace(" ", "").contains("bep20")
                            || cu.equals("USDTBEP20") || cu.equals("USDTBSC");
            boolean isSber = nl.startsWith("сбер") || cu.equals("SBERRUB") || cu.equals("SBRFRUB");
            // The first Tether match is kept and any later ones are ignored.
            if (isTether && tetherId < 0) { tetherId = id; tetherName = nm; }
            // A Sber match may be replaced later, but only by an entry whose name is exactly
            // "сбербанк", so that exact name wins over a merely prefixed one.
            if (isSber && (sberId < 0 || nl.equals("сбербанк"))) { sberId = id; sberName = nm; }
        }
        if (tetherId < 0 || sberId < 0)
            throw new Exception("currencies not found");

        // bm_rates: from;to;exch;give;get;reserve;reviews;...
        Best buy = new Best();   // покупка: минимальный рейт sber/tether
        Best sell = new Best();  // продажа: максимальный рейт tether/sber
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ratesRaw), CP1251));
        String ln;
        while ((ln = br.readLine()) != null) {
            String[] f = ln.split(";");
            if (f.length < 7) continue;
            int from, to, exch; double give, get, reserve; long review;
            try {
                from = Integer.parseInt(f[0].trim()); to = Integer.parseInt(f[1].trim());
                // Rows for any other currency pair are dropped before their remaining numbers are
                // parsed.
                if (!((from == sberId && to == tetherId) || (from == tetherId && to == sberId))) continue;
                exch = Integer.parseInt(f[2].trim());
                give = Double.parseDouble(f[3].trim());
                get = Double.parseDouble(f[4].trim());
                reserve = Double.parseDouble(f[5].trim());
            } catch (Exception e2) { continue; }
            // Written as negations so that NaN amounts are rejected as well as zero and negative
            // ones.
            if (!(give > 0) || !(get > 0)) continue;
            // A row is skipped when its eleventh field parses to a non-zero integer; a missing or
            // unparsable field leaves the row in play.
            if (f.length > 10) try { if (Integer.parseInt(f[10].trim()) != 0) continue; } catch (Exception ignore) {}
            review = positiveReviews(f[6].trim());
            if (review < minRev) continue;

            if (from == sberId) {           // СБЕР → tether: покупка USDT, цена = рублей за одну
                // Rubles per USDT; for example, give 9500 and get 100 gives 95.0, and the lowest
                // such price wins.
                double price = give / get;
                buy.count++;
                // The NaN check is needed because any comparison with NaN is false, so without it
                // the first offer could never be stored.
                if (Double.isNaN(buy.rate) || price < buy.rate) {
                    buy.rate = price; buy.exch = exch; buy.reviews = review; buy.reserve = reserve;
                }
            } else {                        // tether → СБЕР: продажа, сколько рублей за один
                // Rubles received per USDT; for example, give 100 and get 9300 gives 93.0, and the
                // highest such price wins.
                double price = get / give;
                sell.count++;
                if (Double.isNaN(sell.rate) || price > sell.rate) {
                    sell.rate = price; sell.exch = exch; sell.reviews = review; sell.reserve = reserve;
                }
            }
        }

        // bm_exch: id;name — названия лучших обменников
        Map<Integer, String> exchName = new HashMap<>();
        if (files.get("bm_exch.dat") != null) {
            for (String l : lines(files.get("bm_exch.dat"))) {
                String[] f = l.split(";");
                if (f.length < 2) continue;
                try { int id = Integer.parseInt(f[0].trim());
                      // Only the names of the two winning exchangers are kept; an exch of -1 from
                      // an empty Best matches no real id.
                      if (id == buy.exch || id == sell.exch) exchName.put(id, f[1].trim()); }
                catch (Exception ignore) {}
            }
        }

        // The snapshot is still returned if only one direction has offers; that side is written as
        // null.
        if (Double.isNaN(buy.rate) && Double.isNaN(sell.rate))
            throw new Exception("no offers with " + minRev + "+ reviews");

        // сборка JSON
        StringBuilder j = new StringBuilder();
        j.append("{\"ts\":").append(System.currentTimeMillis())
         .append(",\"minReviews\":").append(minRev)
         .append(",\"give\":").append(quote(tetherName))   // USDT BEP20
         .append(",\"bank\":").append(quote(sberName))     // СБЕР
         .append(",\"buy\":").append(best(buy, exchName))
         .append(",\"sell\":").append(best(sell, exchName))
         .append("}");
        return j.toString();
    }

    /** "N.M" → M (положительные, часть после точки). Без точки — число целиком; ошибка → 0. */
    public static long positiveReviews(String rev) {
        try {
            int dot = rev.indexOf('.');
            if (dot >= 0) return Long.parseLong(rev.substring(dot + 1).trim());
            return Long.parseLong(rev);
        } catch (Exception e) { return 0; }
    }

    static String best(Best b, Map<Integer, String> exchName) {
        // A Best that never received an offer still holds NaN and is emitted as JSON null.
        if (Double.isNaN(b.rate)) return "null";
        return "{\"rate\":" + String.format(Locale.US, "%.6f", b.rate)
             + ",\"exch\":" + quote(exchName.containsKey(b.exch) ? exchName.get(b.exch) : ("#" + b.exch))
             + ",\"reviews\":" + b.reviews
             + ",\"reserve\":" + String.format(Locale.US, "%.2f", b.reserve)
             + ",\"offers\":" + b.count + "}";
    }

    /**
     * Accumulates one direction: rate stays NaN until the first qualifying offer arrives, count
     * tallies every qualifying offer, and the other fields describe the current best one.
     */
    static final class Best {
        double rate = Double.NaN; int exch = -1; long reviews = 0; double reserve = 0; int count = 0;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static String[] lines(byte[] b) {
        // Splits on either LF or CRLF, so Windows line endings leave no trailing carriage return
        // in the last field.
        return new String(b, CP1251).split("\r?\n");
    }
}
