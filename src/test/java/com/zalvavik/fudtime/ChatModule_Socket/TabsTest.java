/*
 * Robolectric tests of MainActivity's tabs: agents, users, chats, credits and calls, each driven
 * through its fragment against a Backend from Host.start. indexOf and chatRow scan the static
 * lists AppController.mAgentData and ChatList.mChatData, which reflect the current search filter,
 * so -1 means either absent or hidden. The helpers are package-visible statics, and
 * ConversationTest reuses indexOf.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.paymentModule.Agents;
import com.zalvavik.fudtime.paymentModule.Agents_pojo;
import com.zalvavik.fudtime.paymentModule.Credits;
import com.zalvavik.fudtime.supnew.profileIntermed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import app.Host;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = Host.start();
    }

    /**
     * Linear scan by msisdn that returns the first match, or -1.
     */
    static int indexOf(String msisdn) {
        for (int i = 0; i < AppController.mAgentData.size(); i++) {
            if (msisdn.equals(AppController.mAgentData.get(i).getMsisdn())) return i;
        }
        return -1;
    }

    @Test
    public void agentsAreListedSearchedOpenedAndFollowTheServer() throws Exception {
        Host.register(backend, "+31630000001", "Kim", true);
        Host.register(backend, "+31630000002", "Lou", true);
        Host.signIn(backend, "+31630000003", "Mia", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Agents agents = Host.fragment(main, Agents.class);
        // Row 0 holds a department header, so an agent's row index must be above 0.
        Host.waitFor("agents", () -> indexOf("+31630000001") > 0 && indexOf("+31630000002") > 0);
        RecyclerView list = (RecyclerView) Host.field(agents, "recyclerView_Agents");
        assertTrue("the agents are on screen", list.isShown() && list.getHeight() > 0);
        int kim = indexOf("+31630000001");
        assertEquals("0", AppController.mAgentData.get(0).getType());
        // Walks up from the agent's row to the nearest entry of type "0", the header of the
        // department the agent is listed under.
        int header = kim;
        while (!"0".equals(AppController.mAgentData.get(header).getType())) header--;
        assertEquals("Sales", AppController.mAgentData.get(header).getDeptName());

        SearchView search = (SearchView) Host.field(agents, "searchView");
        int all = AppController.mAgentData.size();
        // The query narrows mAgentData to matching agents; the close listener, reached by
        // reflection, restores the full list of the same size.
        search.setQuery("kim", false);
        assertTrue(indexOf("+31630000001") >= 0);
        assertEquals(-1, indexOf("+31630000002"));
        ((SearchView.OnCloseListener) Host.field(search, "mOnCloseListener")).onClose();
        assertEquals(all, AppController.mAgentData.size());

        kim = indexOf("+31630000001");
        Host.row(list, kim).findViewById(R.id.IVagentImageBTN).performClick();
        assertEquals("+31630000001", Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));
        Host.row(list, kim).findViewById(R.id.textBTN).performClick();
        assertEquals("Kim", Host.started(profileIntermed.class).getStringExtra("receiverName"));

        // Agents the server adds or drops must appear or vanish without a reload, and a dropped
        // agent must not come back through a search.
        Host.register(backend, "+31630000004", "Ned", true);
        Host.waitFor("new agent shown", () -> indexOf("+31630000004") > 0);
        backend.dropAgent("+31630000002");
        Host.waitFor("agent gone", () -> indexOf("+31630000002") == -1);
        search.setQuery("lou", false);
        assertEquals("an agent who left stays gone in a search", -1, indexOf("+31630000002"));

        // one who leaves while a search hides the row stays gone when the search closes
        search.setQuery("kim", false);
        backend.dropAgent("+31630000004");
        Host.waitFor("Ned off the full list", () -> AppController.mAgentDataAll.stream().noneMatch(a -> "+31630000004".equals(a.getMsisdn())));
        ((SearchView.OnCloseListener) Host.field(search, "mOnCloseListener")).onClose();
        assertEquals(-1, indexOf("+31630000004"));
        assertTrue(indexOf("+31630000001") > 0);
    }

    @Test
    public void usersAreListedSearchedOpenedAndBroadcastTo() throws Exception {
        Backend.User ola = Host.register(backend, "+31630000011", "Ola", false);
        ola.balance = 5;
        // The balance and spent entry give the listed user real credit data before the list loads.
        ola.spent.add(new org.json.JSONObject().put("txnId", "t").put("date", "d").put("charge", "3"));
        Host.signIn(backend, "+31630000012", "Pat", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UsersList users = Host.fragment(main, UsersList.class);
        ArrayList<?> shown = (ArrayList<?>) Host.field(users, "mUsersData");
        Host.waitFor("users", () -> shown.stream().anyMatch(u -> "+31630000011".equals(((com.zalvavik.fudtime.paymentModule.Users_pojo) u).getMsisdn())));
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.waitFor("the users tab's menu", () -> Host.find(main.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class).getMenu().findItem(R.id.chats_status) != null);
        Menu menu = Host.find(main.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class).getMenu();
        assertTrue(menu.findItem(R.id.chatsrceen_broadcast).isVisible());
        assertTrue(menu.findItem(R.id.chats_status).isVisible());
        assertFalse(menu.findItem(R.id.menu_makeagent).isVisible());
        RecyclerView list = (RecyclerView) Host.field(users, "recyclerView_Users");
        assertTrue("the users are on screen", list.isShown() && list.getHeight() > 0);
        int ola_at = 0;
        while (!"+31630000011".equals(((com.zalvavik.fudtime.paymentModule.Users_pojo) shown.get(ola_at)).getMsisdn())) ola_at++;
        Host.tap(list, ola_at);
        assertEquals("Ola", Host.started(ChatMessagesScreen.class).getStringExtra("receiverName"));

        // broadcastMessage is cleared first, so the assertNotNull proves the menu item set it.
        main.broadcastMessage = null;
        users.onOptionsItemSelected(new RoboMenuItem(R.id.chatsrceen_broadcast));
        assertNotNull(main.broadcastMessage);
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.EditText text = Host.find(ask.getWindow().getDecorView(), android.widget.EditText.class);
        text.setText("Sale today");
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A broadcast must reach the backend as a Message from the agent to the listed user.
        Host.waitFor("broadcast reached the user", () -> backend.chat.received.containsKey("Message") && backend.chat.received.get("Message").stream()
                .anyMatch(m -> "+31630000011".equals(m.get("to")) && "+31630000012".equals(m.get("from"))));

        // a user who became an agent and left is off the list, and a search does not bring them back
        backend.makeAgent("+31630000011", "Sales");
        backend.dropAgent("+31630000011");
        Host.waitFor("off the list", () -> shown.stream().noneMatch(u -> "+31630000011".equals(((com.zalvavik.fudtime.paymentModule.Users_pojo) u).getMsisdn())));
        ((SearchView) Host.field(users, "searchView")).setQuery("Ol", false);
        assertTrue(shown.stream().noneMatch(u -> "+31630000011".equals(((com.zalvavik.fudtime.paymentModule.Users_pojo) u).getMsisdn())));
    }

    /**
     * Same scan as indexOf, over ChatList.mChatData by receiver uid.
     */
    static int chatRow(String uid) {
        for (int i = 0; i < ChatList.mChatData.size(); i++) {
            if (uid.equals(ChatList.mChatData.get(i).getReceiverUid())) return i;
        }
        return -1;
    }

    @Test
    public void chatsShowTheStoreMoveOnNewsAndOpen() throws Exception {
        Host.register(backend, "+31630000021", "Rae", false);
        Host.register(backend, "+31630000022", "Sam", false);
        Host.signIn(backend, "+31630000023", "Quinn", true);
        AppController.getInstance().getConnection();
        Host.waitFor("connected", () -> backend.chat.connected.containsKey("+31630000023"));
        app.Peer rae = new app.Peer("+31630000021", "Rae"), sam = new app.Peer("+31630000022", "Sam");
        rae.send("+31630000023", "r1", "hi from Rae");
        // A chat's document id is "chat_" plus the other party's uid.
        String raeDoc = "chat_+31630000021";
        // The message must be stored with a new-message count of "1" before MainActivity opens, so
        // the list is built from stored data.
        Host.waitFor("stored", () -> "1".equals(AppController.getInstance().getDbController().getNewMessageCount(raeDoc)));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatList chats = Host.fragment(main, ChatList.class);
        Host.waitFor("Rae's chat", () -> chatRow("+31630000021") >= 0);
        ChatList_Chat_Item row = ChatList.mChatData.get(chatRow("+31630000021"));
        assertEquals("hi from Rae", row.getNewMessage());
        assertEquals("1", row.getNewMessageCount());

        sam.send("+31630000023", "s1", "Sam here");
        // The chat with the newest message moves to row 0.
        Host.waitFor("Sam on top", () -> chatRow("+31630000022") == 0);
        assertEquals("Sam here", ChatList.mChatData.get(0).getNewMessage());
        rae.send("+31630000023", "r2", "still there?");
        Host.waitFor("Rae on top again", () -> chatRow("+31630000021") == 0);

        SearchView search = (SearchView) Host.field(chats, "searchView");
        // The newest chat does not match "sa", so the matching older chat moves to row 0.
        search.setQuery("sa", false);
        assertEquals(-1, chatRow("+31630000021"));
        // the newest chat does not match, Sam's older one does: it is not covered by the "no chats" text
        assertEquals(0, chatRow("+31630000022"));
        assertEquals(android.view.View.GONE, ((TextView) Host.field(chats, "userMessagechat")).getVisibility());
        search.setQuery("", false);
        Host.waitFor("all back", () -> chatRow("+31630000021") >= 0);

        chats.onOptionsItemSelected(new RoboMenuItem(R.id.chatsrceen_broadcast));
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Host.find(ask.getWindow().getDecorView(), android.widget.EditText.class).setText("News for all");
        ((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The broadcast must reach both chat partners: one is checked by its base64 payload, the
        // other by any GetMessages event.
        Host.waitFor("broadcast to both chats", () -> rae.received.stream().anyMatch(m -> m.optString("payload").equals(android.util.Base64.encodeToString("News for all".getBytes(), android.util.Base64.NO_WRAP)))
                && sam.received.stream().anyMatch(m -> "GetMessages".equals(m.optString("event"))));

        chats.onOptionsItemSelected(new RoboMenuItem(R.id.chats_status));
        Host.started(com.zalvavik.fudtime.supnew.Status.class);
        chats.onOptionsItemSelected(new RoboMenuItem(R.id.chats_settings));
        Host.started(com.zalvavik.fudtime.supnew.Settings.class);

        Host.tap((RecyclerView) Host.field(chats, "recyclerView_chat"), chatRow("+31630000021"));
        assertEquals("+31630000021", Host.started(ChatMessagesScreen.class).getStringExtra("receiverUid"));
        // Opening the chat resets its stored unread count to "0".
        assertEquals("0", AppController.getInstance().getDbController().getNewMessageCount(raeDoc));
        rae.close();
        sam.close();
    }

    @Test
    public void creditsShowBalanceAndPlansAndBuyingStaysUnpaid() throws Exception {
        Backend.User me = Host.signIn(backend, "+31630000031", "Tia", false);
        me.balance = 7;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        tabs.getTabAt(3).select();
        Credits credits = Host.fragment(main, Credits.class);
        RecyclerView list = (RecyclerView) Host.field(credits, "recyclerView_credits");
        // The list holds one balance row plus one row for each entry in Backend.PLANS.
        Host.waitFor("plans", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 + Backend.PLANS.length);
        assertTrue("the plans are on screen", list.isShown() && list.getHeight() > 0);
        assertEquals("7", ((TextView) Host.row(list, 0).findViewById(R.id.TVcreditBalance)).getText().toString());
        android.view.View plan = Host.row(list, 1);
        assertEquals("Small", ((TextView) plan.findViewById(R.id.TV_planName)).getText().toString());
        assertEquals("5", ((TextView) plan.findViewById(R.id.TV_planCost)).getText().toString());
        assertEquals("10 credits", ((TextView) plan.findViewById(R.id.TV_planDetails)).getText().toString());

        plan.findViewById(R.id.BtBuy).performClick();
        // Buy starts BillingPage with a URL that names the plan; the page's WebView loads that
        // URL, and fetching it gives a page marked unpaid.
        Intent pay = Host.started(BillingPage.class);
        assertTrue(pay.getStringExtra("url").contains("planId=p10"));
        BillingPage page = Robolectric.buildActivity(BillingPage.class, pay).setup().get();
        assertEquals(pay.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
        String shown = new String(new java.net.URL(pay.getStringExtra("url")).openStream().readAllBytes());
        assertTrue(shown.contains("unpaid"));
        // An unpaid purchase leaves the balance at 7.
        assertEquals(7, me.balance);

        // This menu item on the credits tab must return to tab 0.
        credits.onOptionsItemSelected(new RoboMenuItem(R.id.selectImage_profileInfo));
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void callsTabShowsTheLogAndCallsBackAfterTheCreditCheck() throws Exception {
        Host.register(backend, "+31630000041", "Uma", true);
        // A balance of 0 makes the callback fail the credit check.
        Host.signIn(backend, "+31630000042", "Vic", false).balance = 0;
        java.util.Map<String, String> call = new java.util.HashMap<>();
        call.put("to_from", "Uma");
        call.put("Phonenumber", "+31630000041");
        call.put("time", "01-02-2026 10:15 AM");
        call.put("receive_called", "true");
        call.put("id", "1");
        call.put("call_type", "AUDIO CALL");
        call.put("pictureUrl", "");
        // The call log row is written straight to the app's database before MainActivity builds
        // the calls tab.
        AppController.getInstance().getDbController().addnewmiscall(AppController.getInstance().getMiscallDocId(), call);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        CallFragment calls = Host.fragment(main, CallFragment.class);
        RecyclerView list = (RecyclerView) calls.getView().findViewById(R.id.rv);
        Host.waitFor("log", () -> list.getAdapter().getItemCount() > 0);
        android.view.View row = Host.row(list, 0);
        assertEquals("Uma", ((TextView) row.findViewById(R.id.usernamecall)).getText().toString());
        // The call type is shown with a "- " prefix.
        assertEquals("- AUDIO CALL", ((TextView) row.findViewById(R.id.call_type)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.timeingcall)).getText().toString().contains("10:15"));
        // receive_called set to "true" must show the outgoing-call icon.
        assertEquals("a call placed from here", R.drawable.call_outgoing_call_icon,
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.callStatus)).getDrawable()).getCreatedFromResId());

        // A tap on the row asks for confirmation, and confirming with 0 credits must end in the
        // this_user_does_not_have_enough toast.
        Host.tap(list, 0);
        android.app.AlertDialog choose = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        choose.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("credit check refused", () -> main.getString(R.string.this_user_does_not_have_enough).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
