/*
 * Tests of the automatic backup to a Telegram chat: which settings make a config, where the weekly
 * alarm lands, how boot catches up, how BackupJob sends, logs and asks for a retry, and how a
 * manual backup trims the log. TelegramStub records each upload, and the sent files are read back
 * from target/telegram.
 */
package de.brivoto.traveltrouble;

import static de.brivoto.traveltrouble.Page.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.brivoto.traveltrouble.stubs.TelegramStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

  /**
   * A minimal data.json with one trip and two expenses; bot is the backupBot object as text,
   * usually BOT closed with "}" or with extra fields before it.
   */
  static String data(String bot) {
    return "{\"trips\":[{\"id\":\"t1\"}],\"expenses\":[{},{}],\"settings\":{\"backupBot\":" + bot + "}}";
  }

  static final String BOT = "{\"token\":\"654321:AAH-backup\",\"chatId\":\"4711\",\"password\":\"geheim\"";

  private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
  private final JobScheduler jobs = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);

  /**
   * Starts BackupJob with null parameters and waits for it to finish; the shadow then tells
   * whether a retry was asked for.
   */
  private ShadowJobService runJob() throws Exception {
    BackupJob job = Robolectric.setupService(BackupJob.class);
    job.onStartJob(null);
    ShadowJobService s = shadowOf(job);
    Page.until(s::getIsJobFinished);
    return s;
  }

  private static JSONObject lastReceived() {
    List<JSONObject> got = TelegramStub.received();
    return got.get(got.size() - 1);
  }

  @Test
  public void weeklyBackupRunsFromTheAlarmThroughTheJobAndOpensAgain() throws Exception {
    Page p = Page.launch();
    String data = data(BOT + "}");
    p.bridge().save(data);
    // reschedule sets the weekly alarm, and firing it must lead to job 4711 on BackupJob, which
    // the manifest guards with BIND_JOB_SERVICE.
    p.bridge().reschedule();
    ShadowAlarmManager am = shadowOf(alarms);
    am.fireAlarm(am.peekNextScheduledAlarm());
    Page.until(() -> jobs.getPendingJob(4711) != null);
    ComponentName job = jobs.getPendingJob(4711).getService();
    assertEquals(BackupJob.class.getName(), job.getClassName());
    assertEquals("android.permission.BIND_JOB_SERVICE", app().getPackageManager().getServiceInfo(job, 0).permission);
    assertFalse(runJob().getIsRescheduleNeeded());

    JSONObject got = lastReceived();
    // An encrypted upload is named with the date and .ttbak, and its caption counts the trips and
    // expenses of data.
    assertTrue(got.getString("file_name").matches("TravelTrouble-Backup-\\d{4}-\\d\\d-\\d\\d\\.ttbak"));
    assertTrue(got.getString("caption").endsWith("1 Reisen, 2 Ausgaben · verschlüsselt"));
    String sent = Files.readString(new File("target/telegram", got.getString("file_name")).toPath());
    assertEquals(sent.length(), new JSONArray(p.bridge().backupLog()).getJSONObject(0).getInt("size"));
    assertEquals("automatisch", new JSONArray(p.bridge().backupLog()).getJSONObject(0).getString("reason"));
    // After a run the next weekly alarm is set again.
    assertNotNull(am.peekNextScheduledAlarm());

    // The sent envelope decrypts back to data; a wrong password fails the tag check, and JSON
    // without iter, salt or iv is no backup at all.
    String args = new JSONObject().put("data", sent).put("password", "geheim").toString();
    assertEquals(data, p.call("decrypt", args).getString(2));
    JSONArray wrong = p.call("decrypt", args.replace("geheim", "falsch"));
    assertFalse(wrong.getBoolean(1));
    assertEquals("Falsches Passwort oder beschädigte Datei.", wrong.getString(2));
    assertEquals("Die Datei ist kein verschlüsseltes Backup.", p.call("decrypt", "{\"data\":\"{}\"}").getString(2));
  }

  @Test
  public void bootCatchesUpOnlyAnOverdueBackup() throws Exception {
    Store.write(app(), "data.json", data(BOT + "}"));
    // With the last success two days back, boot only sets the alarm. With a failed entry first and
    // a success eight days back, only the success counts; it is overdue, so the job is queued at
    // once.
    long day = 24 * 3600_000L;
    Store.write(app(), "backup_log.json", "[{\"t\":" + (System.currentTimeMillis() - 2 * day) + ",\"ok\":true}]");
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Page.until(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    assertNull(jobs.getPendingJob(4711));
    Store.write(app(), "backup_log.json", "[{\"t\":1,\"ok\":false},{\"t\":" + (System.currentTimeMillis() - 8 * day) + ",\"ok\":true}]");
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Page.until(() -> jobs.getPendingJob(4711) != null);
  }

  @Test
  public void backupNowSendsTheDataAndKeepsTheNewestTwentyInTheLog() throws Exception {
    Page p = Page.launch();
    String data = data(BOT + ",\"encrypt\":false}");
    p.bridge().save(data);
    JSONArray old = new JSONArray();
    // Twenty old entries with t from 0 to 19, of which only t 5 succeeded.
    for (int i = 0; i < 20; i++) old.put(new JSONObject().put("t", i).put("ok", i == 5));
    Store.write(app(), "backup_log.json", old.toString());

    JSONObject res = new JSONObject(p.call("backupNow", "{}").getString(2));
    assertTrue(res.getString("name").endsWith(".json"));
    assertEquals(data, Files.readString(new File("target/telegram", res.getString("name")).toPath()));
    JSONArray log = new JSONArray(p.bridge().backupLog());
    // The log is read with its first entry as newest: the new entry goes in front and the last
    // one, t 19, is dropped, so t 18 ends the list.
    assertEquals(20, log.length());
    assertEquals("manuell", log.getJSONObject(0).getString("reason"));
    assertEquals(18, log.getJSONObject(19).getLong("t"));
    // lastSuccess gives the time of the newest successful entry, here the new one.
    assertEquals(log.getJSONObject(0).getLong("t"), Backup.lastSuccess(app()));

    // This call fails, and the log keeps its message as err.
    p.bridge().save(data(BOT + ",\"token\":\" \"}"));
    JSONArray failed = p.call("backupNow", "{}");
    assertFalse(failed.getBoolean(1));
    assertEquals(failed.getString(2), new JSONArray(p.bridge().backupLog()).getJSONObject(0).getString("err"));
    // Encryption is on unless encrypt is false, so an empty password stops the backup with this
    // message.
    p.bridge().save(data(BOT + ",\"password\":\"\"}"));
    assertEquals("Verschlüsselung ist an, aber kein Backup-Passwort gesetzt.", p.call("backupNow", "{}").getString(2));
  }

  @Test
  public void configNeedsTokenAndChatAndIsOnUnlessTurnedOff() throws Exception {
    // With no data.json at all the result is null, as it is with no settings, no bot, enabled
    // false, an empty chatId or truncated JSON.
    assertNull(Backup.config(app()));
    String[] off = {"{}", "{\"settings\":{}}", data(BOT + ",\"enabled\":false}"), data(BOT + ",\"chatId\":\"\"}"), "{\"settings\":"};
    for (String d : off) {
      Store.write(app(), "data.json", d);
      assertNull(d, Backup.config(app()));
    }
    Store.write(app(), "data.json", data(BOT + "}"));
    assertEquals("4711", Backup.config(app()).getString("chatId"));
  }

  @Test
  public void scheduleTakesTheNextSlotAndCancelsWhenOff() throws Exception {
    Calendar now = Calendar.getInstance();
    // dow counts from 0 for Sunday, as Calendar.DAY_OF_WEEK minus 1.
    int today = now.get(Calendar.DAY_OF_WEEK) - 1, hour = now.get(Calendar.HOUR_OF_DAY);
    Calendar slot = (Calendar) now.clone();
    slot.set(Calendar.MINUTE, 0);
    slot.set(Calendar.SECOND, 0);
    slot.set(Calendar.MILLISECOND, 0);
    // This hour of today has begun, so the slot moves on a week.
    Store.write(app(), "data.json", data(BOT + ",\"dow\":" + today + ",\"hour\":" + hour + "}"));
    Backup.schedule(app());
    slot.add(Calendar.DAY_OF_MONTH, 7);
    assertEquals(slot.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    Store.write(app(), "data.json", data(BOT + ",\"dow\":" + (today + 1) % 7 + ",\"hour\":20}"));
    Backup.schedule(app());
    // Tomorrow at 20:00: from today plus 7 days, back 6 days, at hour 20.
    slot.add(Calendar.DAY_OF_MONTH, -6);
    slot.set(Calendar.HOUR_OF_DAY, 20);
    assertEquals(slot.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    Store.write(app(), "data.json", data(BOT + ",\"enabled\":false}"));
    Backup.schedule(app());
    // With backups off, schedule cancels the alarm.
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
  }

  @Test
  public void theJobRetriesOnlyWithoutNetwork() throws Exception {
    Page.launch();
    Store.write(app(), "data.json", data(BOT + "}"));
    String address = System.getProperty("stubs.address");
    // An unreachable address makes the job ask for a retry and log "Keine Internetverbindung.";
    // the finally block restores the address for later tests.
    System.setProperty("stubs.address", "offline.invalid:9");
    try {
      assertTrue(runJob().getIsRescheduleNeeded());
    } finally {
      System.setProperty("stubs.address", address);
    }
    assertEquals("Keine Internetverbindung.", new JSONArray(Store.read(app(), "backup_log.json")).getJSONObject(0).getString("err"));
    Store.write(app(), "data.json", "{}");
    // Without a config the job finishes and asks for no retry.
    assertFalse(runJob().getIsRescheduleNeeded());
  }
}
