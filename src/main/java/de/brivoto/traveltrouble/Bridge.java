/*
 * Exposes app functions to the web UI's JavaScript. Quick getters return stored data, flags and
 * settings directly, while call runs named jobs on a two-thread pool and answers through
 * MainActivity.resolve with the caller's callback id. call parses the JSON arguments and hands
 * them to dispatch. Most cases return a string that call resolves at once. pick, saveText and
 * savePdf return null and resolve later, after the activity reports back through onPickResult or
 * onSaveResult. At most one pick and one save are pending at a time; their callback ids and save
 * bytes are guarded by the object's lock.
 */
package de.brivoto.traveltrouble;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brücke zur Weboberfläche: Dateien, Backup, Belegfotos einlesen, PDF-Bilder liefern,
 * Telegram-Aufrufe. Asynchrone Funktionen liefern ihr Ergebnis über [MainActivity.resolve].
 */
public class Bridge {

    private final MainActivity a;
    /**
     * Shared by call, setWidget and the pick and save results; with two threads, two jobs can run
     * at the same time.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2);

    /**
     * Callback id of the pending pick, cleared by onPickResult; read and written only under the
     * object's lock.
     */
    private String pickCb;
    /**
     * Target long-edge size in pixels for picked images, clamped to 256..3000 in dispatch.
     */
    private int pickMax = 2000;

    /**
     * Pending save callback and its bytes, held from beginSave until onSaveResult takes and clears
     * them.
     */
    private String saveCb;
    private byte[] saveBytes;

    Bridge(MainActivity activity) {
        a = activity;
    }

    @JavascriptInterface
    public String load() {
        try {
            // A read failure is logged and reported as null, the same value backupLog treats as no
            // file present.
            return Store.read(a, "data.json");
        } catch (Throwable t) {
            CrashLog.note(a, "Laden", t);
            return null;
        }
    }

    @JavascriptInterface
    public boolean save(String json) {
        try {
            // Returns the write's success flag; any throwable is logged and becomes false.
            return Store.write(a, "data.json", json);
        } catch (Throwable t) {
            CrashLog.note(a, "Speichern", t);
            return false;
        }
    }

    /** Meldet, dass die Oberfläche erfolgreich gestartet ist. */
    @JavascriptInterface
    public void started() {
        try {
            Rescue.markStarted(a);
        } catch (Throwable ignored) {
        }
    }

    /** Läuft die App im abgesicherten Modus? */
    @JavascriptInterface
    public boolean safeMode() {
        return a.safeMode;
    }

    @JavascriptInterface
    public void setWidget(String json) {
        // Im abgesicherten Modus bleiben die Widgets, wie sie sind.
        if (a.safeMode) return;
        // Written and refreshed on the pool so the JavaScript call returns at once; failures are
        // only logged.
        pool.submit(() -> {
            try {
                Store.write(a, "widget.json", json);
                TripWidget.updateAll(a);
            } catch (Throwable t) {
                CrashLog.note(a, "Widget", t);
            }
        });
    }

