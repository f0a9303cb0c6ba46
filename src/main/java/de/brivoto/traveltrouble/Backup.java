/*
 * Sends the app's data file as a document to a Telegram chat once a week, driven by the backupBot
 * block inside settings in data.json. schedule sets a wake-up alarm whose broadcast makes
 * BackupReceiver call enqueue, which queues BackupJob; the job calls run and then schedule again,
 * so every successful or failed run plans the next week. run records each attempt in
 * backup_log.json, newest first, and lastSuccess and catchUp read that log after a reboot. Every
 * method that reads the configuration goes through config, whose null result means "no backup".
 */
package de.brivoto.traveltrouble;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Automatisches, wöchentliches Backup direkt per Telegram-Bot (sendDocument).
 * Konfiguration in den settings.
 *
 * Ablauf: AlarmManager zur gewählten Zeit -> Receiver startet JobScheduler
 * (braucht Internet + überlebt Dozing) -> lädt die aktuelle Datendatei hoch
 * -> nächste Planung.
 */
final class Backup {

    private Backup() {}

    static final String ACTION_ALARM = "de.example.traveltrouble.BACKUP_ALARM";
    private static final int JOB_ID = 4711;
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    /**
     * Returns null whenever a backup cannot be sent: the file is missing, settings or backupBot
     * are absent, enabled is false (an absent key counts as true), token or chatId is blank, or
     * parsing throws.
     */
    static JSONObject config(Context c) {
        try {
            String json = Store.read(c, "data.json");
            if (json == null) return null;
            JSONObject s = new JSONObject(json).optJSONObject("settings");
            if (s == null) return null;
            JSONObject o = s.optJSONObject("backupBot");
            if (o == null || !o.optBoolean("enabled", true)) return null;
            if (o.optString("token").trim().isEmpty()
                    || o.optString("chatId").trim().isEmpty()) return null;
            return o;
        } catch (Exception e) { return null; }
    }

