/*
 * Provides a crash-recovery screen together with a start marker based on a flag file. markStarting
 * writes the flag, and markStarted deletes it again. If the flag still exists at the next launch,
 * previousStartFailed reports that the earlier start never got as far as markStarted. show builds
 * the whole screen in code. It offers to export data.json through the system create-document
 * dialog, to run Backup.run on a background thread, and to start the app safely or normally
 * through MainActivity.startApp. It also shows any stored crash text with a copy button. The
 * dialog's result carries REQ_EXPORT, and onExport writes the data to the chosen Uri.
 */
package de.brivoto.traveltrouble;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Rettungsmodus: einfache Oberfläche, um die eigenen Daten zu sichern,
 * einen Fehlerbericht anzuzeigen und die App sicher oder normal zu starten.
 */
final class Rescue {

  /**
   * The flag's content is a timestamp, but only whether the file exists is ever checked.
   */
  static final String FLAG = "starting.flag";
  /**
   * Request code passed to startActivityForResult so the export result can be told apart from
   * other results.
   */
  static final int REQ_EXPORT = 77;

  private Rescue() {}

  /** true, wenn der letzte Start den ersten Schritt nie beendet hat. */
  static boolean previousStartFailed(Activity a) {
    return new File(a.getFilesDir(), FLAG).exists();
  }

  static void markStarting(Activity a) {
    // Written through Store.write, so it goes to a temporary file that is synced and then renamed
    // into place.
    Store.write(a, FLAG, String.valueOf(System.currentTimeMillis()));
  }

  static void markStarted(Activity a) {
    // Removing the flag is what makes the next launch count as a clean start.
    new File(a.getFilesDir(), FLAG).delete();
  }

  private static int dp(Activity a, int v) {
    // Converts density-independent pixels to physical pixels with rounding. For example, at
    // density 2.75, 50 becomes 137.5 and rounds to 138.
    return Math.round(v * a.getResources().getDisplayMetrics().density);
  }

