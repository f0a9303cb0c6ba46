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
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import de.brivoto.traveltrouble.stubs.Stubs;
import de.brivoto.traveltrouble.stubs.TelegramStub;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

  private MainActivity a;

  @Test
  public void start() throws Exception {
    System.out.println("Stand-ins: " + Stubs.start());
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    if (Boolean.getBoolean("unfinished")) {
      // A start whose page saved its data but never reported started(): its flag stays.
      a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      save();
      System.out.println("Vorheriger Start: nicht abgeschlossen");
    }
    String widget = System.getProperty("widget");
    if (widget != null) {
      launch = shadowOf(TripWidget.pi(RuntimeEnvironment.getApplication(),
          widget.equals("add") ? TripWidget.ACTION_ADD : TripWidget.ACTION_OPEN,
          System.getProperty("tripId"), Boolean.getBoolean("none"), 10)).getSavedIntent();
    }
    a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    show();
    if (System.getProperty("tap") != null) {
      View b = button(a.getWindow().getDecorView(), System.getProperty("tap"));
      if (b == null) throw new IllegalArgumentException("Kein Knopf: " + System.getProperty("tap"));
      System.out.println("Tippe: " + System.getProperty("tap"));
      int toasts = ShadowToast.shownToastCount();
      b.performClick();
      answerDialog();
      // The Telegram button reports by a toast from its own thread.
      for (int i = 0; i < 3000 && web() == null && ShadowToast.shownToastCount() == toasts; i++) idle();
      if (ShadowToast.shownToastCount() > toasts) System.out.println("Hinweis: " + ShadowToast.getTextOfLatestToast());
      if (web() != null) show();
    }
    if (web() == null) return;
    Bridge bridge = (Bridge) shadowOf(web()).getJavascriptInterface("Android");
    if (widget != null) System.out.println("launch(): " + bridge.launch());
    if (!Boolean.getBoolean("unfinished")) save();
    String fn = System.getProperty("call");
    if (fn == null) return;
    int sent = TelegramStub.received().size();
    bridge.call("cb1", fn, System.getProperty("args", "{}"));
    String js = null;
    for (int i = 0; i < 6000 && (js == null || !js.startsWith("ttResolve(\"cb1\"")); i++) {
      idle();
      answerDialog();
      js = shadowOf(web()).getLastEvaluatedJavascript();
    }
    System.out.println("resolve: " + js);
    for (Object got : TelegramStub.received().subList(sent, TelegramStub.received().size()))
      System.out.println("Telegram erhielt: " + got);
  }

  private void save() throws Exception {
    if (System.getProperty("data") == null) return;
    Bridge bridge = (Bridge) shadowOf(web()).getJavascriptInterface("Android");
    boolean ok = bridge.save(Files.readString(new File(System.getProperty("data")).toPath()));
    System.out.println("save(" + System.getProperty("data") + "): " + ok);
  }

  private WebView web() {
    View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return v instanceof WebView ? (WebView) v : null;
  }

  private static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(5);
  }

  private void show() {
    if (web() != null) {
      System.out.println("Seite: " + shadowOf(web()).getLastLoadedUrl() + " (Bridge \"Android\": "
          + (shadowOf(web()).getJavascriptInterface("Android") != null) + ", abgesichert: " + a.safeMode + ")");
    } else {
      System.out.println("Bildschirm:");
      print(a.getWindow().getDecorView());
    }
  }

  private static void print(View v) {
    if (v instanceof TextView) System.out.println((v instanceof Button ? "  [Knopf] " : "  ") + ((TextView) v).getText());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }

  private static View button(View v, String label) {
    if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View b = button(((ViewGroup) v).getChildAt(i), label);
        if (b != null) return b;
      }
    return null;
  }

  /** A system dialog or the camera app, answered with -Danswer (cancelled without it). */
  private void answerDialog() throws Exception {
    ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
    if (ask == null) return;
    String path = System.getProperty("answer");
    System.out.println("Dialog: " + ask.intent.getAction() + " -> " + (path == null ? "abgebrochen" : path));
    if (path == null) { shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null); return; }
    File f = new File(path).getAbsoluteFile();
    if (MediaStore.ACTION_IMAGE_CAPTURE.equals(ask.intent.getAction())) {
      // The camera app writes its photo to the uri that it was handed.
      Uri out = ask.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      try (OutputStream os = a.getContentResolver().openOutputStream(out)) {
        os.write(Files.readAllBytes(f.toPath()));
      }
      shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
    } else {
      shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }
  }
}