    /**
     * The fixed request code 1 and action make this the same PendingIntent each time, so the
     * cancel in schedule removes the alarm that an earlier call set.
     */
    private static PendingIntent alarmIntent(Context c) {
        Intent intent = new Intent(c, BackupReceiver.class)
                .setAction(ACTION_ALARM);
        return PendingIntent.getBroadcast(c, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Nächsten Backup-Zeitpunkt planen (oder stoppen, wenn aus/unvollständig). */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        JSONObject cfg = config(c);
        // With no usable configuration any pending alarm is cancelled, so switching the bot off
        // stops future backups.
        if (cfg == null) { am.cancel(alarmIntent(c)); return; }
        int dow = cfg.optInt("dow", 0);
        int hour = cfg.optInt("hour", 20);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
        // dow + 1 ergibt den Calendar-Wochentag (So=1..Sa=7)
        int diff = (dow + 1 - cal.get(java.util.Calendar.DAY_OF_WEEK) + 7) % 7;
        // Example: dow 3 gives Calendar day 4 (Wednesday); on a Friday (6) diff is (4 - 6 + 7) % 7
        // = 5, and Friday plus 5 days is Wednesday at the chosen hour.
        cal.add(java.util.Calendar.DAY_OF_MONTH, diff);
        // A target time that has already passed, or lies less than a minute ahead, moves to the
        // next week, so a run that just finished does not fire again at once.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60_000L)
            cal.add(java.util.Calendar.DAY_OF_MONTH, 7);
        // The allow-while-idle variant lets the alarm fire during Doze; the wall-clock time is in
        // the device's local time zone.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(), alarmIntent(c));
    }

    /** JobScheduler einreihen (wird vom Alarm-Receiver und vom Boot-Receiver genutzt). */
    static void enqueue(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try {
            // Reusing the fixed JOB_ID replaces a job that is still pending instead of queuing a
            // second one; the linear 30-minute backoff applies when BackupJob finishes with a
            // retry request.
            js.schedule(new JobInfo.Builder(JOB_ID,
                            new ComponentName(c, BackupJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)      // überlebt Neustarts
                    .setBackoffCriteria(30 * 60_000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .build());
        } catch (Throwable t) {
            CrashLog.note(c, "Backup-Job (Netzbedingung)", t);
            // Ersatzweise ohne Netz-Bedingung einreihen.
            try {
                // The fallback has no network requirement and only waits at least one minute, so
                // an offline run fails and is logged rather than waiting for a connection.
                js.schedule(new JobInfo.Builder(JOB_ID,
                                new ComponentName(c, BackupJob.class))
                        .setPersisted(true)
                        .setMinimumLatency(60_000L)
                        .setBackoffCriteria(30 * 60_000L,
                                JobInfo.BACKOFF_POLICY_LINEAR)
                        .build());
            } catch (Throwable t2) {
                CrashLog.note(c, "Backup-Job", t2);
            }
        }
    }

    /** Nach Gerätestart: verpasstes Backup nachholen, falls überfällig. */
    static void catchUp(Context c) {
        JSONObject cfg = config(c);
        if (cfg == null) return;
        long last = lastSuccess(c);
        // Enqueues only when a success is recorded and it is over a week plus one hour old; with
        // no successful entry in the log nothing is enqueued.
        if (last > 0 && System.currentTimeMillis() - last > WEEK + 3600_000L) {
            enqueue(c);
        }
    }

    static long lastSuccess(Context c) {
        try {
            JSONArray log = new JSONArray(Store.read(c, "backup_log.json"));
            // log stores entries newest first, so the first entry with ok set is the most recent
            // success; a missing or unreadable log yields 0.
            for (int i = 0; i < log.length(); i++) {
                JSONObject e = log.getJSONObject(i);
                if (e.optBoolean("ok")) return e.optLong("t");
            }
        } catch (Exception ignored) {}
        return 0;
    }

    private static void log(Context c, boolean ok, long size, String err,
                            String grund) {
        JSONArray log;
        // An unreadable or missing log starts a fresh list instead of aborting the entry.
        try { log = new JSONArray(Store.read(c, "backup_log.json")); }
        catch (Exception e) { log = new JSONArray(); }
        try {
            JSONObject e = new JSONObject();
            e.put("t", System.currentTimeMillis());
            e.put("ok", ok);
            e.put("size", size);
            e.put("reason", grund);
            if (err != null) e.put("err", err);
            JSONArray ns = new JSONArray();
            ns.put(e);
            // The new entry goes first and older ones follow until 20 entries are kept, so the
            // oldest entries drop off.
            for (int i = 0; i < log.length() && ns.length() < 20; i++)
                ns.put(log.get(i));
            Store.write(c, "backup_log.json", ns.toString());
        } catch (Exception ignored) {}
    }

    /** Führt ein Backup durch und protokolliert das Ergebnis. */
    static JSONObject run(Context c, String grund) throws Exception {
        // Every failure inside the try, missing configuration included, is logged with the reason
        // and then rethrown so the caller sees the message.
        String json = Store.read(c, "data.json");
        JSONObject cfg = config(c);
        try {
            if (cfg == null) throw new Exception("Backup-Bot ist nicht vollständig"
                    + " eingerichtet (Token und Chat-ID).");
            if (json == null) throw new Exception("Noch keine Daten vorhanden.");

            JSONObject root = new JSONObject(json);
            // An absent trips or expenses array counts as 0 in the caption.
            int trips = root.optJSONArray("trips") == null ? 0
                    : root.getJSONArray("trips").length();
            int exp = root.optJSONArray("expenses") == null ? 0
                    : root.getJSONArray("expenses").length();
            String datum = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY)
                    .format(new Date());
            String stempel = new SimpleDateFormat("dd.MM.yyyy HH:mm",
                    Locale.GERMANY).format(new Date());
            // Encryption is on unless explicitly disabled, and then a non-empty password is
            // required; the file extension shows which form was sent.
            boolean verschluesseln = cfg.optBoolean("encrypt", true);
            String pw = cfg.optString("password", "");
            String name;
            if (verschluesseln) {
                if (pw.isEmpty()) throw new Exception("Verschlüsselung ist an,"
                        + " aber kein Backup-Passwort gesetzt.");
                json = Crypto.encrypt(json, pw);
                name = "TravelTrouble-Backup-" + datum + ".ttbak";
            } else {
                name = "TravelTrouble-Backup-" + datum + ".json";
            }
            byte[] bytes = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            String caption = "TravelTrouble-Backup · " + stempel + "\n"
                    + trips + " Reisen, " + exp + " Ausgaben"
                    + (verschluesseln ? " · verschlüsselt" : "");

            Tg.sendDocument(cfg.optString("token"),
                    cfg.optString("chatId"), name, "application/octet-stream",
                    bytes, caption);
            // Only reached after sendDocument returns without throwing, so the log entry records
            // the uploaded byte size.
            log(c, true, bytes.length, null, grund);
            JSONObject res = new JSONObject();
            res.put("size", bytes.length);
            res.put("name", name);
            return res;
        } catch (Exception e) {
            log(c, false, 0, e.getMessage(), grund);
            throw e;
        }
    }
}
