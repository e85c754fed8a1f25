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
 * message that arrives while the app runs as a notification; a message's click_action opens that screen.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        TorlezaClass.token = token;
        // The main screen registers the device with the new token, as it does with the first one.
        sendBroadcast(new Intent(ACTION_NEW_TOKEN).setPackage(getPackageName()));
    }

    static final String ACTION_NEW_TOKEN = "com.torleza.vertilincres.residences.app.NEW_TOKEN";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // A campaign's texts (StartCompaignDialogActivity) and the module the main screen opens next.
        TorlezaClass.PushTitle = title == null ? "" : title;
        TorlezaClass.PushBody = body == null ? "" : body;
        if (remoteMessage.getData().containsKey("module")) {
            TorlezaClass.Module = remoteMessage.getData().get("module");
        }

        NotificationHandler notificationHandler = new NotificationHandler(this);
        Notification.Builder builder = notificationHandler.createNotification(title, body, true);
        notificationHandler.getManager().notify((int) System.currentTimeMillis(), builder.build());

        String clickAction = remoteMessage.getData().get("click_action");
        if (clickAction != null) {
            Bundle extras = new Bundle();
            for (java.util.Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            ClickActionHelper.startActivity(clickAction, extras, this);
        }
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
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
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
