package de.brivoto.traveltrouble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Startet ein Backup-Job zur geplanten Zeit (AlarmManager) und ist
 * Empfänger der Neustart-Meldung.
 */
public class BackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Catching Throwable keeps any failure here from escaping the receiver; it is only noted.
        try { handle(context, intent); }
        catch (Throwable t) { CrashLog.note(context, "Backup-Empfänger", t); }
    }

    /**
     * Every action, known or not, ends in rescheduling. A boot also refreshes the widgets.
     */
    private void handle(Context context, Intent intent) {
        String action = intent.getAction();
        if (Backup.ACTION_ALARM.equals(action)) {
            Backup.enqueue(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Backup.catchUp(context);
            TripWidget.updateAll(context);
        }
        // Nächsten Zeitpunkt (neu) planen — auch bei Geräte-Neustart.
        Backup.schedule(context);
    }
}
