/*
 * Runs as a started service that polls a server every 30 seconds and shows the reply as a
 * notification. Each onStartCommand launches a thread that loops while flagCont is true. In each
 * pass, sendPost sends a JSON request, "count" and "message" are read from the reply, and
 * notification id 1 is posted through NotificationHandler. onDestroy clears the volatile flag, so
 * the loop ends when its current sleep finishes. START_STICKY lets the system restart the service
 * after killing it.
 */
package com.torleza.vertilincres.residences.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.torleza.vertilincres.residences.app.util.NotificationHandler;

public class ServiceNotification extends Service {

  // Handlers
  private NotificationHandler notificationHandler;

  // Flags
  private volatile boolean flagCont = true;

  // Contexto
  private Context thisContext = this;

  /**
   * The polling thread writes these. message starts empty, so if the first poll fails the
   * notification shows no text; later failures keep showing the last message received.
   */
  private String title = "", message = "";
  int count = 0;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    notificationHandler = new NotificationHandler(
      this
    );
  }

  @Override
  public void onDestroy() {
    flagCont = false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    new Thread(
      new Runnable() {
        @Override
        public void run() {
          try {
            while (flagCont) {
              try {
                // null means a non-200 reply or an exception; the notification is still posted
                // with the previous message.
                String response = sendPost();
                if (response != null) {
                  JSONObject responseJson = new JSONObject(response);

                  // count is assigned before message is read. A reply with "count" but no
                  // "message" updates count and then throws, and the old message is kept.
                  count = responseJson.getInt("count");
                  message = responseJson.getString("message");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              Notification.Builder builder = notificationHandler.createNotification(
                "Title Notificacion",
                message,
                true
              );

              // The same id 1 is used every time, so each poll replaces the earlier notification
              // instead of adding another.
              notificationHandler.getManager().notify(1, builder.build());

              // An interrupt here is caught outside the loop and ends the thread.
              Thread.sleep(30000 /*30 segundos*/);
            }
          } catch (InterruptedException e) {}
        }
      }
    )
      .start();

    return START_STICKY;
  }

  public String sendPost() {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(getString(R.string.push_notification_url));
      connection = (HttpURLConnection) url.openConnection();
      // Connect and read each allow 20 seconds, so one poll can take about 40 seconds before
      // returning null.
      connection.setReadTimeout(20000 /*milliseconds*/);
      connection.setConnectTimeout(20000 /* milliseconds */);
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");

      JSONObject objetoJson = new JSONObject();
      objetoJson.put("accountId", "YOUR_ACCOUNT_ID");
      objetoJson.put("action", "get");

      Log.i("JSON", objetoJson.toString());

      // The body {"accountId","action":"get"} is written and closed before getResponseCode, which
      // sends the request and waits for the reply.
      OutputStream os = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(os, "UTF-8")
      );
      writer.write(objetoJson.toString());
      writer.flush();
      writer.close();
      os.close();

      int responseCode = connection.getResponseCode();

      if (responseCode == HttpURLConnection.HTTP_OK) {
        BufferedReader in = new BufferedReader(
          new InputStreamReader(connection.getInputStream())
        );
        StringBuffer sb = new StringBuffer("");
        String line = "";

        // Only the first line of the body is read, so the reply must be one-line JSON.
        if ((line = in.readLine()) != null) {
          sb.append(line);
        }

        in.close();

        return sb.toString();
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();

      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
