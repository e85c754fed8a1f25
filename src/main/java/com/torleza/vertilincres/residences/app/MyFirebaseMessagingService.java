package com.torleza.vertilincres.residences.app;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torleza.vertilincres.residences.app.util.NotificationHandler;

/**
 * Receives the Firebase push messages: keeps the current token in TorlezaClass.token and shows each
 * message that arrives while the app runs as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        TorlezaClass.token = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        NotificationHandler notificationHandler = new NotificationHandler(this);
        Notification.Builder builder = notificationHandler.createNotification(title, body, true);
        notificationHandler.getManager().notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Opens the screen named by a push message's "click_action" (a class name, with or without the
     * app's package), passing the message's extras on.
     */
    public static class ClickActionHelper {

        public static void startActivity(String className, Bundle extras, Context context) {
            Class<?> cls = findClass(className, context);
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                return;
            }
            Intent intent = new Intent(context, cls);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Without this the opened screen would see the same click_action and open itself again.
            intent.removeExtra("click_action");
            context.startActivity(intent);
        }

        private static Class<?> findClass(String className, Context context) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                try {
                    return Class.forName(context.getPackageName() + "." + className);
                } catch (ClassNotFoundException e2) {
                    return null;
                }
            }
        }
    }
}
