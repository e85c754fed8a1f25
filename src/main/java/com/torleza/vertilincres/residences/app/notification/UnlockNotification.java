/*
 * Supplies the ongoing, low-importance unlock notification and a shared builder that applies the
 * app colour and small icon. From Android O a notification posted to an unregistered channel is
 * not shown, so create registers the channel on those versions before it builds.
 */
package com.torleza.vertilincres.residences.app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torleza.vertilincres.residences.app.R;

import java.util.Objects;

/**
 * Builds the unlock notification and its notification channel.
 */
public final class UnlockNotification {

    public static final String CHANNEL_ID = "unlock";

    private UnlockNotification() {
        // No instantiation
    }

    public static Notification create(final Context context) {
        final String title = context.getString(R.string.unlock_notification_title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        // setOngoing stops the user from swiping the notification away, and VISIBILITY_SECRET
        // hides it on a secure lock screen.
        return notificationBuilder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build();
    }
    /**
     * Runs on every create call; registering an ID that already exists updates that channel's name
     * rather than adding a second channel.
     */
    private static void createNotificationChannel(final Context context) {
        final NotificationChannel notificationChannel = new NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name_informative),
            NotificationManager.IMPORTANCE_LOW
        );

        final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
    }

    /**
     * Returns an unfinished builder with only colour and small icon set, which callers complete
     * with their own title and style.
     */
    public static NotificationCompat.Builder notificationBuilder(final Context context, final String channelId) {
        return new NotificationCompat.Builder(context, channelId)
            .setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorPrimary))
            .setSmallIcon(R.drawable.assa_seoslogo_white);
    }
}
