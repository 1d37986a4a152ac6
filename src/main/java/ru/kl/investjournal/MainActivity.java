/*
 * The app's start. Its screen is a web page in a WebView that talks to native code through the
 * Bridge object. On create it arms the background jobs and the live watch, and creates the vault
 * with the Keystore cipher and a confirmation dialog that the bridge thread waits on. A notification
 * tap names its screen in the page's address: #update for a new version, #alerts for an alert.
 */
package ru.kl.investjournal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends Activity {

    WebView web;
    Vault vault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertJobService.scheduleUpdates(this);
        AlertJobService.schedule(this, AlertJobService.hasAlerts(this));
        AlertStreamService.apply(this);

        vault = new Vault(new File(getFilesDir(), "vault.json"), new Vault.KeystoreCrypt(), new Vault.B64() {
            public byte[] dec(String text) { return Base64.decode(text, Base64.NO_WRAP); }
            public String enc(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
        }, Vault.URL_HTTP, null);
        vault.confirm = new Vault.Confirm() {
            public boolean ask(String title, String body, String keyLabel, String okText, String cancelText) {
                return confirm(title, body, keyLabel, okText, cancelText);
            }
        };

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(vault), "Bridge");
        setContentView(web);
        open(getIntent());
    }

    // Нажатие на уведомление при уже открытом приложении (SINGLE_TOP) приходит сюда
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent);
    }

    void open(Intent intent) {
        String screen = intent.getBooleanExtra("openUpdate", false) ? "#update"
                : intent.getBooleanExtra("fromAlert", false) ? "#alerts" : "";
        web.loadUrl("file:///android_asset/index.html" + screen);
    }

    // Диалог показываем в UI-потоке, ответ ждём в потоке моста; закрытие без ответа — «нет»
    boolean confirm(final String title, final String body, final String keyLabel, final String okText, final String cancelText) {
        final AtomicBoolean yes = new AtomicBoolean(false);
        final CountDownLatch answered = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(body + "\n\n" + keyLabel)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) { yes.set(true); }
                        })
                        .setNegativeButton(cancelText, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface d) { answered.countDown(); }
                        })
                        .show();
            }
        });
        try { answered.await(); } catch (InterruptedException e) { return false; }
        return yes.get();
    }
}
