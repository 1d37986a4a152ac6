/*
 * The JavaScript interface that MainActivity hands to its WebView as "Bridge", and the file helpers
 * that the background services share. Every vault method returns JSON text, and an exception
 * becomes {"error": message}.
 */
package ru.kl.investjournal;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class Bridge {

    static final Charset UTF8 = Vault.UTF8;

    final Vault vault;

    Bridge(Vault vault) { this.vault = vault; }

    // Папка данных приложения: alerts.json, состояние, курсоры
    static File dataDir(Context ctx) { return ctx.getFilesDir(); }

    /** The file's text, or null when it is missing or unreadable. */
    static String readFileIn(File dir, String name) {
        try { return new String(readAll(new FileInputStream(new File(dir, name))), UTF8); }
        catch (Exception e) { return null; }
    }

    /** Writes the file; a failure is only logged. */
    static void writeFileIn(File dir, String name, String text) {
        try {
            dir.mkdirs();
            OutputStream os = new FileOutputStream(new File(dir, name));
            try { os.write(text.getBytes(UTF8)); } finally { os.close(); }
        } catch (Exception e) { Log.w(AlertJobService.TAG, "write " + name + ": " + e.getMessage()); }
    }

    static byte[] readAll(InputStream in) throws Exception { return Vault.readAll(in); }

    interface Job { Object run() throws Exception; }

    static String json(Job job) {
        try { return String.valueOf(job.run()); }
        catch (Exception e) {
            try { return new JSONObject().put("error", String.valueOf(e.getMessage())).toString(); }
            catch (Exception ignore) { return "{}"; }
        }
    }

    static String result(Vault.Result r) {
        try { return new JSONObject().put("status", r.status).put("text", r.text).toString(); }
        catch (Exception e) { return "{}"; }
    }

    @JavascriptInterface
    public String vaultInfo() { return json(() -> vault.info()); }

    @JavascriptInterface
    public String vaultSave(String exchange, String rawJson) {
        return json(() -> vault.save(exchange, new JSONObject(rawJson)));
    }

    @JavascriptInterface
    public String vaultList() { return json(() -> vault.list()); }

    @JavascriptInterface
    public String vaultRemove(String id) { return json(() -> vault.remove(id)); }

    @JavascriptInterface
    public String vaultCall(String id, String spec, int timeoutMs) {
        return json(() -> result(vault.call(id, spec, timeoutMs)));
    }

    @JavascriptInterface
    public String vaultAllowTrade(String id, boolean on, String lang) {
        return json(() -> result(vault.allowTrade(id, on, lang)));
    }

    @JavascriptInterface
    public String vaultTrade(String id, String spec, String lang, int timeoutMs) {
        return json(() -> result(vault.trade(id, spec, lang, timeoutMs)));
    }
}
