/*
 * Robolectric tests of the app's entry: LoginCheckClass routes by session state, MainActivity
 * shows a number of tabs set by the signed-in role, and a first sign-in syncs phone contacts.
 * start gets a fresh Backend from Host.start and registers PhoneContacts as the contacts provider,
 * so contact queries read its static entries.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.deeplink.Deeplink;
import com.zalvavik.fudtime.supnew.WelcomeScreen;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import app.Host;
import app.PhoneContacts;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Backend backend;
    private AppController app;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        app = (AppController) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Reads the tab count straight from the TabLayout; shared by the tab assertions.
     */
    static int tabs(MainActivity main) {
        return ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount();
    }

    @Test
    public void theLauncherOpensWelcomeOrTheMainScreenAndPassesTheChatOn() throws Exception {
        // With the session marked logged out, the launcher must open WelcomeScreen.
        SessionMgr.getInstance(app).Islogedin(false);
        Robolectric.buildActivity(LoginCheckClass.class).setup();
        Host.started(WelcomeScreen.class);

        Host.signIn(backend, "+31620000001", "Eve", false);
        // A signed-in launch opens MainActivity and copies the move_to_chat extra into the static
        // Deeplink.move_to_chat, which is then cleared so it does not leak into other tests.
        Robolectric.buildActivity(LoginCheckClass.class, new Intent().putExtra("move_to_chat", "Frank")).setup();
        Host.started(MainActivity.class);
        assertEquals("Frank", Deeplink.move_to_chat);
        Deeplink.move_to_chat = null;
    }

    @Test
    public void aCustomerHasFourTabsAndAnAgentThree() throws Exception {
        Host.signIn(backend, "+31620000002", "Gus", false);
        assertEquals(4, tabs(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The second signIn replaces the session, so the new MainActivity is built for the agent.
        Host.signIn(backend, "+31620000003", "Hal", true);
        assertEquals(3, tabs(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void thePhonesContactsWhoAreUsersAreSyncedStoredAndTheWaitEnds() throws Exception {
        Host.register(backend, "+31620000005", "Ida", false);
        PhoneContacts.add("Ida from school", "06 2000 0005");
        PhoneContacts.add("Not a user", "0699999998");
        Host.signIn(backend, "+31620000004", "Jo", false);
        // The first-time flag makes MainActivity show its wait dialog until the contact answer
        // comes back.
        SessionMgr.getInstance(app).setLoggedInFirstTime("true");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.dialog.isShowing());
        Host.runServices();
        // the wait ends as the answer comes, and the contacts are stored after
        Host.waitFor("contacts stored", () -> !MainActivity.dialog.isShowing() && app.getDbController().getContactsInfo(app.getContactsDocId())
                .stream().anyMatch(c -> "+31620000005".equals(c.get("contactUid")) && "Ida from school".equals(c.get("contactName"))));
        assertEquals("false", SessionMgr.getInstance(app).getIsloggeggInfirsttime());
        // The last GetFavorite request must carry the contact's number with its spaces removed,
        // and the contact who is not a user must not be stored.
        Map<String, Object> sent = backend.chat.received.get("GetFavorite").get(backend.chat.received.get("GetFavorite").size() - 1);
        assertTrue(((String) sent.get("Contacts")).contains("0620000005"));
        List<Map<String, String>> stored = app.getDbController().getContactsInfo(app.getContactsDocId());
        assertFalse(stored.stream().anyMatch(c -> "Not a user".equals(c.get("contactName"))));
    }
}
