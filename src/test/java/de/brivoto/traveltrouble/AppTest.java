/*
 * Robolectric tests of the activity as the page sees it: start-up with the bridge and the start
 * flag, rescue mode after an unfinished start, the widget launch target, crash reports across a
 * renderer restart, and the system bar look. Page launches the activity, and its call results are
 * arrays with the ok flag at index 1 and the data at index 2.
 */
package de.brivoto.traveltrouble;

import static de.brivoto.traveltrouble.Page.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startShowsThePageWithTheBridge() throws Exception {
    Page p = Page.launch();
    assertEquals("file:///android_asset/index.html", shadowOf(p.web()).getLastLoadedUrl());
    assertTrue(p.web().getSettings().getJavaScriptEnabled());
    String page = new String(p.a.getAssets().open("index.html").readAllBytes());
    assertTrue(page.contains("Android.started()") && page.contains("function ttResolve(cb, ok, data)"));
    // Rescue.markStarting writes this flag before the page loads, and only bridge.started, which
    // the page calls, removes it, so a start that never gets there leaves it for the next launch.
    File flag = new File(p.a.getFilesDir(), Rescue.FLAG);
    assertTrue(flag.exists());
    p.bridge().started();
    assertFalse(flag.exists());
  }

  @Test
  public void everyResourceOfRIsLoadedUnderItsOwnTypeAndName() throws Exception {
    Resources res = app().getResources();
    // Each field of each R inner class must name a resource of that type and name, e.g.
    // R.layout.widget_trip as layout/widget_trip.
    for (Class<?> type : R.class.getDeclaredClasses())
      for (Field f : type.getFields())
        assertEquals(type.getSimpleName() + "/" + f.getName(),
            res.getResourceTypeName(f.getInt(null)) + "/" + res.getResourceEntryName(f.getInt(null)));
    View w = LayoutInflater.from(app()).inflate(R.layout.widget_trip, null);
    for (int id : new int[]{R.id.w_root, R.id.w_bg, R.id.w_title, R.id.w_sub, R.id.w_total, R.id.w_saldo})
      assertNotNull(w.findViewById(id));
    assertEquals("+", ((TextView) w.findViewById(R.id.w_add)).getText().toString());
  }

  @Test
  public void rescueScreenAfterAStartThatNeverFinished() throws Exception {
    String data = BackupTest.data(BackupTest.BOT + "}");
    // This launch never calls started, so its flag survives and the next launch opens rescue mode
    // without a WebView.
    Page.launch().bridge().save(data);
    Store.write(app(), "crash.txt", "Absturz · Test");
    Page p = Page.launch();
    assertNull(p.web());
    View screen = p.a.getWindow().getDecorView();
    assertNotNull(Page.find(screen, "TravelTrouble – Rettungsmodus"));

    Page.find(screen, "1. Daten als Datei sichern").performClick();
    ShadowActivity.IntentForResult ask = shadowOf(p.a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.getAction());
    File out = new File(app().getCacheDir(), "rettung.json");
    shadowOf(p.a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
    // The rescue export copies the saved data unchanged into the chosen file.
    assertEquals(data, Files.readString(out.toPath()));

    Page.find(screen, "Bericht kopieren").performClick();
    ClipboardManager cm = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Absturz · Test", cm.getPrimaryClip().getItemAt(0).getText().toString());

    Page.find(screen, "Backup an Telegram senden").performClick();
    // The send completes later, so the test waits for its toast.
    Page.until(() -> "Backup an Telegram gesendet.".equals(ShadowToast.getTextOfLatestToast()));

    Page.find(screen, "2. Sicher starten (ohne Widgets & Hintergrunddienste)").performClick();
    assertTrue(p.bridge().safeMode());
    p.bridge().setWidget("{\"trips\":[]}");
    // In safe mode setWidget stores nothing.
    assertNull(Store.read(app(), "widget.json"));

    // The safe start also never reported started, so this launch shows rescue mode again, and its
    // normal start clears safe mode.
    Page normal = Page.launch();
    Page.find(normal.a.getWindow().getDecorView(), "Normal starten").performClick();
    assertFalse(normal.bridge().safeMode());
  }

  @Test
  public void widgetTapHandsItsTargetToThePageOnce() throws Exception {
    // The same intent a trip widget's "+" sends for trip t1; launch hands its JSON to the page
    // once and then returns null.
    Intent tap = shadowOf(TripWidget.pi(app(), TripWidget.ACTION_ADD, "t1", false, 11)).getSavedIntent();
    Bridge b = Page.launch(tap).bridge();
    JSONObject target = new JSONObject(b.launch());
    assertEquals(TripWidget.ACTION_ADD, target.getString("action"));
    assertEquals("t1", target.getString("tripId"));
    assertFalse(target.getBoolean("none"));
    assertNull(b.launch());
  }

  @Test
  public void crashReportsAreTakenOnceAndARendererRestartShowsTheLastError() throws Exception {
    Page p = Page.launch();
    // Feeds an exception to the default handler, which after start-up records it as a crash report
    // that crashReport returns once, then null.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("kaputt"));
    String crash = p.bridge().crashReport();
    assertTrue(crash, crash.startsWith("Absturz · ") && crash.contains("kaputt"));
    assertNull(p.bridge().crashReport());

    // An unknown function name resolves with an error and is also kept as the last error.
    assertEquals("Unbekannte Funktion: gibtsnicht", p.call("gibtsnicht", null).getString(2));
    assertTrue(p.bridge().lastError().startsWith("Funktion gibtsnicht · "));
    WebView old = p.web();
    // A crashed renderer makes the client drop the dead WebView and build a new one; the next
    // crash report is RESTART followed by the last error, again only once.
    shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    });
    assertNotSame(old, p.web());
    assertEquals("file:///android_asset/index.html", shadowOf(p.web()).getLastLoadedUrl());
    assertTrue(p.bridge().crashReport().startsWith("RESTART\nFunktion gibtsnicht · "));
    assertNull(p.bridge().crashReport());
  }

  @Test
  @Config(qualifiers = "night")
  public void lookAndInfo() throws Exception {
    Page p = Page.launch();
    assertTrue(p.bridge().systemDark());
    assertEquals("1.0", p.bridge().version());
    // lightIcons false means dark symbols, which sets the light-bar flags; the colours arrive
    // later, so the test waits.
    p.bridge().bars(false, "#F4F2ED");
    Page.until(() -> p.a.getWindow().getStatusBarColor() == Color.rgb(0xF4, 0xF2, 0xED));
    assertEquals(Color.rgb(0xF4, 0xF2, 0xED), p.a.getWindow().getNavigationBarColor());
    View decor = p.a.getWindow().getDecorView();
    assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    p.bridge().bars(true, "#17191E");
    Page.until(() -> (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0);
  }
}
