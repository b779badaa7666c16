/*
 * Foreground service that shows a fixed-title ongoing notification carrying text from its start
 * intent. Each start creates the channel on Android 8 and later, then promotes the service with
 * notification id 1, so repeated starts update the same notification rather than adding new ones.
 */
package ge.georgiandev.vpn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows the text of its "inputExtra" as an ongoing notification while the
 * tunnel is trusted. Stopping the service removes it.
 */
public class NotificationService extends Service {

    private static final String CHANNEL_ID = "trusted_connection";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent. The text then stays null and the notification shows
        // no content text.
        String text = intent == null ? null : intent.getStringExtra("inputExtra");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Connection",
                    NotificationManager.IMPORTANCE_LOW);
            // Channels are needed from Android 8. Creating one that already exists does not add a
            // second, so repeating this on each start is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("GeVPN")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build());
        // Not recreated by the system if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
