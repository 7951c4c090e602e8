/*
 * Handles cloud messages: a new registration token subscribes the device to four topics, and each
 * incoming data message may trigger a background GET to a ping URL and a system notification.
 * onMessageReceived reads its fields from the data map only, hands ping to PingTask, and passes
 * title, body, url and image to sendNotification. sendNotification loads the optional image
 * through getBitmapfromUrl before posting. Tapping the notification opens WebviewActivity with the
 * url as the messageUrl extra.
 */
package in.wellator.womenwatchesshopping;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FireBaseMsg extends FirebaseMessagingService {

    private static final String TAG = "FireMsg";


    /**
     * Subscribes again on every token refresh: one topic is the app's own package name, alongside
     * three fixed topics.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());
        FirebaseMessaging.getInstance().subscribeToTopic("Women");
        FirebaseMessaging.getInstance().subscribeToTopic("WomenAccessories");
        FirebaseMessaging.getInstance().subscribeToTopic("AllApp");
    }

    /**
     * Only data-payload keys are read, so a message with no data leaves every field null and does
     * nothing. Ping and notification are independent, so one message may trigger either or both.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String image = null;
        String messageUrl = null;
        String title = null;
        String message = null;
        String ping = null;
        if (remoteMessage.getData().size() > 0) {
            image = remoteMessage.getData().get("image");
            messageUrl = remoteMessage.getData().get("url");
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("body");
            ping = remoteMessage.getData().get("ping");
        }
        if (ping != null) {
            new PingTask().execute(ping);
        }
        // A notification is posted only when both title and body are present; url and image may be
        // null.
        if (title != null) {
            if (message != null) {
                sendNotification(title, message, messageUrl, image);
            }
        }
    }

    /**
     * Sends a GET to the ping URL off the main thread; the response is not read and failures are
     * only printed.
     */
    private class PingTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            if (strings[0] == null) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Connect timeout of 4 seconds.
                connection.setConnectTimeout(4000);
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    // Runs in finally so the connection is released whether connecting succeeded
                    // or threw.
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    private void sendNotification(String title, String message, String messageUrl, String image) {

        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("messageUrl", messageUrl);
        // CLEAR_TOP closes activities above an existing WebviewActivity in the task instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the newest url; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The app name string is used as the channel id, so the builder and the channel created
        // below must use the same value.
        String channelId = getString(R.string.app_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Without an image, or when the download or decode fails, the launcher icon set above
        // stays as the large icon and no big-picture style is applied.
        Bitmap bitmap = null;
        if (image != null) {
            bitmap = getBitmapfromUrl(image);
        }
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one again with an existing id leaves that
        // channel's current settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "UsefulLinks", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Downloads and decodes an image synchronously on the calling thread, returning null on any
     * exception or when the data cannot be decoded as an image.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            // setFollowRedirects is static and sets the default for every HttpURLConnection
            // created afterwards in the process.
            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
