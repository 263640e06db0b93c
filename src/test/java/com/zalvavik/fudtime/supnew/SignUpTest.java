/*
 * Robolectric tests of sign-up and the first sign-in against an in-process backend: the terms
 * pages, phone number entry with country choice and checks, SMS code verification, the role-aware
 * welcome screen, and push token and online state reporting. Each test starts a new backend and
 * gives the device an ANDROID_ID before any screen is built.
 */
package com.zalvavik.fudtime.supnew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvavik.fudtime.ChatModule_Socket.MainActivity;
import com.zalvavik.fudtime.ChatModule_Socket.WebPage;
import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.Common;
import com.zalvavik.fudtime.utils.SessionMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.Host;
import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = Host.start();
        // a device has an id, which Login sends
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
    }

    @Test
    public void termsOpenFromTheWelcomeAndThePhoneNumberScreens() throws Exception {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        welcome.findViewById(R.id.termsandcontio).performClick();
        WebPage terms = Host.next(WebPage.class);
        // The welcome screen opens the terms inside the app's own WebView page, which loads a
        // fixed path under Common.SERVER.
        assertEquals(Common.SERVER + "/pp/av-fudtime.html", shadowOf((WebView) terms.findViewById(R.id.webView1)).getLastLoadedUrl());
        terms.findViewById(R.id.backButton).performClick();
        assertTrue(terms.isFinishing());

        VerifyPhoneNumber phone = Robolectric.buildActivity(VerifyPhoneNumber.class).setup().get();
        phone.findViewById(R.id.tvTermsAndConditions).performClick();
        Intent browser = shadowOf(phone).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(phone).getNextStartedActivity();
        assertEquals(Common.SERVER + "/pp/terms.html", browser.getDataString());
    }

    @Test
    public void aPhoneNumberIsCheckedAndSentThenTheSmsCodeVerifiesIt() throws Exception {
        WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        Host.runServices();
        welcome.findViewById(R.id.agree_continue).performClick();
        VerifyPhoneNumber phone = Host.next(VerifyPhoneNumber.class);

        phone.findViewById(R.id.selectCountry).performClick();
        Intent choose = shadowOf(phone).getNextStartedActivityForResult().intent;
        // The chooser is built from the exact intent the phone screen started, so any extras it
        // needs are present.
        ChooseCountry countries = Robolectric.buildActivity(ChooseCountry.class, choose).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.countryList);
        // The first row is the Netherlands, and its result sets the country code field to 31.
        shadowOf(list).performItemClick(0);
        assertEquals("Netherlands", shadowOf(countries).getResultIntent().getStringExtra("MESSAGE"));
        shadowOf(phone).receiveResult(choose, android.app.Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("31", ((EditText) phone.findViewById(R.id.countryCode)).getText().toString());

        shadowOf(phone).setCurrentFocus(phone.findViewById(R.id.phoneNumber));
        phone.findViewById(R.id.okButton).performClick();
        // An empty number is refused with a dialog before anything is sent.
        assertEquals("Enter valid number", Host.dialogMessage());
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText("612345678");
        // The terms box starts accepted and each click toggles it, so this click turns acceptance
        // off.
        phone.findViewById(R.id.ivTermsAndConditions).performClick();
        phone.findViewById(R.id.okButton).performClick();
        assertEquals("Please Accept Terms and Conditions", Host.dialogMessage());

        phone.findViewById(R.id.ivTermsAndConditions).performClick();
        phone.findViewById(R.id.okButton).performClick();
        // The confirmation dialog shows the full number, and the positive button sends it to the
        // server.
        assertTrue(Host.dialogMessage().contains("+31 612345678"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the number's SMS code", () -> backend.smsOutbox.containsKey("+31612345678"));
        Intent sms = Host.started(SmsVerification.class);
        assertEquals("+31612345678", sms.getStringExtra("msisdn"));
        assertEquals("+31612345678", sms.getStringExtra("fakemsisdn"));
        // The number is split into the country code with "+" and the local part, and also passed
        // whole as both msisdn and fakemsisdn.
        assertEquals("+31", sms.getStringExtra("code"));
        assertEquals("612345678", sms.getStringExtra("Phone"));
        assertEquals("+31612345678", SessionMgr.getInstance(phone).getPhoneNumberOfCurrentUser());
        // not signed in before the code is verified: the launcher still opens the welcome screen
        Robolectric.buildActivity(com.zalvavik.fudtime.ChatModule_Socket.LoginCheckClass.class).setup();
        Host.started(WelcomeScreen.class);

        SmsVerification verify = Robolectric.buildActivity(SmsVerification.class, sms).setup().get();
        EditText code = (EditText) verify.findViewById(R.id.smsCode);
        // An empty code puts an error on the field instead of sending a request.
        verify.findViewById(R.id.verifyCode).performClick();
        assertNotNull(code.getError());
        String right = backend.smsOutbox.get("+31612345678");
        // Whichever fixed value differs from the real code is chosen, so the first attempt is
        // always wrong.
        code.setText(right.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.verifyCode).performClick();
        Host.waitFor("wrong code refused", () -> "The code is not correct".equals(Host.dialogMessage()));
        code.setText(right);
        verify.findViewById(R.id.verifyCode).performClick();
        Host.waitFor("signed in", () -> SessionMgr.getInstance(verify).getlogin());
        Host.next(WelcomeToSup.class).findViewById(R.id.continueToChats).performClick();
        // Services are run inside the poll because they may be started after the main screen
        // opens.
        Host.waitFor("online once signed in", () -> {
            Host.runServices();
            return backend.user("+31612345678").online;
        });
    }

    @Test
    public void aServerErrorOnTheNumberShowsTheLoginError() throws Exception {
        VerifyPhoneNumber phone = Robolectric.buildActivity(VerifyPhoneNumber.class).setup().get();
        ((EditText) phone.findViewById(R.id.countryCode)).setText("31");
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText("12");
        shadowOf(phone).setCurrentFocus(phone.findViewById(R.id.phoneNumber));
        phone.findViewById(R.id.okButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("login error", () -> phone.getString(R.string.networkerror).equals(Host.dialogMessage()));
        // The refused number never gets an SMS code.
        assertFalse(backend.smsOutbox.containsKey("+3112"));
    }

    @Test
    public void welcomeSetsTheRoleAndOpensTheMainScreen() throws Exception {
        for (boolean agent : new boolean[]{true, false}) {
            String msisdn = agent ? "+31611110001" : "+31611110002";
            Host.signIn(backend, msisdn, agent ? "Agnes" : "Carl", agent);
            // The session flag is first set to the opposite role, so the assertion below proves
            // the welcome screen rewrites it from the signed-in user.
            SessionMgr.getInstance(RuntimeEnvironment.getApplication()).setIsAgent(!agent);
            WelcomeToSup welcome = Robolectric.buildActivity(WelcomeToSup.class).setup().get();
            welcome.findViewById(R.id.continueToChats).performClick();
            Host.started(MainActivity.class);
            assertEquals(agent, SessionMgr.getInstance(welcome).getIsAgent());
            // Continuing to chats sends a giveToFav event from this user's number to the chat
            // server.
            Host.waitFor("giveToFav", () -> backend.chat.received.containsKey("giveToFav")
                    && backend.chat.received.get("giveToFav").stream().anyMatch(m -> msisdn.equals(m.get("from"))));
        }
    }

    @Test
    public void thePushTokenReachesTheServerAndTheOnlineStateFollowsTheApp() throws Exception {
        Backend.User me = Host.signIn(backend, "+31611110003", "Dora", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.runServices();
        // The token the backend holds must match the one Firebase reports for the device.
        Host.waitFor("token", () -> FirebaseInstanceId.getInstance().getToken().equals(me.token));
        Host.waitFor("online", () -> me.online);
        // Pausing and stopping the main screen, then running services, must make the server mark
        // the user offline.
        main.pause().stop();
        Host.runServices();
        Host.waitFor("offline", () -> !me.online);
    }
}
