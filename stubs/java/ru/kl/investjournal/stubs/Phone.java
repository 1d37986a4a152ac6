/*
 * STAND-IN for the phone: runs the app on Robolectric with the stand-in server (started through
 * stubs/phone). It places a folder's files into the app's data folder (state.json goes to the
 * server instead), opens MainActivity, and then, for phone.rounds rounds, runs every JobScheduler
 * job the app has armed, runs every service the app asked to start for phone.watch seconds, and
 * prints each notification the app posts and each file it writes. Output also goes to
 * target/phone.log.
 */
package ru.kl.investjournal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.kl.investjournal.MainActivity;

/**
 * Runs the app like a phone but on a fixed schedule. Each round starts every pending JobScheduler
 * job at once, ignoring the constraints, periods and delays in its JobInfo. Each started service
 * runs for phone.watch seconds and is then destroyed, whereas a phone keeps it until it stops or
 * is killed.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    PrintStream log;
    final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<String, String> files = new HashMap<>();

    static int number(String key, int deflt) {
        try { return Integer.parseInt(System.getProperty(key, "").trim()); } catch (Exception e) { return deflt; }
    }

    @Test
    public void run() throws Exception {
        File folder = new File(System.getProperty("phone.dir", ""));
        if (!folder.isDirectory()) throw new IllegalArgumentException("not a folder: " + folder);
        log = new PrintStream(new FileOutputStream("target/phone.log"), true, "UTF-8");
        Application app = RuntimeEnvironment.getApplication();
        File data = app.getFilesDir();
        File[] given = folder.listFiles();
        if (given != null) for (File f : given) {
            if (!f.isFile()) continue;
            Files.copy(f.toPath(), (f.getName().equals("state.json") ? new File("target/stubs/state.json") : new File(data, f.getName())).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        if (new ProcessBuilder("bash", "stubs/server").inheritIO().start().waitFor() != 0) throw new IllegalStateException("no stand-in server");
        AndroidKeyStoreStub.install();
        changedFiles(data);

        Robolectric.buildActivity(MainActivity.class).setup();
        say("opened MainActivity");
        report(app, data);
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int round = 1, rounds = number("phone.rounds", 1); round <= rounds; round++) {
            say("round " + round);
            for (JobInfo j : js.getAllPendingJobs()) {
                say("job " + j.getId() + " (" + j.getService().getShortClassName() + ")");
                JobService s = (JobService) Robolectric.buildService(Class.forName(j.getService().getClassName()).asSubclass(Service.class)).create().get();
                s.onStartJob(new JobParameters(null, null, j.getId(), new PersistableBundle(), new Bundle(), null, 0,
                        false, false, false, null, null, null));
                // A job still running after 90 seconds is left running and never gets onStopJob,
                // unlike the phone's scheduler, which stops a job at its timeout.
                for (long end = System.currentTimeMillis() + 90000; !shadowOf(s).getIsJobFinished() && System.currentTimeMillis() < end; ) Thread.sleep(100);
                report(app, data);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                say("service " + i.getComponent().getShortClassName() + (i.getAction() != null ? " " + i.getAction() : ""));
                ServiceController<? extends Service> sc = Robolectric.buildService(
                        Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
                for (int s = number("phone.watch", 15); s > 0; s--) { Thread.sleep(1000); report(app, data); }
                sc.destroy();
                report(app, data);
            }
        }
        say("done");
    }

    void say(String line) {
        System.out.println(line);
        log.println(line);
    }

    void report(Application app, File data) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!shown.add(n)) continue;
            say("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (String line : changedFiles(data)) say(line);
    }

    java.util.List<String> changedFiles(File data) throws Exception {
        java.util.List<String> out = new java.util.ArrayList<>();
        File[] now = data.listFiles();
        if (now != null) for (File f : now) {
            if (!f.isFile()) continue;
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (text.equals(files.put(f.getName(), text))) continue;
            out.add("file " + f.getName() + ": " + (text.length() > 400 ? text.substring(0, 400) + "…" : text));
        }
        return out;
    }
}
