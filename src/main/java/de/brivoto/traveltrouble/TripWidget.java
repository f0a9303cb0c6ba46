/*
 * Draws the home-screen trip widget from the stored widget.json. render picks the trip whose
 * start-to-end range contains today, otherwise the nearest future trip, and fills title, subtitle,
 * total and balance; if none is found, neutral text is shown. WidgetArt.cover loads that trip's
 * cover and may overwrite the shared one-element colour array, which WidgetArt.render then uses
 * for each instance's background. Both click targets open MainActivity with the picked trip id,
 * and updateAll also redraws NoneWidget in a separate try.
 */
package de.brivoto.traveltrouble;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-Screen-Widget: Grafik aus der laufenden (bzw. nächsten) Reise, Trip-Titel/Tage, Summe und Saldo aus `widget.json`.
 * Keine laufende oder kommende Reise → neutrale Kachel.
 * Tippen startet die App mit diesem Trip; „+" startet sie mit der Aktion ADD_EXPENSE.
 */
public class TripWidget extends AppWidgetProvider {

    static final String ACTION_OPEN = "de.brivoto.traveltrouble.OPEN_TRIP";
    static final String ACTION_ADD = "de.brivoto.traveltrouble.ADD_EXPENSE";

    /**
     * Catching Throwable keeps a render failure from escaping the broadcast; it is handed to
     * CrashLog.note instead.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) { try { render(context, mgr, ids); } catch (Throwable e) { CrashLog.note(context, "Widget-Aktualisierung", e); } }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOptions) {
        // Only the resized instance is redrawn, because WidgetArt.size reads that instance's own
        // options.
        try { render(context, mgr, new int[]{ id }); } catch (Throwable e) { CrashLog.note(context, "Widget-Größe", e); }
    }

    /** Alle Widgets (laufende Reise + „Ohne Reise") neu zeichnen. */
    static void updateAll(Context context) {
        try { AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, TripWidget.class));
            // With no placed instances nothing is rendered, but NoneWidget is still updated below.
            if (ids != null && ids.length > 0) render(context, mgr, ids); } catch (Throwable e) { CrashLog.note(context, "Widget Reise", e); }
        // Das „Ohne Reise"-Widget mitziehen. Eigenes try: darf nichts blockieren.
        try { NoneWidget.updateAll(context); } catch (Throwable e) { CrashLog.note(context, "Widget Ohne Reise", e); }
    }

    /** PendingIntent → MainActivity mit Aktion, Trip-ID und none-Flag. */
    static PendingIntent pi(Context context, String action, String tripId, boolean none, int reqCode) {
        Intent i = new Intent(context, MainActivity.class).setAction(action);
        i.putExtra("tripId", tripId == null ? "" : tripId);
        i.putExtra("none", none);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // click carries the latest trip id; request codes 10 and 11 keep the open and add intents
        // apart.
        return PendingIntent.getActivity(context, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void render(Context context, AppWidgetManager mgr, int[] ids) {
        // Standardfarbe (Türkis); WidgetArt.cover ersetzt sie durch die Trip-Farbe, falls vorhanden.
        int[] artColor = new int[]{ Color.rgb(14, 95, 110) };
        // These defaults stay when widget.json is missing or unparseable, or when no trip is
        // current or upcoming.
        String title = "Keine laufende Reise", sub = "Neue Ausgaben landen in „Ohne Reise“", total = "", saldo = "", artKey = "";
        try {
            String json = Store.read(context, "widget.json");
            JSONObject wd = json == null ? null : new JSONObject(json);
            JSONArray trips = wd == null ? null : wd.optJSONArray("trips");
            JSONObject active = null, next = null; long nextDays = Long.MAX_VALUE; LocalDate today = LocalDate.now(), aS = null, aE = null;
            // The first trip containing today wins and ends the loop; future trips keep only the
            // smallest day gap, so starts three and two days ahead leave nextDays at 2 ("startet
            // in 2 Tagen").
            if (trips != null) for (int i = 0; i < trips.length(); i++) {
                JSONObject t = trips.getJSONObject(i);
                // A missing field or bad date throws into the catch below and abandons the whole
                // scan, so the neutral defaults are shown.
                LocalDate s = LocalDate.parse(t.getString("start")), e = LocalDate.parse(t.getString("end"));
                if (!today.isBefore(s) && !today.isAfter(e)) { active = t; aS = s; aE = e; break; }   // gerade eine Reise → die
                if (s.isAfter(today)) { long d = ChronoUnit.DAYS.between(today, s); if (d < nextDays) { nextDays = d; next = t; } } }
            JSONObject pick = active != null ? active : next;
            if (pick != null) {
                artKey = pick.optString("id");
                // Both counts are inclusive: a trip that began two days ago and ends in four days
                // shows "Tag 3 von 7".
                if (active != null) { long day = ChronoUnit.DAYS.between(aS, today) + 1, of = ChronoUnit.DAYS.between(aS, aE) + 1; sub = "Tag " + day + " von " + of; }
                else { sub = nextDays == 1 ? "startet morgen" : "startet in " + nextDays + " Tagen"; }
                title = pick.optString("title");
                total = pick.optString("total");
                saldo = pick.optString("saldo"); }
        } catch (Exception ignored) { }
        // An empty artKey gives no cover and keeps the default colour; the bitmap is loaded once
        // and shared by every instance.
        Bitmap art = WidgetArt.cover(context, artKey, artColor);   // Cover des Trips (+ Trip-Farbe) — sonst Fallback-Farbe/Verlauf
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_trip);
            int[] size = WidgetArt.size(context, mgr, id);                 // Breite, Höhe, Eck-Radius in Pixeln
            v.setImageViewBitmap(R.id.w_bg, WidgetArt.render(size[0], size[1], size[2], art, artColor[0]));
            v.setTextViewText(R.id.w_title, title);
            v.setTextViewText(R.id.w_sub, sub);
            v.setTextViewText(R.id.w_total, total);
            v.setTextViewText(R.id.w_saldo, saldo);
            v.setOnClickPendingIntent(R.id.w_root, pi(context, ACTION_OPEN, artKey, false, 10));   // tippbare Fläche → Trip öffnen
            // When no trip was picked, artKey is empty and the none flag is set.
            v.setOnClickPendingIntent(R.id.w_add, pi(context, ACTION_ADD, artKey, artKey.isEmpty(), 11)); // „+" → neue Ausgabe (kein Trip → none-Flag)
            try { mgr.updateAppWidget(id, v); } catch (Throwable e) { CrashLog.note(context, "Widget", e); }
        }
        // Each instance received its own rendered bitmap, so the cover is only needed during the
        // loop and is recycled after it.
        if (art != null) art.recycle();
    }

}
