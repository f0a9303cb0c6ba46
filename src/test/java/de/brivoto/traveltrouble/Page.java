package de.brivoto.traveltrouble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.brivoto.traveltrouble.stubs.Stubs;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the launcher's and the page's part: starts MainActivity and calls the bridge as the page does. */
final class Page {

  final MainActivity a;
  private int next;

  private Page(MainActivity a) {
    this.a = a;
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the app as the launcher does, from the manifest's launcher entry. */
  static Page launch() throws Exception {
    return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
  }

  static Page launch(Intent intent) throws Exception {
    Stubs.start();
    return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
  }

  WebView web() {
    View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return v instanceof WebView ? (WebView) v : null;
  }

  Bridge bridge() {
    return (Bridge) shadowOf(web()).getJavascriptInterface("Android");
  }

  /** Bridge.call as the page makes it; returns [callback, ok, data] once resolve hands it back. */
  JSONArray call(String fn, String args) throws Exception {
    String cb = "cb" + (++next);
    bridge().call(cb, fn, args);
    return result(cb);
  }

  JSONArray result(String cb) throws Exception {
    String prefix = "ttResolve(\"" + cb + "\",";
    until(() -> {
      String js = shadowOf(web()).getLastEvaluatedJavascript();
      return js != null && js.startsWith(prefix);
    });
    String js = shadowOf(web()).getLastEvaluatedJavascript();
    return new JSONArray("[" + js.substring("ttResolve(".length(), js.length() - 1) + "]");
  }

  /** Runs the main looper until the condition holds (30 s at most). */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
    }
    assertTrue("timed out", false);
  }

  /** The view showing this text, searched below root. */
  static TextView find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView t = find(((ViewGroup) root).getChildAt(i), text);
        if (t != null) return t;
      }
    return null;
  }
}