    /** Liegt ein Absturzbericht vor? Einmal lesen, dann ist er erledigt. */
    @JavascriptInterface
    public String crashReport() {
        try {
            String crash = CrashLog.take(a);
            // Nach einem Neustart des Renderers ersatzweise die letzte gespeicherte Meldung.
            if (crash == null && a.rendererRestarted) {
                a.rendererRestarted = false;
                String last = Store.read(a, "lasterror.txt");
                // The RESTART prefix lets the UI tell a renderer restart apart from a crash
                // report.
                crash = last == null ? null : "RESTART\n" + last;
            }
            return crash;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Die letzte leise gespeicherte Meldung. */
    @JavascriptInterface
    public String lastError() {
        try {
            return Store.read(a, "lasterror.txt");
        } catch (Throwable t) {
            return null;
        }
    }

    /** Liefert das ausstehende Startziel einmalig; null, wenn keines vorliegt. */
    @JavascriptInterface
    public String launch() {
        // Read-and-clear: a second call returns null until the activity sets a new target.
        String r = a.pendingLaunch;
        a.pendingLaunch = null;
        return r;
    }

    /** True, wenn das Android-Systemdesign auf Dunkel steht. */
    @JavascriptInterface
    public boolean systemDark() {
        return a.isSystemDark();
    }

    /** Setzt Status- und Navigationsleiste auf dem UI-Thread. */
    @JavascriptInterface
    public void bars(final boolean lightIcons, final String bg) {
        // JavaScript interface calls arrive off the UI thread, so the bar change is posted there
        // and its errors are swallowed.
        a.runOnUiThread(() -> { try { a.setBars(lightIcons, bg); } catch (Throwable ignored) {} });
    }

    /** Backup-Protokoll als JSON; leeres Array, solange keines existiert. */
    @JavascriptInterface
    public String backupLog() {
        String s = Store.read(a, "backup_log.json");
        return s == null ? "[]" : s;
    }

    /** Plant das Backup neu ein. */
    @JavascriptInterface
    public void reschedule() {
        try {
            Backup.schedule(a);
        } catch (Throwable t) {
            CrashLog.note(a, "Backup-Planung", t);
        }
    }

    /** Versionsname der App. */
    @JavascriptInterface
    public String version() {
        try {
            // Any lookup failure yields an empty string instead of null.
            return a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Führt eine benannte Funktion im Hintergrund aus und meldet das Ergebnis an [cb]. */
    @JavascriptInterface
    public void call(final String cb, final String fn, final String jsonArgs) {
        pool.submit(() -> {
            try {
                // Null or empty arguments become an empty object, so every optX lookup falls back
                // to its default.
                JSONObject args = new JSONObject(jsonArgs == null || jsonArgs.isEmpty() ? "{}" : jsonArgs);
                String out = dispatch(cb, fn, args);
                // A null result means the answer is deferred to a later callback, as for pick and
                // the save cases.
                if (out != null) a.resolve(cb, true, out);
            } catch (OutOfMemoryError e) {
                // Caught before Throwable so memory exhaustion gets a readable message instead of
                // the error's class name.
                a.resolve(cb, false, "Zu wenig Arbeitsspeicher – bitte ein kleineres Bild verwenden.");
            } catch (Throwable t) {
                // Throwable, nicht Exception: auch Fehler sollen an die Oberfläche gemeldet werden.
                CrashLog.note(a, "Funktion " + fn, t);
                String msg = t.getMessage();
                // Without a message the class name is sent, e.g. NullPointerException.
                a.resolve(cb, false, msg == null ? t.getClass().getSimpleName() : msg);
            }
        });
    }

    private String dispatch(String cb, String fn, JSONObject args) throws Exception {
        // Each case returns the result for call to resolve, returns null when the answer comes
        // later, or throws to report failure.
        switch (fn) {
            case "pdfPages":
                // Renders at most two pages unless the caller passes max.
                return pdfPages(args.getString("data"), args.optInt("max", 2));
            case "backupNow":
                return Backup.run(a, "manuell").toString();
            case "rates": {
                String base = args.optString("base", "EUR");
                String date = args.optString("date", "");
                // Anything not shaped like yyyy-mm-dd, including the empty default, asks for the
                // latest rates.
                if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) date = "latest";
                // Zwei Anbieter nacheinander versuchen; der erste mit Kursen gewinnt.
                Exception last = null;
                for (String url : new String[]{
                        "https://api.frankfurter.app/" + date + "?from=" + base,
                        "https://api.frankfurter.dev/v1/" + date + "?base=" + base}) {
                    try {
                        JSONObject o = new JSONObject(Tg.httpGet(url));
                        // A reply without a rates object counts as a failure, and the next URL is
                        // tried.
                        if (o.optJSONObject("rates") != null) return o.toString();
                    } catch (Exception e) {
                        last = e; // dieser Anbieter scheitert, der nächste versucht es
                    }
                }
                // Für ein bestimmtes Datum gibt es keinen Ersatz: letzten Fehler melden.
                if (!date.equals("latest")) throw last == null
                        ? new Exception("Kurs nicht verfügbar")
                        : last;
                // Aktueller Kurs aus einer dritten Quelle, ins gleiche Format gebracht.
                JSONObject o2 = new JSONObject(Tg.httpGet(
                        "https://open.er-api.com/v6/latest/" + base));
                // Maps the third source onto the base/date/rates shape of the first two; date
                // becomes that source's update timestamp string.
                JSONObject norm = new JSONObject();
                norm.put("base", base);
                norm.put("date", o2.optString("time_last_update_utc", ""));
                norm.put("rates", o2.getJSONObject("rates"));
                return norm.toString();
            }
            case "tgMe":
                return Tg.getMe(args.optString("token"));
            case "tgChats":
                return Tg.chats(args.optString("token")).toString();
            case "tgSend":
                Tg.sendMessage(args.optString("token"), args.optString("chatId"),
                        args.optString("text"), args.optBoolean("html"));
                return "ok";
            case "tgPost": {
                // Nachricht und, falls angegeben, PDF in einem Aufruf.
                String tok = args.optString("token"), chat = args.optString("chatId");
                // The text is always sent as HTML; the PDF follows only when a pdf line array is
                // given.
                Tg.sendMessage(tok, chat, args.optString("text"), true);
                JSONArray p = args.optJSONArray("pdf");
                if (p != null) {
                    byte[] bytes = Pdf.build(p, args.optString("footer", "TravelTrouble"));
                    Tg.sendDocument(tok, chat, args.optString("pdfName", "Abrechnung.pdf"),
                            "application/pdf", bytes, null);
                }
                return "ok";
            }
            case "saveText": {
                byte[] bytes = args.optString("text").getBytes(StandardCharsets.UTF_8);
                // The bytes wait in beginSave until the user picks a target; null tells call not
                // to resolve yet.
                beginSave(cb, args.optString("name", "export.txt"), args.optString("mime", "text/plain"), bytes);
                return null;
            }
            case "savePdf": {
                byte[] bytes = Pdf.build(args.getJSONArray("lines"), args.optString("footer", "TravelTrouble"));
                // Same deferred flow as saveText, but the PDF is built first, so a build error
                // fails the call before any dialog opens.
                beginSave(cb, args.optString("name", "Abrechnung.pdf"), "application/pdf", bytes);
                return null;
            }
            case "decrypt":
                return Crypto.decrypt(args.optString("data"), args.optString("password"));
            case "purgeReceipts": {
                // Alle gespeicherten Belege und den Ordner selbst löschen.
                File dir = new File(a.getFilesDir(), "receipts");
                File[] fs = dir.listFiles();
                // listFiles returns null when the folder is missing. Only direct children are
                // removed, and dir.delete succeeds only once the folder is empty.
                if (fs != null) for (File f : fs) f.delete();
                dir.delete();
                return "ok";
            }
            case "pick": {
                synchronized (this) {
                    // A new pick replaces a pending one; the older caller gets Abgebrochen so it
                    // is not left waiting.
                    if (pickCb != null) a.resolve(pickCb, false, "Abgebrochen");
                    pickCb = cb;
                    // Clamp example: max 100 becomes 256, 5000 becomes 3000, and a missing value
                    // stays 2000.
                    pickMax = Math.max(256, Math.min(3000, args.optInt("max", 2000)));
                }
                String mode = args.optString("mode", "file");
                boolean pdf = args.optBoolean("pdf", false);
                // The activity launches the picker on the UI thread; its result returns through
                // onPickResult.
                a.runOnUiThread(() -> a.startPick(mode, pdf));
                return null;
            }
            default:
                throw new Exception("Unbekannte Funktion: " + fn);
        }
    }

    /**
     * Jede Seite als Vorschaubild ([max] begrenzt gegen Speicherüberlauf, ~1800px
     * lesbar). Lehnt passwortgeschützte PDFs mit einer klaren Meldung ab.
     */
    private String pdfPages(String b64, int max) throws Exception {
        // Decodes the base64 argument and shares the rendering with the picker path.
        return pdfPagesBytes(Base64.decode(b64, Base64.DEFAULT), max);
    }

    /**
     * PdfRenderer braucht einen Dateideskriptor, also eine echte Datei. Each pool thread has its
     * own, so two PDF jobs at once never share one.
     */
    private File importPdf() {
        return new File(a.getCacheDir(), "import-" + Thread.currentThread().getId() + ".pdf");
    }

    private String pdfPagesBytes(byte[] raw, int max) throws Exception {
        File f = importPdf();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Written in full and closed before PdfRenderer opens the file.
            fos.write(raw);
        }
        JSONArray out = new JSONArray();
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pr = new PdfRenderer(fd)) {
            // A max below 1 still renders one page; for example, a 10-page file with max 2 gives 2
            // images.
            int n = Math.min(pr.getPageCount(), Math.max(1, max));
            for (int i = 0; i < n; i++) {
                try (PdfRenderer.Page page = pr.openPage(i)) {
                    // Scale aims for an 1800 px long edge, kept between 1.5 and 4. An A4 page of
                    // 595x842 points gets 1800/842 ≈ 2.14, i.e. 1272x1800 px. A 100-point page is
                    // capped at 4, and a 2000-point page is raised to 1.5.
                    float scale = Math.max(1.5f, Math.min(1800f / Math.max(page.getWidth(), page.getHeight()), 4f));
                    Bitmap bm = Bitmap.createBitmap(
                            Math.round(page.getWidth() * scale), Math.round(page.getHeight() * scale), Bitmap.Config.ARGB_8888);
                    // The new bitmap starts transparent, so it is painted white before rendering,
                    // because JPEG has no alpha.
                    new Canvas(bm).drawColor(Color.WHITE);
                    page.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    // Recycled right after encoding to free the large pixel buffer before the next
                    // page.
                    bm.recycle();
                    out.put("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                }
            }
        } catch (SecurityException e) {
            // PdfRenderer reports a password-protected file with SecurityException.
            throw new Exception("Die PDF ist passwortgeschützt.");
        } finally {
            // The temporary copy is removed on success and failure alike.
            f.delete();
        }
        return out.toString();
    }

    // ---------------------------------------------------------- Dateiauswahl

    /** Zurück vom Import-Launcher; liest pickCb und resolvt. */
    void onPickResult(Uri uri, boolean fromCamera, String error) {
        final String cb;
        final int max;
        synchronized (this) {
            // Taken and cleared under the lock, so a late or repeated result finds null and is
            // ignored.
            cb = pickCb;
            max = pickMax;
            pickCb = null;
        }
        if (cb == null) return;
        if (error != null) { a.resolve(cb, false, error); return; }
        if (uri == null) {
            // A cancelled capture may leave a file in the camera target, so it is removed.
            if (fromCamera) CaptureProvider.file(a).delete();
            a.resolve(cb, false, "Abgebrochen");
            return;
        }
        pool.submit(() -> {
            try {
                byte[] raw;
                // Das Kamerabild liegt in der Datei des CaptureProvider.
                try (InputStream in = fromCamera
                        ? new FileInputStream(CaptureProvider.file(a))
                        : a.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new Exception("Datei konnte nicht geöffnet werden.");
                    raw = Store.readAll(in);
                }
                // PDF am MIME-Typ oder an der Signatur "%PDF" im Dateikopf erkennen.
                String mime = fromCamera ? "image/jpeg" : a.getContentResolver().getType(uri);
                // Either test suffices. The signature check catches PDFs whose provider reports no
                // MIME type or a generic one, and it needs more than four bytes.
                boolean pdf = (mime != null && mime.contains("pdf"))
                        || (raw.length > 4 && raw[0] == '%' && raw[1] == 'P' && raw[2] == 'D' && raw[3] == 'F');
                JSONObject res = new JSONObject();
                if (pdf) {
                    // Picked PDFs yield at most two pages; pickMax applies only to images.
                    res.put("pages", new JSONArray(pdfPagesBytes(raw, 2)));
                    res.put("kind", "pdf");
                } else {
                    // Bild neu rastern: Drehung anwenden, verkleinern, als JPEG.
                    JSONArray pages = new JSONArray();
                    pages.put(decodeImage(raw, max));
                    res.put("pages", pages);
                    res.put("kind", "image");
                }
                a.resolve(cb, true, res.toString());
            } catch (OutOfMemoryError oom) {
                a.resolve(cb, false, "Das Bild ist zu groß.");
            } catch (Exception e) {
                a.resolve(cb, false, e.getMessage());
            } finally {
                // Temporäre Dateien in jedem Fall aufräumen.
                if (fromCamera) CaptureProvider.file(a).delete();
                // Removes this thread's PDF copy in case a failure left it behind; nothing happens
                // when it is absent.
                importPdf().delete();
            }
        });
    }

    /** Bild laden, Dreh per EXIF anwenden, auf [max] px skalieren, als Data-URL liefern. */
    private static String decodeImage(byte[] raw, int max) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels; an unreadable format
        // leaves the size non-positive.
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new Exception("Dieses Bildformat wird nicht unterstützt.");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        if (src == null) throw new Exception("Das Bild konnte nicht gelesen werden.");

        int rot = 0;
        try {
            ExifInterface ex = new ExifInterface(new ByteArrayInputStream(raw));
            // Only the three pure rotations are handled; mirrored or missing orientations, and any
            // EXIF read failure, leave rot at 0.
            switch (ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rot = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rot = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rot = 270; break;
            }
        } catch (Exception ignored) {}
        // Exact downscale of what subsampling left: a 2500 px long edge with max 2000 gives f =
        // 0.8, i.e. 2000 px. Smaller images are never enlarged.
        float f = Math.min(1f, (float) max / Math.max(src.getWidth(), src.getHeight()));
        Matrix mx = new Matrix();
        mx.postScale(f, f);
        // Rotation follows the scale in the same matrix, so one filtered createBitmap call does
        // both.
        if (rot != 0) mx.postRotate(rot);
        Bitmap bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mx, true);
        // createBitmap may return the source itself when nothing changes, and recycling it then
        // would destroy the result.
        if (bm != src) src.recycle();
        // Transparenz auf Weiß legen, bevor als JPEG kodiert wird.
        Bitmap flat = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(flat).drawColor(Color.WHITE);
        new Canvas(flat).drawBitmap(bm, 0, 0, null);
        bm.recycle();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 88, slightly below the 90 used for PDF pages.
        flat.compress(Bitmap.CompressFormat.JPEG, 88, jpeg);
        flat.recycle();
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    // --------------------------------------------------------------- Sichern

    private synchronized void beginSave(String cb, String name, String mime, byte[] bytes) {
        // A pending save is answered with Abgebrochen and its bytes dropped before the new one
        // takes its place.
        if (saveCb != null) a.resolve(saveCb, false, "Abgebrochen");
        saveCb = cb;
        saveBytes = bytes;
        // The activity opens the save dialog on the UI thread; onSaveResult receives the chosen
        // target.
        a.runOnUiThread(() -> a.startSave(name, mime));
    }

    synchronized void onSaveResult(Uri uri) {
        // Taken and cleared at once, so the bytes are released and a repeated result is ignored.
        String cb = saveCb;
        byte[] bytes = saveBytes;
        saveCb = null;
        saveBytes = null;
        if (cb == null) return;
        if (uri == null) { a.resolve(cb, false, "Abgebrochen"); return; }
        pool.submit(() -> {
            // Mode wt truncates an existing target, so a shorter export leaves no old bytes
            // behind.
            try (OutputStream out = a.getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new Exception("Datei konnte nicht geöffnet werden.");
                out.write(bytes);
                a.resolve(cb, true, "ok");
            } catch (Exception e) {
                a.resolve(cb, false, "Speichern fehlgeschlagen: " + e.getMessage());
            }
        });
    }
}
