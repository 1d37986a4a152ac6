/*
 * Base for the Robolectric tests. Once per class it starts the local test server with stubs/server
 * and installs AndroidKeyStoreStub. Before each test it resets AlertJobService's static counters,
 * empties the server state and deletes the request log. Helpers read and write app files in
 * Bridge.dataDir, run a job to its end and list the posted notifications.
 */
package ru.kl.investjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.kl.investjournal.stubs.AndroidKeyStoreStub;

/** Test helper: the stand-in server's state, the app's files, and jobs run as the phone runs them. */
abstract class Stand {

    /**
     * The server answers from this file and logs each request to the same path plus ".log".
     */
    static final File STATE = new File("target/stubs/state.json");

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    @BeforeClass
    public static void server() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/server").inheritIO().start().waitFor());
        AndroidKeyStoreStub.install();
    }

    @Before
    public void fresh() throws Exception {
        // These statics can outlive a test in the same JVM, so each one is reset to keep one
        // test's values, such as the chosen relay, from reaching the next.
        AlertJobService.lastLiq = 0;
        AlertJobService.lastMk = 0;
        AlertJobService.relayAt = 0;
        state("{}");
        Files.deleteIfExists(new File(STATE + ".log").toPath());
    }

    /** Writes the stand-in server's state; single quotes stand for double ones. */
    static void state(String json) throws Exception {
        Files.write(STATE.toPath(), new JSONObject(json.replace('\'', '"')).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(String name, String json) {
        Bridge.writeFileIn(Bridge.dataDir(ctx()), name, json.replace('\'', '"'));
    }

    static String read(String name) { return Bridge.readFileIn(Bridge.dataDir(ctx()), name); }

    static AlertJobService runJob(int id) throws Exception {
        AlertJobService s = Robolectric.buildService(AlertJobService.class).create().get();
        // onStartJob must return true, meaning the work went to the worker thread kept in workers.
        // The test waits up to 60 seconds for that thread, then requires that the job reported
        // itself finished.
        assertTrue(s.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null)));
        s.workers.get(id).join(60000);
        assertTrue(shadowOf(s).getIsJobFinished());
        return s;
    }

    static List<String[]> notes() {
        List<String[]> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            out.add(new String[]{String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)),
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), n.getChannelId()});
        return out;
    }

    static String[] only() {
        List<String[]> n = notes();
        assertEquals(1, n.size());
        return n.get(0);
    }
}
