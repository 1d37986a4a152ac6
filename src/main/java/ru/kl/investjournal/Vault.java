/*
 * Keeps exchange API keys for OKX and Binance in a JSON vault file, with each key's secret fields
 * encrypted into a base64 blob, and sends signed HTTPS requests with them. The vault is read once
 * into the data field and written back by store; save, remove and allowTrade change that cached
 * object and then persist it. The call method only sends GET requests whose path matches a read
 * whitelist, and for Binance it retries once after learning the server clock offset. The trade
 * method builds one fixed operation with tradeReq, shows its description through the Confirm
 * dialog and sends it only if the key has trading switched on and the user agrees.
 */
package ru.kl.investjournal;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores exchange API keys encrypted on disk and signs requests to OKX and Binance with them:
 * read-only requests from the read whitelists, and trade operations only after the user confirms.
 */
final class Vault {

  /**
   * Every conversion between text and bytes goes through this charset: the vault file, HMAC keys
   * and signed strings, request bodies and response text.
   */
  static final Charset UTF8 = Charset.forName("UTF-8");

  /** Hosts an OKX key may be used with. */
  static final List<String> OKX_HOSTS =
      Arrays.asList("www.okx.com", "my.okx.com", "app.okx.com");

  /** The OKX READ whitelist. A path that trades or withdraws matches nothing here. */
  static final Pattern OKX_READ = Pattern.compile(
      "^/api/v5/(" +
      "account/(balance|config|positions|positions-history|bills|bills-archive|interest-accrued)" +
      "|asset/(balances|asset-valuation|deposit-history|withdrawal-history|bills|currencies" +
          "|non-tradable-assets|convert/history)" +
      "|trade/(fills|fills-history|orders-history|orders-history-archive|orders-pending)" +
      "|finance/(savings/balance|staking-defi/orders-active|staking-defi/eth/balance" +
          "|staking-defi/sol/balance)" +
      ")(\\?[A-Za-z0-9_\\-.,:=&%]{0,400})?$");

  /**
   * The call method accepts any host in this list and defaults to the first one; the trade method
   * always uses the first entry.
   */
  static final List<String> BINANCE_HOSTS = Arrays.asList(
      "api.binance.com", "api-gcp.binance.com", "api1.binance.com", "api2.binance.com",
      "api3.binance.com", "api4.binance.com");

  /** The Binance READ whitelist. No trade/order endpoint matches. */
  static final Pattern BINANCE_READ = Pattern.compile(
      "^/(api/v3/(account|myTrades|openOrders|allOrders)|sapi/v1/(account/apiRestrictions" +
      "|capital/deposit/hisrec|capital/withdraw/history|asset/dribblet|asset/assetDividend" +
      "|asset/transfer|sub-account/transfer/subUserHistory|simple-earn/flexible/position" +
      "|simple-earn/locked/position))$");

  /**
   * A caller-supplied Binance query may be empty or up to 400 characters from this narrow set, so
   * it can hold no space, '?', '/' or '#'.
   */
  static final Pattern BINANCE_QUERY = Pattern.compile("^[A-Za-z0-9_\\-.,:=&%]{0,400}$");

  /** Request-control params this class always adds itself — a query carrying any of them is refused. */
  static final Pattern BINANCE_OWN =
      Pattern.compile("(^|&)(timestamp|signature|recvWindow)=", Pattern.CASE_INSENSITIVE);

  /** A Binance clock-skew rejection (code -1021). */
  static final Pattern BINANCE_SKEW = Pattern.compile("\"code\"\\s*:\\s*-1021\\b");

  /** A parameter value: a non-empty decimal with at least one nonzero digit. */
  static final Pattern NUM =
      Pattern.compile("^(?=.*[1-9])[0-9]{1,15}(\\.[0-9]{1,18})?$");

  /** OKX spot instrument (BASE-QUOTE), Binance spot symbol, its base/quote split, and a coin symbol. */
  static final Pattern OKX_INST =
      Pattern.compile("^[A-Z0-9]{1,15}-(USDT|USDC|USD|BTC|ETH|EUR)$");
  /**
   * A symbol is a 2 to 15 character base followed by one of the listed quote assets, for example
   * BTCUSDT.
   */
  static final Pattern BN_SYMBOL =
      Pattern.compile("^[A-Z0-9]{2,15}(USDT|USDC|FDUSD|BTC|ETH|BNB|EUR|TRY|BRL)$");
  /**
   * The lazy base group takes the shortest base that leaves a listed quote at the end: ETHBTC
   * splits into ETH and BTC, and BTCUSDT into BTC and USDT.
   */
  static final Pattern BN_SPLIT =
      Pattern.compile("^([A-Z0-9]+?)(USDT|USDC|FDUSD|BTC|ETH|BNB|EUR|TRY|BRL)$");
  static final Pattern CCY = Pattern.compile("^[A-Z0-9]{1,15}$");

  /** Order and position ids: digits only. */
  static final Pattern ID = Pattern.compile("^[0-9]{1,30}$");

  /**
   * A Binance Simple Earn product id: 1 to 40 letters, digits, underscores or hyphens.
   */
  static final Pattern PRODUCT = Pattern.compile("^[A-Za-z0-9_-]{1,40}$");

  /**
   * Russian dialog texts keyed by the names in the static table; words returns this map only for
   * "ru".
   */
  static final Map<String, String> RU = new HashMap<>();

  /**
   * English dialog texts under the same names as RU, so a lookup by name works with either map.
   */
  static final Map<String, String> EN = new HashMap<>();

  /** Default transport over HttpURLConnection; redirects are not followed. */
  static final Http URL_HTTP;

