/*
 * Drives MessagingService under Robolectric as if Firebase Cloud Messaging had delivered a data
 * message, then inspects what it posts through the shadowed NotificationManager. Each test builds
 * a message with receive and reads the pending intents saved on the resulting notification to see
 * where a tap or an action leads. The play case also hands intents to NotificationReceiver
 * directly. It borrows splash and waitFor from WelcomeActivityTest, so the position check runs a
 * whole splash against that class's station list.
 */
package com.valdafen.hinditunes;

import static com.valdafen.hinditunes.WelcomeActivityTest.splash;
import static com.valdafen.hinditunes.WelcomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * JUnit makes a new instance for each test, so app and manager belong to that test's
     * Robolectric application, and the shadow of manager records what was posted in it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** What Firebase Cloud Messaging does when a message arrives. */
    Notification receive(String... data) {
        // Only the data pairs matter to the assertions here; the sender address is just required
        // to build the message.
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        // Arguments are read as key, value pairs, so receive("body", "Listen", "url", u) adds
        // body=Listen and url=u. An odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
            message.addData(data[i], data[i + 1]);
        // A real service instance is created and its callback is called directly, so no Firebase
        // connection is involved. The result is looked up under the fixed NOTIFICATION_ID and is
        // null if nothing was posted under that id.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(message.build());
        return shadowOf(manager).getNotification(MessagingService.NOTIFICATION_ID);
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheSplashWithItsBody() {
        Notification notification = receive("body", "A new show tonight");
        assertEquals("A new show tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("A new show tonight", tap.getStringExtra(MessagingService.NOT_KEY_MSG));
        // A message without a position is expected to carry no action buttons at all.
        assertNull(notification.actions);
    }

    @Test
    public void aUrlOpensTheLinkAndAnImageAddsTheBigPicture() throws Exception {
        File image = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 40 by 20 PNG is written to disk, so the path given in the image field can be
            // decoded into a picture.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification notification = receive("body", "Listen", "url", "https://example.com/show", "image", image.getPath());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/show", tap.getDataString());
        // The test expects the big picture to arrive after the first post. It therefore re-reads
        // the notification under the same id until it carries EXTRA_PICTURE, and fails after
        // waitFor's tries run out.
        waitFor(() -> shadowOf(manager).getNotification(MessagingService.NOTIFICATION_ID).extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void thePlayActionOpensTheSplashAtThatStationAndTheReceiverHandlesOpenAndStop() throws Exception {
        Notification notification = receive("body", "Tune in", "position", "2");
        // The first action is the play button; its saved intent carries PLAY_ACTION and is fed to
        // the receiver by hand.
        Intent play = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.valdafen.hinditunes.PLAY_ACTION", play.getAction());
        new NotificationReceiver().onReceive(app, play);
        // Handling play removes the notification and starts WelcomeActivity. That started intent
        // is replayed through a full splash to check that the data value "2" ends up as the int
        // extra 2.
        assertNull(shadowOf(manager).getNotification(MessagingService.NOTIFICATION_ID));
        Intent welcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(2, splash(WelcomeActivityTest.STATIONS, welcome).getIntExtra("position", -1));

        new NotificationReceiver().onReceive(app, new Intent("com.valdafen.hinditunes.OPEN_ACTION"));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second copy is posted under id 108, and the assertion after STOP_ACTION expects that
        // id to be cleared as well.
        manager.notify(108, notification);
        new NotificationReceiver().onReceive(app, new Intent("com.valdafen.hinditunes.STOP_ACTION").putExtra("processId", 4242));
        assertNull(shadowOf(manager).getNotification(108));
        // ShadowProcess records the pid passed to it instead of ending the test JVM, so the kill
        // can be checked.
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void aNewTokenIsLogged() {
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("token-123");
        // ShadowLog keeps log lines in memory by tag; the first one under InstanceIDService must
        // carry the token.
        assertEquals("Refreshed token: token-123", ShadowLog.getLogsForTag("InstanceIDService").get(0).msg);
    }
}
