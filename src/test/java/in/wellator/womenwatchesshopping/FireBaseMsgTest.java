/*
 * Robolectric test of the FireBaseMsg messaging service. A message with url and ping but no title
 * must make an HTTP connection to the ping address and post no notification. A message with title
 * and body must post a notification whose content intent opens WebviewActivity with the message's
 * url as messageUrl. A later message must carry its own url.
 */
package in.wellator.womenwatchesshopping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMsgTest {

    @Test
    public void messagesPingAndNotify() throws Exception {
        // on a device the Firebase AARs' init provider does this when the process starts
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        FireBaseMsg service = Robolectric.buildService(FireBaseMsg.class).create().get();
        // Token refresh must complete without error in this environment.
        service.onNewToken("token");

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A loopback server on a free port with a backlog of one. accept() waits up to ten
        // seconds, so the test fails with a timeout if the service never connects to the ping
        // address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Bundle data = new Bundle();
            data.putString("url", "https://www.wellator.in/sale");
            data.putString("ping", "http://127.0.0.1:" + server.getLocalPort() + "/ping");
            service.onMessageReceived(new RemoteMessage(data));
            // The connection is closed without a reply; only the arrival of the request is
            // checked.
            server.accept().close();
            // The ping-only message has no title, and no notification was posted.
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        }

        Bundle data = new Bundle();
        data.putString("title", "New watches");
        data.putString("body", "Up to 50% off");
        data.putString("url", "https://www.wellator.in/sale");
        service.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New watches", notification.extras.getString(Notification.EXTRA_TITLE));
        // The shadow exposes the Intent saved inside the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.wellator.in/sale", open.getStringExtra("messageUrl"));

        // a later notification opens its own link, not the earlier one's
        data.putString("url", "https://www.wellator.in/new");
        service.onMessageReceived(new RemoteMessage(data));
        // The intent saved with the notification read at index 0 must now hold the second url, not
        // the first.
        notification = shadowOf(notifications).getAllNotifications().get(0);
        open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://www.wellator.in/new", open.getStringExtra("messageUrl"));
    }
}
