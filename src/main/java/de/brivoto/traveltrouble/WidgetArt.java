package de.brivoto.traveltrouble;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gemeinsame Bausteine für die Widget-Grafik: In-Store-Cover holen (mit Trip-Farbe)
 * und den Hintergrund zeichnen (zentrierter Bild-Crop, abgedunkelt, heller Verlaufsschimmer + sanfter
 * Abdunklungs-Verlauf unten, halbtransparenter Rahmen).
 */
final class WidgetArt {
    private WidgetArt() { }

    /** Widget-Maße → Generier-Größe in Pixeln (HiDPI, längste Seite max. 420 px) + Eck-Radius-Pixel. */
    static int[] size(Context context, AppWidgetManager mgr, int id) {
        float d = context.getResources().getDisplayMetrics().density;
        int wDp = 250, hDp = 110;
        // Width comes from the minimum width and height from the maximum height. Missing keys keep
        // the defaults.
        try { Bundle o = mgr.getAppWidgetOptions(id); wDp = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wDp); hDp = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hDp); } catch (Exception ignored) { }
        if (wDp <= 0) wDp = 250;   // Launcher ohne Bundle-Infos → sinnvoller Standard, nicht 0
        if (hDp <= 0) hDp = 110;
        int wPx = Math.round(wDp * d), hPx = Math.round(hDp * d);
        // Scale is never above 1, so small widgets are not enlarged. For example, 250×110 dp at
        // density 3 gives 750×330 px and scale 0.56, which yields 420×185 px with radius 37.
        float scale = Math.min(1f, 420f / Math.max(wPx, hPx));
        int sW = Math.max(40, Math.round(wPx * scale)), sH = Math.max(40, Math.round(hPx * scale));
        int radius = Math.round(22f * d * scale);
        return new int[]{ sW, sH, radius };
    }

    /** Cover des Trips aus dem Store; schreibt die Trip-Farbe nach [fallbackColor] — null, wenn kein Cover da ist. */
    static Bitmap cover(Context context, String tripId, int[] fallbackColor) {
        try {
            String json = Store.read(context, "data.json");
            if (json == null || tripId == null || tripId.isEmpty()) return null;
            JSONArray trips = new JSONObject(json).optJSONArray("trips");
            if (trips == null) return null;
            for (int i = 0; i < trips.length(); i++) {
                JSONObject t = trips.getJSONObject(i);
                if (!tripId.equals(t.optString("id"))) continue;
                // The colour is written as soon as the trip is found, even without a cover. An
                // unparsable colour leaves the previous value.
                try { fallbackColor[0] = Color.parseColor(t.optString("color", "#0E5F6E")); } catch (Exception ignored) { }
                String cv = t.optString("cover", "");
                int c = cv.indexOf(',');
                // Only data URLs are used, and the Base64 part starts after the first comma.
                if (!cv.startsWith("data:") || c < 0) return null;
                byte[] bytes = Base64.decode(cv.substring(c + 1), Base64.DEFAULT);
                BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inSampleSize = 2;   // ~halbe Auflösung genügt im Widget
                // Undecodable bytes give null here, and the caller then draws the colour gradient.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Zentrierter Bild-Crop, halbtransparent über einer Grundabdunklung; ohne Bild ein Verlauf in der Trip-Farbe.
     * Darüber heller Verlaufsschimmer oben-links, Abdunklungs-Verlauf unten und ein heller Rahmen. Ecken abgerundet.
     */
    static Bitmap render(int w, int h, float radiusPx, Bitmap art, int color) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        RectF all = new RectF(0, 0, w, h);
        // The clip is set before any drawing, so every layer gets rounded corners.
        Path clip = new Path(); clip.addRoundRect(all, radiusPx, radiusPx, Path.Direction.CW); c.clipPath(clip);

        c.drawColor(Color.argb(72, 12, 22, 26));   // Grundabdunklung — Schrift bleibt auch auf hellem Grund lesbar
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (art != null) {
            // Taking the larger ratio makes the source rectangle fit inside the image (centre
            // crop). For example, a 400×300 cover on 420×185 gives s=1.05 and the source rect
            // (0,62)-(400,238).
            float s = Math.max(w / (float) art.getWidth(), h / (float) art.getHeight());
            int sw = Math.round(w / s), sh = Math.round(h / s);
            int sx = (art.getWidth() - sw) / 2, sy = (art.getHeight() - sh) / 2;
            bg.setAlpha(95);                        // Cover halbtransparent
            c.drawBitmap(art, new Rect(sx, sy, sx + sw, sy + sh), all, bg);
            bg.setAlpha(255);
        } else {
            bg.setShader(new LinearGradient(0, 0, w, h, Color.argb(95, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.argb(10, Color.red(color), Color.green(color), Color.blue(color)), Shader.TileMode.CLAMP));
            c.drawRect(all, bg); bg.setShader(null);
        }
        // heller Schimmer oben-links
        bg.setShader(new LinearGradient(0, 0, w * 0.6f, h, Color.argb(38, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));
        c.drawRect(all, bg);
        // sanfter Abdunklungs-Verlauf unten
        bg.setShader(new LinearGradient(0, h * 0.35f, 0, h, Color.argb(0, 0, 0, 0), Color.argb(70, 0, 0, 0), Shader.TileMode.CLAMP));
        c.drawRect(all, bg); bg.setShader(null);

        bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(Math.max(1, radiusPx / 18f));
        bg.setColor(Color.argb(60, 255, 255, 255));   // heller, halbtransparenter Rahmen
        // The border is inset by half the stroke width so that the clip does not cut it off.
        float o = bg.getStrokeWidth() / 2f;
        c.drawRoundRect(new RectF(o, o, w - o, h - o), radiusPx, radiusPx, bg);
        return out;
    }
}
