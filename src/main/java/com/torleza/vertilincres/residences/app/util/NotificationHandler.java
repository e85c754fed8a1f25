/*
 * Builds notifications for the app; on Android 8.0 and later they go through one of two channels
 * that are registered when the handler is constructed. createNotification is the entry point: it
 * picks the high-importance channel when isConfirm is true and the low one otherwise, and on older
 * releases it builds a notification without a channel. In both cases, tapping the notification
 * starts StartActivity in a new, cleared task. The builder is returned without being posted, so
 * the caller adds an id and posts it through getManager.
 */
package com.torleza.vertilincres.residences.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torleza.vertilincres.residences.app.R;
import com.torleza.vertilincres.residences.app.StartActivity;

import com.google.gson.Gson;

public class NotificationHandler extends ContextWrapper {
    /**
     * Filled lazily by getManager and null until its first call.
     */
    private NotificationManager manager;

    /**
     * The channel ids are public so that other code can refer to the same channels. The names are
     * the labels users see in the system notification settings.
     */
    public static final String CHANNEL_HIGH_ID = "1";
    private final String CHANNEL_HIGH_NAME = "HIGH_CHANNEL";
    public static final String CHANNEL_LOW_ID = "2";
    private final String CHANNEL_LOW_NAME = "LOW_CHANNEL";

    Gson gson = new Gson();
    Context thiscontext;
    /**
     * Creating the channels here means each notification built by this instance has its channel
     * registered. Creating a channel again with an existing id does not reset the settings the
     * user chose.
     */
    public NotificationHandler(Context base) {
        super(base);
        createChannels();
        thiscontext=this.getBaseContext();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels(){
        // The annotation alone does not block the call on older devices, so this runtime check
        // keeps lower releases from touching NotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            /*Create HighPriority channel*/
            NotificationChannel highChannel = new NotificationChannel(CHANNEL_HIGH_ID, CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH);
            highChannel.enableLights(true);
            highChannel.setLightColor(Color.RED);
            highChannel.setShowBadge(true);
            highChannel.enableVibration(true);
            // VISIBILITY_PRIVATE shows the notification on the lock screen with its content
            // hidden.
            highChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            /*Create LowPriority channel*/
            NotificationChannel lowChannel = new NotificationChannel(CHANNEL_LOW_ID, CHANNEL_LOW_NAME, NotificationManager.IMPORTANCE_LOW);
            lowChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            /*Create manage high and low channel*/
            getManager().createNotificationChannel(highChannel);
            getManager().createNotificationChannel(lowChannel);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder createNotificationWithChannel(String title, String message, String channelID){
        Notification.Builder builder = null;
        // Returns null below Android 8.0; createNotification only calls this method from 8.0
        // upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(thiscontext, StartActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A unique action per call makes each Intent differ under filter matching, so the
            // PendingIntent with request code 0 is not confused with an earlier one.
            // FLAG_CANCEL_CURRENT also replaces any match.
            notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
            // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Instanciamos el builder mediante la notificación
            builder = new Notification.Builder(getApplicationContext(), channelID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setColor(getColor(R.color.colorPrimary))
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setAutoCancel(true);

        }
        return builder;
    }

    /**
     * Path used before Android 8.0: the Builder constructor without a channel is deprecated from
     * API 26 but is only reached below it. Unlike the channel path, no accent colour is set.
     */
    private Notification.Builder createNotificationWithOutChannel(String title, String message){
        Notification.Builder builder;
        Intent notificationIntent = new Intent(thiscontext, StartActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Instanciamos el builder mediante la notificación
        return builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setAutoCancel(true);


    }

    /**
     * isConfirm picks the channel: true gives CHANNEL_HIGH_ID "1", whose high importance can show
     * a heads-up alert, and false gives "2". Below Android 8.0 the flag has no effect.
     */
    public Notification.Builder createNotification(String title, String message, boolean isConfirm) {
        // Creamos una notificación
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = createNotificationWithChannel(title, message, isConfirm ? CHANNEL_HIGH_ID : CHANNEL_LOW_ID);
        } else
            builder = createNotificationWithOutChannel(title, message);

        return builder;
    }

    /**
     * Looks up the system NotificationManager once and reuses it for creating channels and for
     * posting by callers.
     */
    public NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
