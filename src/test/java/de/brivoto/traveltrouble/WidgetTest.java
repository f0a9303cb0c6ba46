/*
 * Tests the two home-screen widget providers, using Robolectric's widget manager shadow to create
 * widgets and read back their drawn views. Trip data either reaches the widgets through
 * Bridge.setWidget or is written directly into widget.json with Store before TripWidget.updateAll
 * or an update broadcast redraws them. The tests cover which trip is chosen and how its day is
 * labelled, the intents that taps start, and WidgetArt's size, cover and colour derived from
 * data.json.
 */
package de.brivoto.traveltrouble;

import static de.brivoto.traveltrouble.Page.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  /**
   * The manager and its shadow are created per test instance; the shadow's createWidget and
   * getViewFor stand in for the launcher.
   */
  private final AppWidgetManager mgr = AppWidgetManager.getInstance(app());
  private final ShadowAppWidgetManager widgets = shadowOf(mgr);

  /**
   * Builds one trip entry whose start and end lie fromToday and toToday days from today; for
   * example -2 and 2 give a five-day trip whose third day is today.
   */
  static String trip(String id, int fromToday, int toToday) {
    LocalDate t = LocalDate.now();
    return "{\"id\":\"" + id + "\",\"title\":\"Reise " + id + "\",\"start\":\"" + t.plusDays(fromToday)
        + "\",\"end\":\"" + t.plusDays(toToday) + "\",\"total\":\"1.234 €\",\"saldo\":\"+12 €\"}";
  }

  static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  @Test
  public void setWidgetDrawsBothWidgetsAndTheirTapsOpenTheApp() throws Exception {
    int trip = widgets.createWidget(TripWidget.class, R.layout.widget_trip);
    int none = widgets.createWidget(NoneWidget.class, R.layout.widget_trip);
    Page p = Page.launch();
    // The "Ohne Reise" widget is drawn last, once the trip widget is done.
    ((TextView) widgets.getViewFor(none).findViewById(R.id.w_title)).setText("");
    p.bridge().setWidget("{\"trips\":[" + trip("t1", -2, 2) + "]}");
    Page.until(() -> text(widgets.getViewFor(none), R.id.w_title).equals("Ohne Reise"));
    View t = widgets.getViewFor(trip);
    assertEquals("Reise t1", text(t, R.id.w_title));
    assertEquals("Tag 3 von 5", text(t, R.id.w_sub));
    assertEquals("1.234 €", text(t, R.id.w_total));
    assertEquals("+12 €", text(t, R.id.w_saldo));

    // The add button of the none widget must start MainActivity with ACTION_ADD and none=true.
    widgets.getViewFor(none).findViewById(R.id.w_add).performClick();
    Intent add = shadowOf(app()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
    assertEquals(TripWidget.ACTION_ADD, add.getAction());
    assertTrue(add.getBooleanExtra("none", false));
    t.findViewById(R.id.w_root).performClick();
    Intent open = shadowOf(app()).getNextStartedActivity();
    assertEquals(TripWidget.ACTION_OPEN, open.getAction());
    assertEquals("t1", open.getStringExtra("tripId"));
    // The default true makes this fail unless the open intent carries none=false.
    assertFalse(open.getBooleanExtra("none", true));
  }

  @Test
  public void theUpdateBroadcastRedrawsEachProviderOfTheManifest() throws Exception {
    int trip = widgets.createWidget(TripWidget.class, R.layout.widget_trip);
    int none = widgets.createWidget(NoneWidget.class, R.layout.widget_trip);
    Store.write(app(), "widget.json", "{\"trips\":[" + trip("t2", 0, 0) + "]}");
    // As the system does: to each provider that the manifest registers, with its own widgets.
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    List<BroadcastReceiver> providers = shadowOf(app()).getReceiversForIntent(update);
    // The manifest must register exactly two providers for the update action, and each of them
    // receives only its own widget id.
    assertEquals(2, providers.size());
    for (BroadcastReceiver r : providers)
      r.onReceive(app(), update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{r instanceof TripWidget ? trip : none}));
    assertEquals("Reise t2", text(widgets.getViewFor(trip), R.id.w_title));
    // A trip that starts and ends today counts as day 1 of 1.
    assertEquals("Tag 1 von 1", text(widgets.getViewFor(trip), R.id.w_sub));
    assertEquals("Ohne Reise", text(widgets.getViewFor(none), R.id.w_title));
  }

  @Test
  public void tripWidgetPicksTheRunningOrElseTheNearestTrip() throws Exception {
    int id = widgets.createWidget(TripWidget.class, R.layout.widget_trip);
    // Cases: a running trip beats a later one; among future trips the earliest start wins, and
    // "near" is listed before "tie", which starts the same day; with past trips only, the future
    // one is shown; with no current or future trip, the none text is shown; an entry without an
    // end or a title is expected to make the widget show no trip even though "now" runs.
    String[][] cases = {
        {trip("later", 1, 3) + "," + trip("now", -1, 0), "Reise now", "Tag 2 von 2"},
        {trip("far", 5, 9) + "," + trip("near", 1, 2) + "," + trip("tie", 1, 4), "Reise near", "startet morgen"},
        {trip("far", 5, 9) + "," + trip("past", -9, -1), "Reise far", "startet in 5 Tagen"},
        {trip("past", -9, -1), "Keine laufende Reise", "Neue Ausgaben landen in „Ohne Reise“"},
        {"{\"id\":\"x\",\"start\":\"2026-01-01\"}," + trip("now", 0, 1), "Keine laufende Reise", "Neue Ausgaben landen in „Ohne Reise“"},
    };
    for (String[] c : cases) {
      Store.write(app(), "widget.json", "{\"trips\":[" + c[0] + "]}");
      TripWidget.updateAll(app());
      // The case's data is the failure message, so a failing assert names its case.
      assertEquals(c[0], c[1], text(widgets.getViewFor(id), R.id.w_title));
      assertEquals(c[0], c[2], text(widgets.getViewFor(id), R.id.w_sub));
    }
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  public void artSizeFollowsTheWidgetOptionsWithinTheLimit() {
    int id = widgets.createWidget(TripWidget.class, R.layout.widget_trip);
    // The numbers expected under xxhdpi before any options are set.
    assertArrayEquals(new int[]{420, 185, 37}, WidgetArt.size(app(), mgr, id));
    Bundle o = new Bundle();
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
    o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 50);
    mgr.updateAppWidgetOptions(id, o);
    // Width and height follow the dp options at density 3: a min width of 100 dp gives 300 px, and
    // a max height of 50 dp gives 150 px.
    assertArrayEquals(new int[]{300, 150, 66}, WidgetArt.size(app(), mgr, id));
  }

  @Test
  public void coverAndColourComeFromTheTripInTheData() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", png);
    String cover = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    Store.write(app(), "data.json", "{\"trips\":[{\"id\":\"a\",\"color\":\"#AA3366\"},"
        + "{\"id\":\"b\",\"color\":\"#112233\",\"cover\":\"" + cover + "\"}]}");
    // cover writes the trip's colour into this one-element array even when it returns no bitmap.
    int[] color = {Color.BLACK};
    assertNull(WidgetArt.cover(app(), "a", color));
    assertEquals(Color.parseColor("#AA3366"), color[0]);
    Bitmap art = WidgetArt.cover(app(), "b", color);
    // The 80-pixel-wide cover is expected back 40 pixels wide.
    assertEquals(40, art.getWidth());
    assertEquals(Color.parseColor("#112233"), color[0]);
  }
}
