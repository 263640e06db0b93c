/*
 * Robolectric tests that drive the app's secondary screens against an in-process backend that is
 * started fresh before each test. The screens covered are the agent sign-up form, the status
 * editor, the settings list and the screens it opens, the notification and account screens, agent
 * statistics, saved contacts and credit history. Each test signs a user in through Host, builds
 * the activity, and acts on its views. Local UI and session state is asserted at once, while
 * server-side or peer-side effects are polled with Host.waitFor, because requests complete
 * asynchronously.
 */
package com.zalvavik.fudtime.supnew;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvavik.fudtime.ChatModule_Socket.AppController;
import com.zalvavik.fudtime.ChatModule_Socket.ChatMessagesScreen;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.ChatModule_Socket.SettingContact;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.database.StatusDB;
import com.zalvavik.fudtime.paymentModule.Transaction;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.Host;
import app.Peer;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondaryScreensTest {
    private Backend backend;
    /**
     * Held as AppController rather than a plain Application so tests can reach getDbController,
     * getContactsDocId and getRequestQueue.
     */
    private AppController app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
    }

    /**
     * The found view is cast to EditText, so an id naming any other kind of view throws
     * ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void becomingAnAgentChecksTheFormAndTellsTheOthers() throws Exception {
        // The last argument is the agent flag, so this user starts as a non-agent and can go
        // through the agent form.
        Backend.User me = Host.signIn(backend, "+31670000001", "Ben", false);
        // A second connected peer is needed to observe the broadcast the form triggers; it is
        // closed at the end of the test.
        Peer other = new Peer("+31670000002", "Cid");
        MakeAgent form = Robolectric.buildActivity(MakeAgent.class).setup().get();
        assertTrue(form.getActionBar().isShowing());
        // The form's checks run in a fixed order: empty email, then mismatched confirmation, then
        // terms, then age. Each click shows only the first failing check's toast, so the test
        // fixes one field per step.
        form.findViewById(R.id.button_validation).performClick();
        assertEquals(form.getString(R.string.error_email), ShadowToast.getTextOfLatestToast());
        type(form, R.id.email1, "ben@example.com");
        type(form, R.id.email2, "ben@example.org");
        form.findViewById(R.id.button_validation).performClick();
        assertEquals(form.getString(R.string.error_email2), ShadowToast.getTextOfLatestToast());
        type(form, R.id.email2, "ben@example.com");
        form.findViewById(R.id.button_validation).performClick();
        assertEquals(form.getString(R.string.error_terms), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.checkBox_terms)).setChecked(true);
        form.findViewById(R.id.button_validation).performClick();
        assertEquals(form.getString(R.string.error_18), ShadowToast.getTextOfLatestToast());
        ((CheckBox) form.findViewById(R.id.checkBox_18)).setChecked(true);
        form.findViewById(R.id.button_validation).performClick();
        // Once every check passes, a dialog appears instead of a toast, and the request goes to
        // the server.
        assertEquals(form.getString(R.string.makeagent_dialog), Host.dialogMessage());
        Host.waitFor("an agent at the server", () -> me.agent);
        // The broadcast must name the new agent's number and carry active 1 for the peer to count
        // it.
        Host.waitFor("the others are told", () -> other.received.stream().anyMatch(m -> "makeAgent".equals(m.optString("event"))
                && "+31670000001".equals(m.optString("msisdn")) && m.optInt("active") == 1));
        other.close();
    }

    @Test
    public void aStatusIsTypedKeptPickedAndDeleted() throws Exception {
        Backend.User me = Host.signIn(backend, "+31670000011", "Dee", false);
        // Clearing stored history first makes positions 0 and 1 hold exactly the two statuses
        // saved here.
        new StatusDB(app).deleteAllStatus();
        Status screen = Robolectric.buildActivity(Status.class).setup().get();
        type(screen, R.id.statusText, "Busy");
        screen.findViewById(R.id.saveStatus).performClick();
        type(screen, R.id.statusText, "Free");
        screen.findViewById(R.id.saveStatus).performClick();
        Host.waitFor("sent", () -> "Free".equals(me.status) && "Free".equals(SessionMgr.getInstance(app).getcurrentUserstatus()));
        ListView history = (ListView) screen.findViewById(R.id.statusHistory);
        // History is listed newest first, so the later save "Free" is at position 0.
        assertEquals("Free", history.getItemAtPosition(0));
        assertEquals("Busy", history.getItemAtPosition(1));

        // Clicking the older entry makes it current again, both on the screen and on the server.
        shadowOf(history).performItemClick(1);
        Host.waitFor("picked", () -> "Busy".equals(me.status) && "Busy".equals(((TextView) screen.findViewById(R.id.currentStatus)).getText().toString()));
        // The listener is called directly with a null view; a long press removes the entry from
        // both the list and the StatusDB table.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
        assertEquals(1, history.getCount());
        assertEquals("[Busy]", new StatusDB(app).displayStatusList().toString());
    }

    @Test
    public void settingsOpenTheirScreensAndTheNameIsChanged() throws Exception {
        Backend.User me = Host.signIn(backend, "+31670000021", "Eda", false);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.settingsList);
        // The settings rows in order for a non-agent user; the count must match exactly.
        Class<?>[] expected = {EnterURName.class, NotificationsActivity.class, Account.class, SettingContact.class};
        assertEquals(expected.length, list.getCount());
        // The loop starts at 1 because row 0 opens the name editor for a result, which is checked
        // separately below.
        for (int i = 1; i < expected.length; i++) {
            shadowOf(list).performItemClick(i);
            Host.started(expected[i]);
        }
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("Eda", edit.getStringExtra("UserName"));
        // Feeding a result back stores the new name in the session at once and then sends it to
        // the server.
        shadowOf(settings).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("SetName", "Eda Maria"));
        assertEquals("Eda Maria", SessionMgr.getInstance(app).getnameOfCurrentUser());
        Host.waitFor("sent", () -> "Eda Maria".equals(me.name));

        Host.signIn(backend, "+31670000022", "Fin", true);
        Settings agent = Robolectric.buildActivity(Settings.class).setup().get();
        ListView more = (ListView) agent.findViewById(R.id.settingsList);
        // An agent gets one more row than a non-agent, and the extra entry at index 3 opens
        // Statistics.
        assertEquals(5, more.getCount());
        shadowOf(more).performItemClick(3);
        Host.started(Statistics.class);
    }

    @Test
    public void theNameScreenReturnsTheNameTogglesTheEmojiAndGoesBack() throws Exception {
        Host.signIn(backend, "+31670000031", "Gay", false);
        Intent open = new Intent(app, EnterURName.class).putExtra("UserName", "Gay");
        ActivityController<EnterURName> controller = Robolectric.buildActivity(EnterURName.class, open).setup();
        EnterURName screen = controller.get();
        EditText name = (EditText) screen.findViewById(R.id.editText_addName);
        assertEquals("Gay", name.getText().toString());
        View panel = screen.findViewById(R.id.emojicons);
        // The name field is given focus before the emoji toggling that follows.
        shadowOf(screen).setCurrentFocus(name);
        // a tap on the field while the panel is closed leaves the toggle as it was
        name.performClick();
        // Two touches on the Emoji control open and then close the panel, proving it toggles
        // rather than only opens.
        Host.touch(screen.getWindow().getDecorView(), "Emoji");
        assertEquals(View.VISIBLE, panel.getVisibility());
        Host.touch(screen.getWindow().getDecorView(), "Emoji");
        assertEquals(View.GONE, panel.getVisibility());
        name.setText("Gaia");
        // Confirming returns RESULT_OK with the edited text in the SetName extra.
        screen.findViewById(R.id.okAddName).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Gaia", shadowOf(screen).getResultIntent().getStringExtra("SetName"));

        // A new instance is built for each exit path because the previous one has already
        // finished.
        EnterURName again = Robolectric.buildActivity(EnterURName.class, open).setup().get();
        again.findViewById(R.id.cancleAddName).performClick();
        assertTrue(again.isFinishing());
        // Cancelling finishes the screen without setting any result intent.
        assertNull(shadowOf(again).getResultIntent());

        EnterURName back = Robolectric.buildActivity(EnterURName.class, open).setup().get();
        // Back does not just finish the screen; it starts MainActivity.
        back.onBackPressed();
        Host.started(MainActivity.class);
    }

    @Test
    public void notificationSettingsAndTheAccountList() throws Exception {
        Host.signIn(backend, "+31670000041", "Hal", false);
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertTrue(screen.getActionBar().isShowing());
        CheckBox sound = (CheckBox) screen.findViewById(R.id.checkBox_notification_sound);
        CheckBox vibration = (CheckBox) screen.findViewById(R.id.checkBox_notification_vibration);
        // Sound starts enabled. Each click toggles its box and writes the new value to SessionMgr
        // straight away, with no save step.
        assertTrue(sound.isChecked());
        sound.performClick();
        vibration.performClick();
        assertFalse(SessionMgr.getInstance(app).getNotificationSoundEnable());
        assertFalse(SessionMgr.getInstance(app).getNotificationVibrationEnable());
        sound.performClick();
        assertTrue(SessionMgr.getInstance(app).getNotificationSoundEnable());

        Account account = Robolectric.buildActivity(Account.class).setup().get();
        assertTrue(account.getActionBar().isShowing());
        // The account screen always lists five fixed entries.
        assertEquals(5, ((ListView) account.findViewById(R.id.accountListView)).getCount());
    }

    @Test
    public void statisticsTotalWhatTheAgentSentAlsoAfterAPause() throws Exception {
        // The receiver is only registered on the backend, while the sender is signed in as an
        // agent and also connected as a peer to send.
        Host.register(backend, "+31670000051", "Ivy", false);
        Host.signIn(backend, "+31670000052", "Jem", true);
        Peer jem = new Peer("+31670000052", "Jem");
        jem.send("+31670000051", "j1", "hello");
        jem.sendMedia("+31670000051", "j2", "1", "http://127.0.0.1/imageUpload/uploads/x.jpg", 10);
        // A raw Message event of type 201 with an empty payload, which the statistics count as a
        // sticker.
        jem.emit("Message", new JSONObject().put("id", "j3").put("to", "+31670000051").put("from", "+31670000052").put("type", "201")
                .put("payload", "").put("timestamp", "1").put("Name", "Jem").put("fromImage", ""));
        jem.send("+31670000051", "j4", "last month");
        jem.send("+31670000051", "j5", "last year");
        // All five sends must be recorded by the backend before their times can be changed.
        Host.waitFor("counted", () -> backend.sent.stream().filter(m -> m.from.equals("+31670000052")).count() == 5);
        // two texts: one on the last day of the month before, one on the last day of the year before
        java.util.List<Backend.Sent> old = backend.sent.stream().filter(m -> m.from.equals("+31670000052") && "0".equals(m.kind)).skip(1).collect(java.util.stream.Collectors.toList());
        for (int i = 0; i < 2; i++) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            // Setting day one of the month or year and stepping back one day gives the last day of
            // the previous month or year.
            day.set(i == 0 ? java.util.Calendar.DAY_OF_MONTH : java.util.Calendar.DAY_OF_YEAR, 1);
            day.add(java.util.Calendar.DAY_OF_MONTH, -1);
            old.get(i).time = day.getTimeInMillis();
        }
        // The year total counts the text dated the last day of the previous month, raising 5 to 7.
        // In January that day falls in the previous year, so the total stays 5.
        String year = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) == java.util.Calendar.JANUARY ? "5" : "7";
        ActivityController<Statistics> controller = Robolectric.buildActivity(Statistics.class).setup();
        Statistics stats = controller.get();
        assertTrue(stats.getActionBar().isShowing());
        TextView total = (TextView) stats.findViewById(R.id.stat_total);
        // text 2 + image 2 + sticker 1
        Host.waitFor("day", () -> "5".equals(total.getText().toString()));
        assertEquals(stats.getString(R.string.stat_range_day), ((TextView) stats.findViewById(R.id.stat_range)).getText().toString());
        // A pause and resume comes before switching ranges, to check the buttons still refresh the
        // total afterwards.
        controller.pause().resume();
        stats.findViewById(R.id.btn_month).performClick();
        // The month total stays at 5 because both backdated texts fall before the current month.
        Host.waitFor("month", () -> "5".equals(total.getText().toString()) && stats.getString(R.string.stat_range_month).equals(((TextView) stats.findViewById(R.id.stat_range)).getText().toString()));
        stats.findViewById(R.id.btn_year).performClick();
        Host.waitFor("year", () -> year.equals(total.getText().toString()) && stats.getString(R.string.stat_range_year).equals(((TextView) stats.findViewById(R.id.stat_range)).getText().toString()));
        jem.close();
    }

    @Test
    public void savedContactsListOpenAChatAndClose() throws Exception {
        Host.signIn(backend, "+31670000061", "Kip", false);
        List<Map<String, String>> contacts = new ArrayList<>();
        Map<String, String> lou = new HashMap<>();
        lou.put("contactUid", "+31670000062");
        lou.put("contactName", "Lou");
        lou.put("contactPicUrl", "");
        lou.put("contactStatus", "Here");
        contacts.add(lou);
        // One contact is written straight into the local database under the contacts document id,
        // so the list holds exactly one row.
        app.getDbController().insertContactsInfo(contacts, app.getContactsDocId());
        SettingContact screen = Robolectric.buildActivity(SettingContact.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listContacts);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        // Tapping the row opens the chat screen addressed to that contact's uid.
        assertEquals("+31670000062", Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));

        SettingContact again = Robolectric.buildActivity(SettingContact.class).setup().get();
        // The home (up) menu item finishes the screen.
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.isFinishing());
    }

    @Test
    public void theCreditHistoryShowsWhatWasBoughtAndSpent() throws Exception {
        Backend.User me = Host.signIn(backend, "+31670000071", "Mo", false);
        me.balance = 20;
        me.bought.add(new JSONObject().put("_id", "buy-1").put("date", "2026-12-01 10:00:00").put("planName", "Small").put("credits", "10").put("planCost", "5"));
        // The server records one spend of 3, which gives the outgoing tab exactly one row.
        backend.charge("+31670000071", 3);
        Transaction history = Robolectric.buildActivity(Transaction.class).setup().get();
        TabLayout tabs = (TabLayout) history.findViewById(R.id.tab_layout);
        // Two tabs: credits bought and credits spent.
        assertEquals(2, tabs.getTabCount());
        com.zalvavik.fudtime.paymentModule.Credit_In_Frag in = Host.fragment(history, com.zalvavik.fudtime.paymentModule.Credit_In_Frag.class);
        RecyclerView bought = (RecyclerView) in.getView().findViewById(R.id.rv);
        Host.waitFor("bought", () -> bought.getAdapter().getItemCount() == 1);
        assertEquals("Small", ((TextView) Host.row(bought, 0).findViewById(R.id.TV_txnPlanName)).getText().toString());
        com.zalvavik.fudtime.paymentModule.Credit_Out_Frag out = Host.fragment(history, com.zalvavik.fudtime.paymentModule.Credit_Out_Frag.class);
        RecyclerView spent = (RecyclerView) out.getView().findViewById(R.id.rv);
        Host.waitFor("spent", () -> spent.getAdapter().getItemCount() == 1);
        assertTrue(((TextView) Host.row(spent, 0).findViewById(R.id.TV_txnPlanCost)).getText().toString().contains("3"));

        // a tab whose view is made again, as a pager does, shows its list once
        for (android.support.v4.app.Fragment tab : new android.support.v4.app.Fragment[]{in, out}) {
            // Detaching and reattaching destroys and recreates each fragment's view, which makes
            // it fetch its list again.
            history.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            history.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        }
        // The wait ends when the request queue's in-flight set is empty, meaning both refetches
        // have answered.
        Host.waitFor("asked again", () -> ((java.util.Set<?>) Host.field(app.getRequestQueue(), "mCurrentRequests")).isEmpty());
        // Each count must still be 1, so a refetch replaces the list instead of appending to it.
        assertEquals(1, bought.getAdapter().getItemCount());
        assertEquals(1, spent.getAdapter().getItemCount());

        // a screen left before its lists arrive
        Host.signIn(backend, "+31670000072", "Ned", false);
        // The latch holds the backend's responses until it is counted down, so the screen is
        // destroyed while its requests are still pending.
        backend.slowNetwork = new java.util.concurrent.CountDownLatch(1);
        Robolectric.buildActivity(Transaction.class).setup().pause().stop().destroy();
        backend.slowNetwork.countDown();
        backend.slowNetwork = null;
        // The late responses must still be delivered and the queue must drain without an
        // exception.
        Host.waitFor("answered", () -> ((java.util.Set<?>) Host.field(app.getRequestQueue(), "mCurrentRequests")).isEmpty());
    }
}
