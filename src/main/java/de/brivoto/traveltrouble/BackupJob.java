package de.brivoto.traveltrouble;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Führt das automatische Backup im Job-Thread aus (mit Netz, überlebt Dozing).
 */
public class BackupJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // The upload runs off the main thread. The job stays active until jobFinished is called.
        new Thread(() -> {
            boolean retry = false;
            try {
                Backup.run(getApplicationContext(), "automatisch");
            } catch (Exception e) {
                // Only messages mentioning network or timeout lead to a retry. An exception
                // without a message becomes "null" and is not retried.
                String m = String.valueOf(e.getMessage());
                // Ohne Netz oder bei Zeitüberschreitung: erneut versuchen.
                // "Backup-Bot nicht vollständig" o.ä. -> nicht endlos neuversuchen.
                if (m.contains("Internet") || m.contains("Zeitüberschreitung"))
                    retry = true;
            }
            // Nächsten Termin planen.
            Backup.schedule(getApplicationContext());
            jobFinished(params, retry);
        }).start();
        return true;   // Arbeit läuft noch im Thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The running thread is not stopped; true only asks the system to run the job again.
        return true;   // neu planen lassen (z. B. wenn das Netz wegfiel)
    }
}