  /**
   * Primary buttons are filled with white text; the others are white with a 1dp border. All
   * buttons are full width and 50dp tall, with 10dp above each.
   */
  private static Button button(Activity a, String label, boolean primary, View.OnClickListener click) {
    Button b = new Button(a);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(15);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setTextColor(primary ? Color.WHITE : Color.rgb(0x17, 0x19, 0x1E));
    GradientDrawable r = new GradientDrawable();
    r.setCornerRadius(dp(a, 12));
    r.setColor(primary ? Color.rgb(0x0E, 0x5F, 0x6E) : Color.WHITE);
    if (!primary) r.setStroke(dp(a, 1), Color.rgb(0xE4, 0xE1, 0xD9));
    b.setBackground(r);
    b.setOnClickListener(click);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 50));
    lp.topMargin = dp(a, 10);
    b.setLayoutParams(lp);
    return b;
  }

  /**
   * Builds the entire rescue screen from scratch and installs it as the content view only at the
   * very end, once every child has been added.
   */
  static void show(final MainActivity a, String reason) {
    a.getWindow().setStatusBarColor(Color.rgb(0xF4, 0xF2, 0xED));
    ScrollView sv = new ScrollView(a);
    sv.setBackgroundColor(Color.rgb(0xF4, 0xF2, 0xED));
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(a, 20);
    col.setPadding(pad, pad, pad, pad);
    // The ScrollView holds only this vertical column, so long crash reports stay reachable by
    // scrolling.
    sv.addView(col);

    TextView title = new TextView(a);
    title.setText("TravelTrouble – Rettungsmodus");
    title.setTextSize(22);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(Color.rgb(0x17, 0x19, 0x1E));
    col.addView(title);

    String json = Store.read(a, "data.json");
    TextView info = new TextView(a);
    info.setTextSize(14);
    info.setTextColor(Color.rgb(0x5A, 0x60, 0x6B));
    info.setPadding(0, dp(a, 8), 0, dp(a, 4));
    // The size counts characters, not bytes, divided by 1024 and shown as at least 1. For example,
    // 500 characters display as 1 KB and 5000 as 4 KB. A missing file gets its own sentence
    // instead.
    info.setText(reason + "\n\nDeine Daten sind auf dem Gerät vorhanden"
        + (json != null ? " (" + Math.max(1, json.length() / 1024) + " KB)."
            : " – es wurde aber keine Datendatei gefunden.")
        + "\nSichere sie zuerst, dann starte die App neu.");
    col.addView(info);

    col.addView(button(a, "1. Daten als Datei sichern", true, v -> {
      // The system dialog lets the user choose where the JSON is saved; the result comes back to
      // the activity tagged with REQ_EXPORT.
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      i.setType("application/json");
      i.putExtra(Intent.EXTRA_TITLE, "TravelTrouble-Rettung.json");
      a.startActivityForResult(i, REQ_EXPORT);
    }));

    col.addView(button(a, "Backup an Telegram senden", false, v -> {
      // Backup.run runs on a new thread. Its outcome, either a success text or the exception
      // message, is shown through runOnUiThread because toasts must be created on the UI thread.
      new Thread(() -> {
        String msg;
        try {
          Backup.run(a, "Rettungsmodus");
          msg = "Backup an Telegram gesendet.";
        } catch (Exception e) { msg = "Telegram: " + e.getMessage(); }
        // msg is assigned in two branches and so is not effectively final; this copy lets the
        // lambda capture it.
        final String m = msg;
        a.runOnUiThread(() -> Toast
            .makeText(a, m, Toast.LENGTH_LONG).show());
      }).start();
    }));

    col.addView(button(a, "2. Sicher starten (ohne Widgets & Hintergrunddienste)", true,
        v -> a.startApp(true)));
    col.addView(button(a, "Normal starten", false, v -> a.startApp(false)));

    String crash = Store.read(a, "crash.txt");
    // crash.txt takes priority; lasterror.txt is read only when crash.txt is absent or unreadable.
    if (crash == null) crash = Store.read(a, "lasterror.txt");
    if (crash != null) {
      TextView ch = new TextView(a);
      ch.setText("Fehlerbericht (bitte per Screenshot oder Kopieren schicken):");
      ch.setTextSize(13);
      ch.setTypeface(Typeface.DEFAULT_BOLD);
      ch.setTextColor(Color.rgb(0x17, 0x19, 0x1E));
      ch.setPadding(0, dp(a, 18), 0, dp(a, 4));
      col.addView(ch);
      TextView ct = new TextView(a);
      ct.setText(crash);
      ct.setTextSize(11);
      ct.setTypeface(Typeface.MONOSPACE);
      ct.setTextIsSelectable(true);
      ct.setTextColor(Color.rgb(0x17, 0x19, 0x1E));
      ct.setBackgroundColor(Color.WHITE);
      ct.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
      col.addView(ct);
      // crash was reassigned above, so the copy listener captures this effectively final copy
      // instead.
      String report = crash;
      col.addView(button(a, "Bericht kopieren", false, v -> {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("TravelTrouble Fehler", report));
        Toast.makeText(a, "Bericht kopiert", Toast.LENGTH_SHORT).show();
      }));
    }
    a.setContentView(sv);
  }

  /** Rückgabe des Datei-Dialogs: eigene Daten in die gewählte Datei schreiben. */
  static void onExport(Activity a, Uri uri) {
    if (uri == null) return;
    // Mode "wt" truncates the target, so a longer older file does not keep trailing bytes.
    // try-with-resources closes the stream, and any failure on the way, including an exception
    // from a null stream, ends in the failure toast.
    try (OutputStream os = a.getContentResolver().openOutputStream(uri, "wt")) {
      String json = Store.read(a, "data.json");
      // Without a data file, an empty JSON object is written so the export is still valid JSON.
      os.write((json != null ? json : "{}").getBytes(StandardCharsets.UTF_8));
      Toast.makeText(a,
          "Daten gesichert ✓ – jetzt „Sicher starten“ tippen.",
          Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(a, "Sichern fehlgeschlagen: " + e.getMessage(),
          Toast.LENGTH_LONG).show();
    }
  }
}
