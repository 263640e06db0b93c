/*
 * Robolectric tests for what happens outside an open chat screen: push notifications for chat
 * messages with their sound and vibration settings, a deep link that opens an agent's chat, the
 * reminder alarm and its rescheduling after boot, and the app closing when its package is
 * replaced. Pushes are taken from the backend's push outbox and handed straight to
 * MyGcmListenerService by the pushed helper, which reads back the notification posted under id 0,
 * so each new chat notification is checked in the place of the one before it.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvavik.fudtime.AudioVideoCall.WebVideoPlayer;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.UpdateReceiver;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.Host;
import app.Peer;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private Backend backend;
    private AppController app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    /**
     * Delivers the data map as a push and returns whatever notification is posted under id 0.
     */
    private Notification pushed(Map<String, String> data) {
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void aPushedMessageNotifiesAsSetAndOpensItsChat() throws Exception {
        Host.register(backend, "+31640000001", "Xan", true);
        Host.signIn(backend, "+31640000002", "Wes", false);
        // Xan's earlier message is already stored, so after two more the chat must hold three
        // messages.
        Host.stored("+31640000001", "Xan", "x0", "0", "earlier");
        // Waits for a websocket transport before disconnecting, then until the server drops Wes,
        // so Xan's messages go out as pushes.
        Host.waitFor("connected", () -> backend.chat.connected.get("+31640000002").getTransport() == com.corundumstudio.socketio.Transport.WEBSOCKET);
        app.getConnection().disconnect();
        Host.waitFor("the app is not running", () -> !backend.chat.connected.containsKey("+31640000002"));
        Peer xan = new Peer("+31640000001", "Xan");
        xan.send("+31640000002", "x1", "are you there?");
        Host.waitFor("push", () -> backend.pushOutbox.containsKey("+31640000002"));
        Notification n = pushed(backend.pushOutbox.remove("+31640000002").get(0));
        // With default settings the notification must play the app's raw notification sound,
        // vibrate and be titled with the sender's name.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + com.zalvavik.fudtime.R.raw.notification), n.sound);
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertEquals("Xan", n.extras.getString(Notification.EXTRA_TITLE));

        // With sound and vibration turned off the next notification must carry neither; both are
        // switched back on afterwards so the steps that follow see the defaults.
        SessionMgr.getInstance(app).setNotificationSoundEnable(false);
        SessionMgr.getInstance(app).setNotificationVibrationEnable(false);
        xan.send("+31640000002", "x2", "hello?");
        Host.waitFor("second push", () -> backend.pushOutbox.containsKey("+31640000002"));
        n = pushed(backend.pushOutbox.remove("+31640000002").get(0));
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        // a call's push is no chat message: the chat notification stays as it was
        assertSame(n, pushed(java.util.Collections.singletonMap("message", new org.json.JSONObject().put("alert", "Incoming call").put("call_id", "c1")
                .put("callType", "0").put("call_from", "+31640000001").put("userNameFrom", "Xan").put("imageurl", "").toString())));
        SessionMgr.getInstance(app).setNotificationSoundEnable(true);
        SessionMgr.getInstance(app).setNotificationVibrationEnable(true);

        // Tapping the notification goes through LoginCheckClass, then MainActivity, then the chat
        // with Xan.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(LoginCheckClass.class, tap).setup();
        Host.next(MainActivity.class);
        ChatMessagesScreen chat = Host.next(ChatMessagesScreen.class);
        assertEquals("+31640000001", chat.getIntent().getStringExtra("receiverUid"));
        // The chat must load the texts sent while Wes was disconnected: three rows in all, the
        // last reading hello?.
        Host.waitFor("the texts sent while the app was closed", () -> "hello?".equals(((android.widget.TextView) Host.row(chat.recyclerView_chat,
                chat.mChatData.size() - 1).findViewById(com.zalvavik.fudtime.R.id.txtMsg)).getText().toString()) && chat.mChatData.size() == 3);
        xan.close();
    }

    @Test
    public void aDeepLinkOpensTheAgentsChatOnceAndPrefillsTheVideoLink() throws Exception {
        Host.register(backend, "+31640000011", "Yul", true);
        Host.signIn(backend, "+31640000012", "Zed", false);
        Robolectric.buildActivity(Deeplink.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("fudtime://open?agent=+31640000011&link=http%3A%2F%2Fyoutu.be%2Fabc"))).setup();
        Robolectric.buildActivity(LoginCheckClass.class, Host.started(LoginCheckClass.class)).setup();
        MainActivity main = Host.next(MainActivity.class);
        // Login leads through MainActivity to Yul's chat, and target_agent_id is cleared so the
        // link opens the chat only once.
        assertEquals("+31640000011", Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));
        assertNull(Deeplink.target_agent_id);

        // The video-link dialog opened afterwards must be prefilled with the decoded link from the
        // deep link.
        WebVideoPlayer.UrlDialog(main, "+31640000011", "chat_+31640000011");
        assertEquals("http://youtu.be/abc", Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString());
    }

    @Test
    public void theReminderIsSetAtStartAndAgainAfterBoot() throws Exception {
        Host.signIn(backend, "+31640000021", "Ada", false);
        // Starting MainActivity must schedule the reminder for 19:30 on a Monday, Wednesday or
        // Saturday and leave BootReceiver enabled.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
                || at.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // After the cancel no alarm remains, so the one found after BOOT_COMPLETED was set by
        // BootReceiver; it must fall within 60000 ms, one minute, of the original trigger time.
        assertNull(alarms.getNextScheduledAlarm());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Math.abs(alarm.triggerAtTime - alarms.getNextScheduledAlarm().triggerAtTime) < 60000);
    }

    @Test
    public void anUpdateClosesTheAppsScreens() throws Exception {
        Host.signIn(backend, "+31640000031", "Bea", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The current security manager is kept and put back in finally, so later tests do not run
        // under this one.
        SecurityManager before = System.getSecurityManager();
        final int[] exit = {-1};
        // Turns System.exit into a SecurityException that records the status; the one-element
        // array holds it because the anonymous class can only capture effectively final locals.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit trapped");
            }

            // Allows every other permission check, including setting the manager back in finally.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // A package-replaced broadcast must call exit with status 0 and finish the open
            // MainActivity; reaching fail means exit was never called.
            new UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            fail("the app should have exited");
        } catch (SecurityException e) {
            assertEquals(0, exit[0]);
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(main.isFinishing());
    }
}
