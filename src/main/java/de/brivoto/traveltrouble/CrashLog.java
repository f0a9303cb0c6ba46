package de.brivoto.traveltrouble;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fängt Abstürze ab, bevor Android den Prozess beendet, und schreibt sie in
 * crash.txt, damit der Bericht beim nächsten Start angezeigt werden kann.
 */
final class CrashLog {
    private CrashLog() {}

    /** Registriert den Handler. */
    static void install(Context c) {
        // The previous handler is kept so the process still ends as it would without this hook.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The write is wrapped so that a failure here cannot stop the hand-off below.
            try { Store.write(c, "crash.txt", format("Absturz", e)); } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e); // an den vorherigen Handler weiterreichen
        });
    }

    /**
     * Speichert eine abgefangene Ausnahme in lasterror.txt.
     * Überschreibt vorige Meldungen; crash.txt bleibt den echten Abstürzen vorbehalten.
     */
    static void note(Context c, String where, Throwable e) {
        // Overwrites the previous note, so only the latest caught error is kept.
        try { Store.write(c, "lasterror.txt", format(where, e)); } catch (Throwable ignored) {}
    }

    /** Kopf (Ort, Zeit, Gerät) und auf 6000 Zeichen gekürzter Stacktrace. */
    static String format(String where, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String st = sw.toString();
        // Only the trace is cut to 6000 characters; the header line is added on top.
        if (st.length() > 6000) st = st.substring(0, 6000);
        return where + " · "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(new Date())
                + " · Android " + Build.VERSION.RELEASE + " · " + Build.MANUFACTURER + " " + Build.MODEL
                + "\n" + st;
    }

    /** Liefert einen offenen Bericht und löscht ihn – ein Hinweis pro Absturz genügt. */
    static String take(Context c) {
        String s = Store.read(c, "crash.txt");
        // Read, then deleted, so each crash report is returned only once.
        if (s != null) new File(c.getFilesDir(), "crash.txt").delete();
        return s;
    }
}
