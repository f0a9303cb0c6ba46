package de.brivoto.traveltrouble;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Startpunkt der App: WebView mit der Oberfläche und der {@link Bridge}, oder der
 * Rettungsmodus, wenn der letzte Start nie fertig wurde.
 */
public class MainActivity extends Activity {

    /** Request codes of the system dialogs; Rescue.REQ_EXPORT (77) is the rescue export. */
    private static final int REQ_PICK = 1, REQ_CAMERA = 2, REQ_SAVE = 3;

    /** Abgesicherter Modus: Widgets und Hintergrunddienste bleiben unberührt. */
    volatile boolean safeMode;
    /** Set when the renderer process was gone and the page was loaded anew. */
    volatile boolean rendererRestarted;
    /** Startziel aus einem Widget-Tipp (JSON), bis Bridge.launch es abholt. */
    volatile String pendingLaunch;

    private WebView web;
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        CrashLog.install(getApplicationContext());
        Intent i = getIntent();
        String action = i.getAction();
        if (TripWidget.ACTION_OPEN.equals(action) || TripWidget.ACTION_ADD.equals(action)) {
            try {
                pendingLaunch = new JSONObject().put("action", action)
                        .put("tripId", i.getStringExtra("tripId"))
                        .put("none", i.getBooleanExtra("none", false)).toString();
            } catch (Exception ignored) {}
        }
        if (Rescue.previousStartFailed(this))
            Rescue.show(this, "Der letzte Start der App wurde nicht abgeschlossen.");
        else startApp(false);
    }

    /** Baut die WebView mit der Bridge und lädt die Oberfläche. */
    void startApp(boolean safe) {
        safeMode = safe;
        Rescue.markStarting(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new Bridge(this);
        web.addJavascriptInterface(bridge, "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView cannot be used again; a new one loads the page anew.
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                rendererRestarted = true;
                startApp(safeMode);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /** Ergebnis eines Bridge.call an die Seite (von beliebigem Thread). */
    void resolve(String cb, boolean ok, String data) {
        String js = "ttResolve(" + JSONObject.quote(cb) + "," + ok + "," + JSONObject.quote(data) + ")";
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(js, null); });
    }

    boolean isSystemDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Status- und Navigationsleiste in der Farbe [bg]; helle oder dunkle Symbole. */
    void setBars(boolean lightIcons, String bg) {
        int color = Color.parseColor(bg);
        Window w = getWindow();
        w.setStatusBarColor(color);
        w.setNavigationBarColor(color);
        View d = w.getDecorView();
        int dark = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        d.setSystemUiVisibility(lightIcons ? d.getSystemUiVisibility() & ~dark : d.getSystemUiVisibility() | dark);
    }

    /** Beleg aufnehmen ("camera") oder Bild bzw. PDF wählen. */
    void startPick(String mode, boolean pdf) {
        Intent i;
        int req;
        if ("camera".equals(mode)) {
            i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, CaptureProvider.uri())
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            req = REQ_CAMERA;
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(pdf ? "*/*" : "image/*");
            if (pdf) i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
            req = REQ_PICK;
        }
        try {
            startActivityForResult(i, req);
        } catch (ActivityNotFoundException e) {
            bridge.onPickResult(null, req == REQ_CAMERA, "Keine App für diese Auswahl gefunden.");
        }
    }

    /** System-Dialog „Speichern unter“; das Ergebnis geht an Bridge.onSaveResult. */
    void startSave(String name, String mime) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime).putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(i, REQ_SAVE);
        } catch (ActivityNotFoundException e) {
            bridge.onSaveResult(null);
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (req == Rescue.REQ_EXPORT) Rescue.onExport(this, uri);
        else if (req == REQ_PICK) bridge.onPickResult(uri, false, null);
        else if (req == REQ_CAMERA) bridge.onPickResult(result == RESULT_OK ? CaptureProvider.uri() : null, true, null);
        else if (req == REQ_SAVE) bridge.onSaveResult(uri);
    }
}
