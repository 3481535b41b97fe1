/*
 * Turns a fired reminder alarm into a notification. It takes the task text from the broadcast's
 * "text" extra, falling back to a fixed sentence, and makes sure the notification channel exists
 * on Android 8 and later. It then posts a notification that opens the main screen when tapped and
 * clears itself.
 */
package dev.pages.sayit_tasks.twa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        String text = i.getStringExtra("text");
        if (text == null) text = "A SayIt task is due";
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String ch = "sayit";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no ill effect, so this runs on every
            // alarm rather than once.
            nm.createNotificationChannel(new NotificationChannel(ch, "SayIt reminders", NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder n = new Notification.Builder(c, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null : ch)
                .setContentTitle("SayIt Tasks")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(open)
                .setAutoCancel(true);
        // The ID comes from the clock, so a time ending in 12345 gives 12345, and reminders posted
        // at different times usually show as separate notifications.
        nm.notify((int) (System.currentTimeMillis() % 100000L), n.build());
    }
}
