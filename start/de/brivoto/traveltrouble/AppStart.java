/*
 * Start example: runs the app in its host (Robolectric) from the command line and shows what it
 * shows. It plays the launcher's part and, since no JavaScript runs here, the page's calls; the
 * system dialogs and the camera app are answered with a file given on the command line. The
 * stand-ins of stubs/ take the app's HTTPS calls. Options (-D...), all optional:
 *   unfinished=true      a start before this one never finished (the rescue screen shows)
 *   tap=LABEL            tap that button of the rescue screen
 *   widget=open|add      start as a widget tap does, with tripId=ID and none=true|false
 *   data=FILE            the data that the page saves first (Bridge.save)
 *   call=FN args=JSON    a bridge function as the page calls it; its result as resolve hands it back
 *   answer=FILE          the file that answers a system dialog (pick, save, export) or the camera
 * Run: mvn -q test -Dtest=AppStart -Dcall=tgMe -Dargs='{"token":"123456:AAH-reisekasse"}'
 */
package de.brivoto.traveltrouble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.brivoto.traveltrouble.stubs.TelegramStub;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

  private Page p;
  private boolean cancelled;

  @Test
  public void start() throws Exception {
    Intent launch = Page.app().getPackageManager().getLaunchIntentForPackage(Page.app().getPackageName());
    if (Boolean.getBoolean("unfinished")) {
      // A start whose page saved its data but never reported started(): its flag stays.
      p = Page.launch(launch);
      save();
      System.out.println("Vorheriger Start: nicht abgeschlossen");
    }
    String widget = System.getProperty("widget");
    if (widget != null) {
      launch = shadowOf(TripWidget.pi(Page.app(), widget.equals("add") ? TripWidget.ACTION_ADD : TripWidget.ACTION_OPEN,
          System.getProperty("tripId"), Boolean.getBoolean("none"), 10)).getSavedIntent();
    }
    p = Page.launch(launch);
    System.out.println("Stand-ins: " + System.getProperty("stubs.address"));
    show();
    String tap = System.getProperty("tap");
    if (tap != null) {
      TextView b = Page.find(p.a.getWindow().getDecorView(), tap);
      if (b == null) throw new IllegalArgumentException("Kein Knopf: " + tap);
      System.out.println("Tippe: " + tap);
      int toasts = ShadowToast.shownToastCount();
      b.performClick();
      // Done when the page shows, or a toast reports (the Telegram button from its own thread).
      Page.until(() -> answerDialog() || p.web() != null || ShadowToast.shownToastCount() > toasts);
      if (ShadowToast.shownToastCount() > toasts) System.out.println("Hinweis: " + ShadowToast.getTextOfLatestToast());
      if (p.web() != null) show();
    }
    if (p.web() == null) return;
    if (widget != null) System.out.println("launch(): " + p.bridge().launch());
    if (!Boolean.getBoolean("unfinished")) save();
    String fn = System.getProperty("call");
    if (fn == null) return;
    int sent = TelegramStub.received().size();
    p.bridge().call("cb1", fn, System.getProperty("args", "{}"));
    Page.until(() -> {
      answerDialog();
      return String.valueOf(shadowOf(p.web()).getLastEvaluatedJavascript()).startsWith("ttResolve(\"cb1\"");
    });
    System.out.println("resolve: " + shadowOf(p.web()).getLastEvaluatedJavascript());
    for (Object got : TelegramStub.received().subList(sent, TelegramStub.received().size()))
      System.out.println("Telegram erhielt: " + got);
  }

  private void save() throws Exception {
    if (System.getProperty("data") == null) return;
    boolean ok = p.bridge().save(Files.readString(new File(System.getProperty("data")).toPath()));
    System.out.println("save(" + System.getProperty("data") + "): " + ok);
  }

  private void show() {
    if (p.web() != null) {
      System.out.println("Seite: " + shadowOf(p.web()).getLastLoadedUrl() + " (Bridge \"Android\": "
          + (p.bridge() != null) + ", abgesichert: " + p.a.safeMode + ")");
    } else {
      System.out.println("Bildschirm:");
      print(p.a.getWindow().getDecorView());
    }
  }

  private static void print(View v) {
    if (v instanceof TextView) System.out.println((v instanceof Button ? "  [Knopf] " : "  ") + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }

  /**
   * A system dialog or the camera app, answered with -Danswer; without it the dialog is cancelled.
   * Returns true when a dialog was cancelled.
   */
  private boolean answerDialog() {
    ShadowActivity.IntentForResult ask = shadowOf(p.a).getNextStartedActivityForResult();
    if (ask == null) return false;
    String path = System.getProperty("answer");
    System.out.println("Dialog: " + ask.intent.getAction() + " -> " + (path == null ? "abgebrochen" : path));
    if (path == null) {
      shadowOf(p.a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
      return true;
    }
    File f = new File(path).getAbsoluteFile();
    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(ask.intent.getAction())) {
      // The camera app writes its photo to the uri that it was handed.
      Uri out = ask.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      try (OutputStream os = p.a.getContentResolver().openOutputStream(out)) {
        os.write(Files.readAllBytes(f.toPath()));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      shadowOf(p.a).receiveResult(ask.intent, Activity.RESULT_OK, null);
    } else {
      shadowOf(p.a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }
    return false;
  }
}