  static {
    // Each row is name, Russian text, English text, and {name} placeholders are filled later by
    // fill.
    String[][] R = {
      { "buy", "Купить", "Buy" },
      { "sell", "Продать", "Sell" },
      { "market", "по рынку", "at market" },
      { "limit", "по цене {px} {q}", "at {px} {q}" },
      { "forQuote", "на {v} {q}", "for {v} {q}" },
      { "cancel", "Отменить заявку {id} ({inst})", "Cancel order {id} ({inst})" },
      { "redeem", "Вывести {amt} {ccy} из Simple Earn", "Redeem {amt} {ccy} from Simple Earn" },
      { "redeemAll", "Вывести всё из Simple Earn ({p})", "Redeem everything from Simple Earn ({p})" },
      { "redeemLocked", "Досрочно вывести из стейкинга позицию {id}",
          "Redeem staking position {id} early" },
      { "redeemDefi", "Досрочно вывести из стейкинга заявку {id}",
          "Redeem staking order {id} early" },
      { "key", "Ключ {h}", "Key {h}" },
      { "title", "Подтвердите операцию на бирже", "Confirm the exchange operation" },
      { "allowTitle", "Разрешить торговлю этим ключом?", "Allow trading with this key?" },
      { "allow", "Market Diary сможет отправлять с ключом {h} ({ex}) заявки спотового рынка и "
          + "выводить монеты из Earn и стейкинга. Каждую операцию вы подтвердите в таком же окне. "
          + "Вывод средств с биржи невозможен.",
          "Market Diary will be able to send spot orders with the key {h} ({ex}) and redeem coins "
          + "from Earn and staking. You will confirm every operation in a window like this one. "
          + "Withdrawals from the exchange are impossible." },
      { "yes", "Подтвердить", "Confirm" },
      { "no", "Отмена", "Cancel" },
      { "allowYes", "Разрешить", "Allow" },
    };
    for (String[] r : R) {
      RU.put(r[0], r[1]);
      EN.put(r[0], r[2]);
    }
    // Sends one request and returns the status code and the decoded body, so HTTP errors come back
    // as a Result and do not throw.
    URL_HTTP = new Http() {
      @Override
      public Result send(String method, String url, Map<String, String> headers, String body, int timeoutMs)
          throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
          // A 3xx response comes back to the caller as it is and is never followed to another URL.
          conn.setInstanceFollowRedirects(false);
          conn.setConnectTimeout(timeoutMs);
          conn.setReadTimeout(timeoutMs);
          conn.setRequestMethod(method);
          conn.setUseCaches(false);
          conn.setRequestProperty("Accept", "application/json");
          conn.setRequestProperty("Accept-Encoding", "gzip");
          conn.setRequestProperty("User-Agent", "MarketDiary/4.5 (Android)");
          // Caller headers are set after the defaults, so a header with the same name replaces the
          // default value.
          for (Map.Entry<String, String> h : headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
          }
          // A null body sends nothing. An empty string still switches on output and writes zero
          // bytes, and the Binance branch of trade relies on this for its POST requests.
          if (body != null) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes(UTF8));
            os.close();
          }
          int code = conn.getResponseCode();
          // A status of 400 or more is read from the error stream, which can be null; a null
          // stream becomes an empty text.
          InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
          // The body is unzipped only when the server marks it as gzip, because Accept-Encoding
          // only offers gzip.
          if (in != null && "gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            in = new GZIPInputStream(in);
          }
          return new Result(code, in == null ? "" : new String(readAll(in), UTF8));
        } finally {
          // The connection is released even when reading or decoding throws.
          conn.disconnect();
        }
      }
    };
  }

  /** Guards against a second confirmation dialog while one is open. */
  final AtomicBoolean asking = new AtomicBoolean(false);

  /** Shows the confirmation dialog; without one every {@link #ask} is declined. */
  volatile Confirm confirm;

  /** The parsed vault file, loaded lazily by {@link #load}. */
  JSONObject data;

  /**
   * The vault file; store writes a ".tmp" file next to it and renames it into place.
   */
  final File file;

  /**
   * Encrypts and decrypts the blob that holds a key's secret fields.
   */
  final Crypt crypt;

  final B64 b64;

  /**
   * Sends every request; tests can pass their own implementation in place of URL_HTTP.
   */
  final Http http;

  final Clock clock;

  /**
   * With a null clock the system time in milliseconds is used, which drives key ids, created times
   * and request timestamps.
   */
  Vault(File file, Crypt crypt, B64 b64, Http http, Clock clock) {
    this.file = file;
    this.crypt = crypt;
    this.b64 = b64;
    this.http = http;
    this.clock = clock == null ? new Clock() { public long now() { return System.currentTimeMillis(); } } : clock;
  }

  /** A field as a trimmed string; a missing or null field gives an empty string. */
  static String str(JSONObject o, String k) {
    // JSONObject.isNull is also true for a missing name, so both cases give "". Other values are
    // converted to a string and trimmed.
    return o == null || o.isNull(k) ? "" : o.optString(k, "").trim();
  }

  /**
   * Keeps the last n characters behind an ellipsis: maskTail("abcdefg", 4) gives "…defg", and a
   * string of n or fewer characters is returned unchanged.
   */
  static String maskTail(String s, int n) {
    return s.length() > n ? "\u2026" + s.substring(s.length() - n) : s;
  }

  /** A key hint: the leading and trailing four characters. */
  static String hintOf(String k) {
    // For "ABCDEFGHIJKLMNOP" this gives "ABCD…MNOP". Keys of 10 characters or fewer fall back to
    // maskTail and show only the last four. Keys that pass check are at least 16 characters, so
    // they always take the first form.
    return k.length() > 10 ? k.substring(0, 4) + "\u2026" + k.substring(k.length() - 4) : maskTail(k, 4);
  }

  /** Validates the raw key fields for an exchange and splits them into secret fields, public fields and a hint. */
  static JSONObject check(String exchange, JSONObject raw) throws Exception {
    // A null raw object is handled like an empty one and then fails on the key check.
    if (raw == null) raw = new JSONObject();
    JSONObject res = new JSONObject();
    JSONObject fields = new JSONObject();
    JSONObject pub = new JSONObject();
    if ("okx".equals(exchange)) {
      String key = str(raw, "key");
      String secret = str(raw, "secret");
      // The passphrase is not trimmed, so any leading or trailing spaces are kept as typed. It is
      // only limited in length and kept free of line breaks.
      String pass = raw.isNull("pass") ? "" : raw.optString("pass", "");
      String server = str(raw, "host");
      // An empty host defaults to the first OKX host.
      if (server.length() == 0) server = "www.okx.com";
      if (!key.matches("[A-Za-z0-9-]{16,64}")) throw new Exception("bad key");
      if (!secret.matches("[A-Za-z0-9]{16,128}")) throw new Exception("bad secret");
      if (pass.length() == 0 || pass.length() > 64 || pass.contains("\n") || pass.contains("\r")) {
        throw new Exception("bad passphrase");
      }
      // Only a listed host can be stored, so a signed OKX request can only go to one of them.
      if (!OKX_HOSTS.contains(server)) throw new Exception("bad host");
      fields.put("key", key).put("secret", secret).put("pass", pass).put("host", server);
      // For OKX the public part is the host. For Binance it stays empty, so save matches a Binance
      // duplicate on exchange and hint alone.
      pub.put("host", server);
      res.put("fields", fields).put("pub", pub).put("hint", hintOf(key));
      return res;
    }
    if (!"binance".equals(exchange)) throw new Exception("unknown exchange");
    String key = str(raw, "key");
    String secret = str(raw, "secret");
    if (!key.matches("[A-Za-z0-9]{16,128}")) throw new Exception("bad key");
    if (!secret.matches("[A-Za-z0-9]{16,128}")) throw new Exception("bad secret");
    fields.put("key", key).put("secret", secret);
    res.put("fields", fields).put("pub", pub).put("hint", hintOf(key));
    return res;
  }

  /** The vault file, parsed once and cached; a missing or unreadable file gives an empty vault. */
  synchronized JSONObject load() {
    // The first result is cached, and every later call returns that same object, including the
    // changes other methods made to it.
    if (data != null) return data;
    JSONObject parsed = null;
    try {
      // readAll closes the stream. A missing file, a read error or invalid JSON all end up as null
      // here.
      String text = new String(readAll(new FileInputStream(file)), UTF8);
      parsed = new JSONObject(text);
    } catch (Exception e) {
      parsed = null;
    }
    data = parsed;
    // A vault that cannot be parsed or has no "keys" array is replaced by {"v":1,"keys":[]}.
    // Callers can therefore use optJSONArray("keys") without a null check, and the next store
    // writes over the old file.
    if (data == null || data.optJSONArray("keys") == null) {
      data = new JSONObject();
      try {
        data.put("v", 1).put("keys", new JSONArray());
      } catch (Exception e) {
      }
    }
    return data;
  }

  /** Writes to a temporary file, then renames it over the vault file. */
  synchronized void store() throws Exception {
    // This method must only run after load, because it writes the cached data.
    File parent = file.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    // The full JSON goes to the temporary file first, so the vault file is replaced only after the
    // write has finished.
    File tmp = new File(file.getPath() + ".tmp");
    OutputStream out = new FileOutputStream(tmp);
    try {
      out.write(data.toString().getBytes(UTF8));
    } finally {
      out.close();
    }
    // If the rename cannot replace an existing file, the old file is deleted and the rename is
    // tried once more. If that also fails, an exception is thrown.
    if (!tmp.renameTo(file)) {
      file.delete();
      if (!tmp.renameTo(file)) throw new Exception("cannot write the vault");
    }
  }

  /**
   * Returns the live entry object inside the cached vault, or null. Changes made to it are written
   * to disk by the next store.
   */
  synchronized JSONObject entry(String id) {
    JSONArray keys = load().optJSONArray("keys");
    for (int i = 0; i < keys.length(); i++) {
      JSONObject k = keys.optJSONObject(i);
      if (k != null && id.equals(k.optString("id"))) return k;
    }
    return null;
  }

  /** The public view of a key entry; never includes the blob. */
  static JSONObject out(JSONObject k) throws Exception {
    // Copies only the id, exchange, hint, public fields, creation time and trade flag; the
    // encrypted blob is left out. A missing trade flag reads as false.
    return new JSONObject().put("id", k.optString("id")).put("ex", k.optString("ex"))
        .put("hint", k.optString("hint")).put("pub", k.optJSONObject("pub"))
        .put("created", k.optLong("created")).put("trade", k.optBoolean("trade", false));
  }

  /** Capabilities; {@code secure} reports whether the encryption backend is usable. */
  JSONObject info() throws Exception {
    // "secure" calls crypt.available(), which for KeystoreCrypt may create the key as a side
    // effect.
    return new JSONObject().put("v", 1).put("secure", crypt.available()).put("kind", crypt.kind())
        .put("exchanges", new JSONArray().put("okx").put("binance"));
  }

  /** Saves a key. An existing entry with the same exchange, hint and public fields is updated in
   *  place instead of being added again; a new entry starts with trading off. */
  synchronized JSONObject save(String exchange, JSONObject raw) throws Exception {
    // Saving is refused when encryption is unavailable, so no secret fields are ever stored
    // without it. The check call then validates the input before the vault changes.
    if (!crypt.available()) throw new Exception("no secure storage");
    JSONObject k = check(exchange, raw);
    JSONArray keys = load().optJSONArray("keys");
    // The public fields are compared by their JSON text, so for OKX two keys with the same hint on
    // different hosts stay separate entries.
    String pub = k.getJSONObject("pub").toString();
    JSONObject dup = null;
    // If several entries match, the loop keeps the last one.
    for (int i = 0; i < keys.length(); i++) {
      JSONObject x = keys.optJSONObject(i);
      if (x != null && exchange.equals(x.optString("ex")) && k.getString("hint").equals(x.optString("hint"))
          && x.optJSONObject("pub") != null && pub.equals(x.optJSONObject("pub").toString())) {
        dup = x;
      }
    }
    boolean fresh = dup == null;
    if (fresh) {
      // The id is "k", then the time in base 36, then six random hex digits: at time 1000 with the
      // bytes 0a 1b 2c it is "krs0a1b2c".
      byte[] nonce = new byte[3];
      new SecureRandom().nextBytes(nonce);
      dup = new JSONObject().put("id",
          "k" + Long.toString(clock.now(), 36) + String.format(Locale.US, "%02x%02x%02x",
              nonce[0] & 0xff, nonce[1] & 0xff, nonce[2] & 0xff))
          .put("ex", exchange).put("created", clock.now()).put("trade", false);
    }
    // An existing entry keeps its id, created time and trade flag, and gets a new hint, new public
    // fields and a freshly encrypted blob. Saving again therefore replaces the secret or
    // passphrase.
    dup.put("hint", k.getString("hint")).put("pub", k.getJSONObject("pub"));
    // The blob is the base64 text of the encrypted JSON of the secret fields.
    dup.put("blob", b64.enc(crypt.encrypt(k.getJSONObject("fields").toString().getBytes(UTF8))));
    // A new entry is added to the array only after it is complete, and the whole vault is then
    // written.
    if (fresh) keys.put(dup);
    store();
    return out(dup);
  }

  /** The public view of all keys. */
  synchronized JSONArray list() throws Exception {
    // getJSONObject throws if an element is not an object, so a damaged array makes the whole
    // listing fail.
    JSONArray keys = load().optJSONArray("keys");
    JSONArray r = new JSONArray();
    for (int i = 0; i < keys.length(); i++) r.put(out(keys.getJSONObject(i)));
    return r;
  }

  /**
   * Every entry with the given id is dropped. If none matches, nothing is written and the method
   * returns false.
   */
  synchronized boolean remove(String id) throws Exception {
    JSONArray keys = load().optJSONArray("keys");
    JSONArray next = new JSONArray();
    boolean removed = false;
    for (int i = 0; i < keys.length(); i++) {
      JSONObject k = keys.getJSONObject(i);
      if (id.equals(k.optString("id"))) removed = true;
      else next.put(k);
    }
    if (!removed) return false;
    // The filtered array replaces "keys" in the cached data before that data is written.
    data.put("keys", next);
    store();
    return true;
  }

  /** Binance clock offset per host, learned from -1021 rejections. */
  final Map<String, Long> skew = new HashMap<String, Long>();

  /** Signs and sends a read-only GET with the given key; anything outside the read whitelists is refused. */
  Result call(String id, String spec, int timeoutMs) {
    // A null id becomes "", which matches no id that save creates. Failures here and below return
    // status -1 with a short reason and never throw.
    JSONObject k = entry(id == null ? "" : id);
    if (k == null) return new Result(-1, "no key");
    JSONObject req;
    try {
      req = new JSONObject(spec == null ? "" : spec);
    } catch (Exception e) {
      return new Result(-1, "bad request");
    }
    JSONObject fields;
    try {
      // The key must be decrypted before any request can be signed. Any failure, including a
      // missing blob, is reported as "key unreadable".
      byte[] plain = crypt.decrypt(b64.dec(k.optString("blob")));
      fields = new JSONObject(new String(plain, UTF8));
    } catch (Exception e) {
      return new Result(-1, "key unreadable");
    }
    // The timeout is clamped to 5 to 60 seconds, and 0 or a negative value means 20 seconds: 100
    // gives 5000, and 90000 gives 60000.
    int ms = Math.max(5000, Math.min(60000, timeoutMs > 0 ? timeoutMs : 20000));
    String ex = k.optString("ex");
    try {
      if ("okx".equals(ex)) {
        String path = req.optString("path", "");
        // The method defaults to GET and any other method is refused. The path, including its
        // query, must match OKX_READ completely.
        if (!"GET".equalsIgnoreCase(req.optString("method", "GET")) || !OKX_READ.matcher(path).matches()) {
          return new Result(-1, "not allowed");
        }
        String ts = okxTime(clock.now());
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(fields.getString("secret").getBytes(UTF8), "HmacSHA256"));
        // OKX signs the timestamp, "GET" and the path with its query, and the HMAC is sent in
        // base64.
        String sig = b64.enc(hmac.doFinal((ts + "GET" + path).getBytes(UTF8)));
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("OK-ACCESS-KEY", fields.getString("key"));
        headers.put("OK-ACCESS-SIGN", sig);
        headers.put("OK-ACCESS-TIMESTAMP", ts);
        headers.put("OK-ACCESS-PASSPHRASE", fields.getString("pass"));
        headers.put("Content-Type", "application/json");
        // The host comes from the stored key fields, not from the request.
        return http.send("GET", "https://" + fields.getString("host") + path, headers, null, ms);
      }
      if (!"binance".equals(ex)) return new Result(-1, "unsupported");
      String path = req.optString("path", "");
      String query = req.optString("query", "");
      // The request may pick a Binance host; an empty host means the first one. The host is
      // checked against BINANCE_HOSTS below.
      String host = req.optString("host", "").trim();
      if (host.length() == 0) host = BINANCE_HOSTS.get(0);
      // Besides the whitelisted path and query, any query that already sets timestamp, signature
      // or recvWindow is refused, because binanceSend adds these itself.
      if (!"GET".equalsIgnoreCase(req.optString("method", "GET")) || !BINANCE_READ.matcher(path).matches()
          || !BINANCE_QUERY.matcher(query).matches() || BINANCE_OWN.matcher(query).find()
          || !BINANCE_HOSTS.contains(host)) {
        return new Result(-1, "not allowed");
      }
      Result first = binanceSend(fields, host, path, query, ms);
      // Timestamp rejected: learn the server clock offset and retry once.
      if (first.status == 400 && first.text != null && BINANCE_SKEW.matcher(first.text).find()) {
        // The retry happens only when the first answer is a 400 that contains code -1021.
        long serverTime = 0;
        try {
          String t = http.send("GET", "https://" + host + "/api/v3/time",
              new LinkedHashMap<String, String>(), null, ms).text;
          // The time request is unsigned. Any failure, or a missing serverTime, leaves 0, and then
          // the first response is returned without a retry.
          serverTime = new JSONObject(t).optLong("serverTime", 0);
        } catch (Exception e) {
          serverTime = 0;
        }
        if (serverTime > 0) {
          // The offset is stored per host for later requests: a server time of 1500 against a
          // local 1000 stores 500, and later timestamps add 500.
          synchronized (skew) { skew.put(host, serverTime - clock.now()); }
          // There is only one retry, so a second skew rejection is returned to the caller.
          first = binanceSend(fields, host, path, query, ms);
        }
      }
      return first;
    } catch (Exception e) {
      // Exceptions from signing or sending become status -1 with the message, and "null" when
      // there is none.
      return new Result(-1, String.valueOf(e.getMessage()));
    }
  }

  /**
   * Adds the learned clock offset for this host, appends recvWindow and the timestamp, signs the
   * whole query string and puts the signature last.
   */
  Result binanceSend(JSONObject fields, String host, String path, String query, int ms) throws Exception {
    long off;
    synchronized (skew) { Long o = skew.get(host); off = o == null ? 0 : o; }
    String qs = binanceQuery(query, clock.now() + off);
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(fields.getString("secret").getBytes(UTF8), "HmacSHA256"));
    // Binance expects the HMAC as lowercase hex over exactly the query string that is sent.
    String sig = hex(hmac.doFinal(qs.getBytes(UTF8)));
    Map<String, String> headers = new LinkedHashMap<String, String>();
    headers.put("X-MBX-APIKEY", fields.getString("key"));
    return http.send("GET", "https://" + host + path + "?" + qs + "&signature=" + sig, headers, null, ms);
  }

  /**
   * Formats milliseconds as a UTC ISO-8601 time with milliseconds and a trailing Z. A new
   * formatter is made on each call, so callers share no formatter state.
   */
  static String okxTime(long at) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(at));
  }

  /** Appends recvWindow and the timestamp to the query. */
  static String binanceQuery(String query, long now) {
    // binanceQuery("limit=5", 1000) gives "limit=5&recvWindow=10000&timestamp=1000". An empty or
    // null query gives "recvWindow=10000&timestamp=1000".
    return (query == null || query.length() == 0 ? "" : query + "&") + "recvWindow=10000&timestamp=" + now;
  }

  /**
   * Two lowercase hex digits per byte: the byte -1 is masked to 255 and written as "ff".
   */
  static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b) sb.append(String.format(Locale.US, "%02x", x & 0xff));
    return sb.toString();
  }

  /**
   * Joins the arrays in order; KeystoreCrypt uses it to build its blob.
   */
  static byte[] cat(byte[]... parts) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    for (byte[] p : parts) os.write(p, 0, p.length);
    return os.toByteArray();
  }

  /** The dialog texts for a language; anything but "ru" gets English. */
  static Map<String, String> words(String lang) {
    return "ru".equals(lang) ? RU : EN;
  }

  /** Replaces each {name} in the template; pairs are name, value. */
  static String fill(String template, String... pairs) {
    // A trailing name without a value is ignored. fill("at {px} {q}", "px", "10", "q", "USDT")
    // gives "at 10 USDT", and placeholders without a value stay as they are.
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      template = template.replace("{" + pairs[i] + "}", pairs[i + 1]);
    }
    return template;
  }

  /**
   * Display name for an exchange; any other value is shown as it is.
   */
  static String exName(String ex) {
    if ("okx".equals(ex)) return "OKX";
    if ("binance".equals(ex)) return "Binance";
    return ex;
  }

  /**
   * Reads the field with str and requires it to match NUM: "0.5" passes, while "0", "0.00", ".5",
   * "-1" and "1e5" throw "bad number".
   */
  static String num(JSONObject o, String k) throws Exception {
    String v = str(o, k);
    if (!NUM.matcher(v).matches()) throw new Exception("bad number");
    return v;
  }

  /**
   * True only when the name is present with a value other than JSON null.
   */
  static boolean has(JSONObject o, String k) {
    return o.has(k) && !o.isNull(k);
  }

  /** A flat JSON object from name, value pairs; values are quoted unless Boolean. Callers pass only
   *  validated values, so nothing is escaped. */
  static String json(Object... pairs) {
    // json("a", "x", "b", true) gives {"a":"x","b":true}. A comma is added before every pair
    // except the first.
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      if (sb.length() > 1) sb.append(',');
      sb.append('"').append(pairs[i]).append("\":");
      Object v = pairs[i + 1];
      if (v instanceof Boolean) sb.append(v);
      else sb.append('"').append(v).append('"');
    }
    return sb.append('}').toString();
  }

  /** Builds a trade request from the allowlisted operations: {method, path, body or query, description}. */
  static String[] tradeReq(String ex, JSONObject req, String lang) throws Exception {
    // Each exchange accepts only the order, cancel and redeem kinds. Every field is checked
    // against its pattern before it goes into the request, and the last element is the text shown
    // in the dialog.
    if (req == null) req = new JSONObject();
    Map<String, String> w = words(lang);
    String kind = str(req, "kind");
    if ("okx".equals(ex)) {
      if ("order".equals(kind)) {
        String inst = str(req, "inst");
        String side = str(req, "side");
        String type = str(req, "type");
        if (!OKX_INST.matcher(inst).matches()) throw new Exception("bad instrument");
        if (!"buy".equals(side) && !"sell".equals(side)) throw new Exception("bad side");
        if (!"market".equals(type) && !"limit".equals(type)) throw new Exception("bad type");
        // OKX_INST has exactly one hyphen, so the split always gives the base and the quote.
        String base = inst.split("-")[0];
        String quoteCcy = inst.split("-")[1];
        String body;
        String text;
        // A market buy that has quote but no qty spends a quote amount. Every other order needs
        // qty, and limit orders also need px.
        if ("market".equals(type) && "buy".equals(side) && has(req, "quote") && !has(req, "qty")) {
          String quote = num(req, "quote");
          // For example BTC-USDT with quote 50 gives a body with "sz":"50" and
          // "tgtCcy":"quote_ccy", and the English text "Buy BTC for 50 USDT at market".
          body = json("instId", inst, "tdMode", "cash", "side", side, "ordType", type, "sz", quote,
              "tgtCcy", "quote_ccy");
          text = w.get("buy") + " " + base + " " + fill(w.get("forQuote"), "v", quote, "q", quoteCcy)
              + " " + w.get("market");
        } else {
          String qty = num(req, "qty");
          if ("limit".equals(type)) {
            String px = num(req, "px");
            body = json("instId", inst, "tdMode", "cash", "side", side, "ordType", type, "sz", qty,
                "px", px);
            text = w.get(side) + " " + qty + " " + base + " " + fill(w.get("limit"), "px", px, "q", quoteCcy);
          } else {
            body = json("instId", inst, "tdMode", "cash", "side", side, "ordType", type, "sz", qty,
                "tgtCcy", "base_ccy");
            text = w.get(side) + " " + qty + " " + base + " " + w.get("market");
          }
        }
        // The instrument is added to the text after a middle dot, so the dialog always names the
        // market.
        return new String[] { "POST", "/api/v5/trade/order", body, text + " \u00b7 " + inst };
      }
      if ("cancel".equals(kind)) {
        String inst = str(req, "inst");
        String orderId = str(req, "orderId");
        if (!OKX_INST.matcher(inst).matches()) throw new Exception("bad instrument");
        if (!ID.matcher(orderId).matches()) throw new Exception("bad order");
        return new String[] { "POST", "/api/v5/trade/cancel-order", json("instId", inst, "ordId", orderId),
            fill(w.get("cancel"), "id", orderId, "inst", inst) };
      }
      if (!"redeem".equals(kind)) throw new Exception("not allowed");
      // An ordId selects an early redemption of a staking order. Without it, the request is a
      // savings redemption that needs ccy and amt.
      if (has(req, "ordId")) {
        String ordId = str(req, "ordId");
        if (!ID.matcher(ordId).matches()) throw new Exception("bad order");
        return new String[] { "POST", "/api/v5/finance/staking-defi/redeem",
            json("ordId", ordId, "protocolType", "defi", "allowEarlyRedeem", Boolean.TRUE),
            fill(w.get("redeemDefi"), "id", ordId) };
      }
      String ccy = str(req, "ccy");
      if (!CCY.matcher(ccy).matches()) throw new Exception("bad currency");
      String amt = num(req, "amt");
      return new String[] { "POST", "/api/v5/finance/savings/purchase-redempt",
          json("ccy", ccy, "amt", amt, "side", "redempt"), fill(w.get("redeem"), "amt", amt, "ccy", ccy) };
    }
    if (!"binance".equals(ex)) throw new Exception("unsupported");
    if ("order".equals(kind)) {
      String inst = str(req, "inst");
      String side = str(req, "side");
      String type = str(req, "type");
      if (!BN_SYMBOL.matcher(inst).matches()) throw new Exception("bad instrument");
      if (!"buy".equals(side) && !"sell".equals(side)) throw new Exception("bad side");
      if (!"market".equals(type) && !"limit".equals(type)) throw new Exception("bad type");
      Matcher m = BN_SPLIT.matcher(inst);
      if (!m.matches()) throw new Exception("bad instrument");
      String base = m.group(1);
      String quoteCcy = m.group(2);
      // The side and type are validated in lowercase and sent in uppercase, for example
      // symbol=BTCUSDT&side=BUY&type=MARKET.
      StringBuilder query = new StringBuilder("symbol=" + inst + "&side=" + side.toUpperCase(Locale.US)
          + "&type=" + type.toUpperCase(Locale.US));
      String text;
      if ("market".equals(type) && "buy".equals(side) && has(req, "quote") && !has(req, "qty")) {
        String quote = num(req, "quote");
        query.append("&quoteOrderQty=").append(quote);
        text = w.get("buy") + " " + base + " " + fill(w.get("forQuote"), "v", quote, "q", quoteCcy)
            + " " + w.get("market");
      } else {
        String qty = num(req, "qty");
        query.append("&quantity=").append(qty);
        if ("limit".equals(type)) {
          String px = num(req, "px");
          // Limit orders are sent as good-till-cancelled.
          query.append("&price=").append(px).append("&timeInForce=GTC");
          text = w.get(side) + " " + qty + " " + base + " " + fill(w.get("limit"), "px", px, "q", quoteCcy);
        } else {
          text = w.get(side) + " " + qty + " " + base + " " + w.get("market");
        }
      }
      // The returned string is the unsigned query; trade adds the recvWindow, the timestamp and
      // the signature.
      return new String[] { "POST", "/api/v3/order", query.append("&newOrderRespType=RESULT").toString(),
          text + " \u00b7 " + inst };
    }
    if ("cancel".equals(kind)) {
      String inst = str(req, "inst");
      String orderId = str(req, "orderId");
      if (!BN_SYMBOL.matcher(inst).matches()) throw new Exception("bad instrument");
      if (!ID.matcher(orderId).matches()) throw new Exception("bad order");
      // Binance cancels with DELETE; trade sends it with a null body and all parameters in the
      // query.
      return new String[] { "DELETE", "/api/v3/order", "symbol=" + inst + "&orderId=" + orderId,
          fill(w.get("cancel"), "id", orderId, "inst", inst) };
    }
    if (!"redeem".equals(kind)) throw new Exception("not allowed");
    // A positionId selects a locked Simple Earn redemption; otherwise a flexible product is
    // redeemed.
    if (has(req, "positionId")) {
      String positionId = str(req, "positionId");
      if (!ID.matcher(positionId).matches()) throw new Exception("bad position");
      return new String[] { "POST", "/sapi/v1/simple-earn/locked/redeem", "positionId=" + positionId,
          fill(w.get("redeemLocked"), "id", positionId) };
    }
    String productId = str(req, "productId");
    if (!PRODUCT.matcher(productId).matches()) throw new Exception("bad product");
    // Only a JSON boolean true selects redeemAll; the string "true" does not and falls through to
    // the amount form.
    if (Boolean.TRUE.equals(req.opt("all"))) {
      return new String[] { "POST", "/sapi/v1/simple-earn/flexible/redeem",
          "productId=" + productId + "&redeemAll=true", fill(w.get("redeemAll"), "p", productId) };
    }
    String amt = num(req, "amt");
    String ccy = str(req, "ccy");
    // ccy only affects the text. An invalid or missing ccy becomes "", and the doubled space is
    // collapsed, giving "Redeem 5 from Simple Earn".
    return new String[] { "POST", "/sapi/v1/simple-earn/flexible/redeem",
        "productId=" + productId + "&amount=" + amt,
        fill(w.get("redeem"), "amt", amt, "ccy", CCY.matcher(ccy).matches() ? ccy : "").replace("  ", " ") };
  }

  /** Asks the user through {@link #confirm}. Declines when there is no dialog, one is already
   *  open, or the dialog fails. */
  boolean ask(String title, String body, String keyLabel, String okText, String cancelText) {
    // The volatile field is read once, so a change during the call does not matter.
    Confirm c = confirm;
    // compareAndSet lets only one dialog be open. A second request while one is open is declined
    // at once and does not wait.
    if (c == null || !asking.compareAndSet(false, true)) return false;
    try {
      return c.ask(title, body, keyLabel, okText, cancelText);
    } catch (Throwable e) {
      return false;
    } finally {
      // The flag is cleared after any outcome, so a failed dialog does not block later ones.
      asking.set(false);
    }
  }

  /** Switches trading for a key; switching it on needs the user's confirmation. */
  Result allowTrade(String id, boolean on, String lang) {
    // Switching trading off needs no confirmation; switching it on does.
    JSONObject k = entry(id == null ? "" : id);
    if (k == null) return new Result(-1, "no key");
    String ex = k.optString("ex");
    if (!"okx".equals(ex) && !"binance".equals(ex)) return new Result(-1, "unsupported");
    if (on) {
      Map<String, String> w = words(lang);
      if (!ask(w.get("allowTitle"), fill(w.get("allow"), "h", k.optString("hint"), "ex", exName(ex)),
          exName(ex) + " \u00b7 " + fill(w.get("key"), "h", k.optString("hint")), w.get("allowYes"), w.get("no"))) {
        // A declined confirmation gives status 0 here, while trade reports its declines with -1.
        return new Result(0, "declined");
      }
    }
    try {
      // The change is made under the same lock that save, remove and store use, because k belongs
      // to the shared cached vault.
      synchronized (this) {
        k.put("trade", on);
        store();
      }
      // Status 1 carries the updated public view of the entry.
      return new Result(1, out(k).toString());
    } catch (Exception e) {
      return new Result(-1, String.valueOf(e.getMessage()));
    }
  }

  /** Sends one allowlisted trade operation after the user confirms it; the key must have trading on. */
  Result trade(String id, String spec, String lang, int timeoutMs) {
    JSONObject k = entry(id == null ? "" : id);
    if (k == null) return new Result(-1, "no key");
    // A missing trade flag counts as off, and save creates new keys with it off.
    if (!k.optBoolean("trade", false)) return new Result(-1, "trade off");
    JSONObject req;
    try {
      req = new JSONObject(spec == null ? "" : spec);
    } catch (Exception e) {
      return new Result(-1, "bad request");
    }
    String ex = k.optString("ex");
    String[] op;
    try {
      // The operation is built and validated before the dialog, so the user only sees descriptions
      // of valid requests.
      op = tradeReq(ex, req, lang);
    } catch (Exception e) {
      return new Result(-1, String.valueOf(e.getMessage()));
    }
    JSONObject fields;
    try {
      // The key is decrypted before asking, so an unreadable key fails without showing a dialog.
      fields = new JSONObject(new String(crypt.decrypt(b64.dec(k.optString("blob"))), UTF8));
    } catch (Exception e) {
      return new Result(-1, "key unreadable");
    }
    Map<String, String> w = words(lang);
    // The dialog shows the operation text, plus the exchange and key hint as the key label.
    if (!ask(w.get("title"), op[3], exName(ex) + " \u00b7 " + fill(w.get("key"), "h", k.optString("hint")),
        w.get("yes"), w.get("no"))) {
      return new Result(-1, "declined");
    }
    // Same timeout clamp as call: 5 to 60 seconds, 20 by default.
    int ms = Math.max(5000, Math.min(60000, timeoutMs > 0 ? timeoutMs : 20000));
    try {
      Mac hmac = Mac.getInstance("HmacSHA256");
      hmac.init(new SecretKeySpec(fields.getString("secret").getBytes(UTF8), "HmacSHA256"));
      Map<String, String> headers = new LinkedHashMap<String, String>();
      if ("okx".equals(ex)) {
        String ts = okxTime(clock.now());
        headers.put("OK-ACCESS-KEY", fields.getString("key"));
        // OKX signs timestamp, method, path and JSON body together, so the body that is sent must
        // be exactly op[2].
        headers.put("OK-ACCESS-SIGN", b64.enc(hmac.doFinal((ts + op[0] + op[1] + op[2]).getBytes(UTF8))));
        headers.put("OK-ACCESS-TIMESTAMP", ts);
        headers.put("OK-ACCESS-PASSPHRASE", fields.getString("pass"));
        headers.put("Content-Type", "application/json");
        return http.send(op[0], "https://" + fields.getString("host") + op[1], headers, op[2], ms);
      }
      // Trades always use the first Binance host, together with any clock offset call has learned
      // for it; trade itself never retries.
      String host = BINANCE_HOSTS.get(0);
      long off;
      synchronized (skew) { Long o = skew.get(host); off = o == null ? 0 : o; }
      String qs = binanceQuery(op[2], clock.now() + off);
      headers.put("X-MBX-APIKEY", fields.getString("key"));
      // All Binance parameters are in the signed query. POST gets an empty body so the request
      // still has output, and DELETE gets none.
      return http.send(op[0],
          "https://" + host + op[1] + "?" + qs + "&signature=" + hex(hmac.doFinal(qs.getBytes(UTF8))),
          headers, "POST".equals(op[0]) ? "" : null, ms);
    } catch (Exception e) {
      return new Result(-1, String.valueOf(e.getMessage()));
    }
  }

  /**
   * The encryption backend for key blobs. available() must be true before save will store
   * anything.
   */
  static interface Crypt {
    boolean available();

    byte[] encrypt(byte[] clear) throws Exception;

    byte[] decrypt(byte[] blob) throws Exception;

    String kind();
  }

  /**
   * Base64 codec for blobs and OKX signatures.
   */
  static interface B64 {
    byte[] dec(String text);

    String enc(byte[] bytes);
  }

  /**
   * Transport for every request. URL_HTTP returns error statuses as results rather than throwing.
   */
  static interface Http {
    Result send(String method, String url, Map<String, String> headers, String body, int timeoutMs)
        throws Exception;
  }

  /**
   * Time source in milliseconds for ids, created times and request timestamps.
   */
  static interface Clock {
    long now();
  }

  /**
   * Shows a confirmation dialog to the user. ask turns a null dialog or an exception into a
   * decline.
   */
  static interface Confirm {
    /** true if the user confirmed. */
    boolean ask(String title, String body, String keyLabel, String okText, String cancelText);
  }

  /** Reads the stream to the end and closes it. */
  static byte[] readAll(InputStream in) throws Exception {
    // Reads in 16 KB chunks until read returns -1, then closes the stream even on failure.
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      for (int n; (n = in.read(buf)) > 0;) os.write(buf, 0, n);
      return os.toByteArray();
    } finally {
      in.close();
    }
  }

  /**
   * status is the HTTP code, or -1 for a local refusal or error, and allowTrade also uses 0 and 1.
   * text is the response body or a short reason.
   */
  static final class Result {
    final int status;
    final String text;

    Result(int s, String t) {
      status = s;
      text = t;
    }
  }

  /** AES-256-GCM with a key kept in the Android Keystore. Blob layout: IV length, IV, ciphertext. */
  static final class KeystoreCrypt implements Crypt {
    static final String ALIAS = "md_vault_v1";

    /**
     * The Android Keystore alias under which the AES key is kept.
     */
    final String alias;

    KeystoreCrypt() {
      this(ALIAS);
    }

    KeystoreCrypt(String alias) {
      this.alias = alias;
    }

    /** The stored key; an entry of the wrong type is replaced by a new key. */
    SecretKey key() throws Exception {
      // The AndroidKeyStore has to be loaded with a null parameter before it can be used.
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(alias)) {
        KeyStore.Entry e = ks.getEntry(alias, null);
        if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        // An entry that is not a secret key is deleted, and a new AES key is generated under the
        // same alias.
        ks.deleteEntry(alias);
      }
      KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      // A 256-bit AES key for GCM without padding, usable for both encryption and decryption.
      gen.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
      return gen.generateKey();
    }

    @Override
    public boolean available() {
      try {
        // May generate the key as a side effect. Any Keystore failure reads as unavailable.
        return key() != null;
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public byte[] encrypt(byte[] clear) throws Exception {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, key());
      // The IV is the one the cipher chose at init, because no IV is given.
      byte[] iv = c.getIV();
      byte[] sealed = c.doFinal(clear);
      // Blob layout: one byte with the IV length, then the IV, then the ciphertext with its GCM
      // tag. A 12-byte IV puts the ciphertext at offset 13.
      return cat(new byte[] { (byte) iv.length }, iv, sealed);
    }

    @Override
    public byte[] decrypt(byte[] blob) throws Exception {
      // The first byte is read as unsigned to get the IV length. An empty blob throws here.
      int ivLen = blob[0] & 0xff;
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length matches the cipher's GCM default used in encrypt. A changed or
      // truncated blob fails in doFinal.
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, ivLen + 1)));
      return c.doFinal(Arrays.copyOfRange(blob, ivLen + 1, blob.length));
    }

    @Override
    public String kind() {
      return "keystore";
    }
  }
}
