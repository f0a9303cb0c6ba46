/*
 * Draws each placed "Ohne Reise" widget with the shared widget_trip layout: a WidgetArt background
 * in one fixed colour, fixed texts, and two taps built by TripWidget.pi with no trip id and the
 * none flag set. The system calls onUpdate, and updateAll lets app code redraw the same way.
 * Errors in onUpdate go to CrashLog.note instead of escaping.
 */
package de.brivoto.traveltrouble;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Home-Screen-Widget „Ohne Reise“: Tippen öffnet die App bei den Ausgaben ohne Reise,
 * „+" erfasst dort eine neue Ausgabe.
 */
public class NoneWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) { try { render(context, mgr, ids); } catch (Throwable e) { CrashLog.note(context, "Widget-Aktualisierung", e); } }

    /** Alle „Ohne Reise“-Widgets neu zeichnen. */
    static void updateAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, NoneWidget.class));
        // With no widget placed there is nothing to draw.
        if (ids != null && ids.length > 0) render(context, mgr, ids);
    }

    private static void render(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_trip);
            int[] size = WidgetArt.size(context, mgr, id);
            v.setImageViewBitmap(R.id.w_bg, WidgetArt.render(size[0], size[1], size[2], null, Color.rgb(14, 95, 110)));
            v.setTextViewText(R.id.w_title, "Ohne Reise");
            v.setTextViewText(R.id.w_sub, "Ausgaben ohne Reise");
            // Request codes 12 and 13 of its own, so TripWidget's intents (10, 11) keep their extras.
            v.setOnClickPendingIntent(R.id.w_root, TripWidget.pi(context, TripWidget.ACTION_OPEN, null, true, 12));
            v.setOnClickPendingIntent(R.id.w_add, TripWidget.pi(context, TripWidget.ACTION_ADD, null, true, 13));
            // A failed update of one widget is noted, and the loop goes on with the rest.
            try { mgr.updateAppWidget(id, v); } catch (Throwable e) { CrashLog.note(context, "Widget", e); }
        }
    }
}
