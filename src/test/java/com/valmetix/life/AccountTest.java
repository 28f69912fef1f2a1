/*
 * Drives the login, register and find-password screens under Robolectric against the account
 * server from HostServers.accounts(), checking the toast each button produces and what the server
 * stored. Each test starts HostServers and makes a fresh email, so accounts from other tests never
 * collide. click resets the toast record, performs the click and waits in await until a toast
 * appears. The last test stops the server to check each screen's failure path and starts it again
 * before its final login.
 */
package com.valmetix.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valmetix.life.activity.FindWordActivity;
import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.LogInActivity;
import com.valmetix.life.activity.RegisterActivity;
import com.valmetix.life.host.AccountServer;
import com.valmetix.life.host.HostRunner;
import com.valmetix.life.host.HostServers;
import com.valmetix.life.host.Phone;
import com.valmetix.life.tool.TextTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Account screens against the stand-in account server: register, log in, find password, server down. */
@RunWith(HostRunner.class)
public class AccountTest {
    /**
     * Static so the count keeps rising across the test methods of one run; together with nanoTime
     * it keeps each email unique.
     */
    private static int users;
    private final AccountServer server = HostServers.accounts();
    private String email;

    @Before
    public void setUp() throws Exception {
        Fresh.statics();
        Phone.allowBluetooth();
        HostServers.start();
        email = "user" + (++users) + "." + System.nanoTime() + "@mail.example"; // a new user each test
    }

    /** Lets time pass until the app's network answer has arrived (Volley and the app's threads run on their own). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 15 seconds of wall time; each round calls Phone.pass(10) and then sleeps 5
        // ms so threads other than the test thread can run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Phone.pass(10);
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a condition that turned true in the last round
        // still passes and a timeout fails with this message.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    /** The threads now running whose class name starts with the prefix. */
    static Set<Thread> liveThreads(String classPrefix) {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches the Thread object's class name, not the thread's name, so only Thread
            // subclasses under that prefix are counted.
            if (t.getClass().getName().startsWith(classPrefix) && t.isAlive()) threads.add(t);
        }
        return threads;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Clicks a button and returns the toast the screen answers with (waiting for the server when it asks one). */
    private static String click(Activity a, int id) throws InterruptedException {
        // Cleared first so a toast from an earlier click cannot satisfy the wait before this
        // click's answer arrives.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static LogInActivity openLogin() {
        return Phone.open(LogInActivity.class, new Intent());
    }

    private String login(String password) throws InterruptedException {
        LogInActivity login = openLogin();
        type(login, R.id.ml_user_et, email);
        type(login, R.id.init_edit_password, password);
        return click(login, R.id.mylife_login);
    }

    @Test
    public void registerFillsTheLoginScreenAndRefusesAnEmailTwice() throws Exception {
        LogInActivity login = openLogin();
        login.findViewById(R.id.mylife_register_tv).performClick();
        // The request intent is kept so the register result can be handed back to the login screen
        // by hand below.
        Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
        RegisterActivity register = (RegisterActivity) Phone.follow();

        // refused before anything is sent
        type(register, R.id.enter_email_et, "not-an-email");
        type(register, R.id.enter_pd_et, "secret1");
        type(register, R.id.confirm_pd_et, "secret1");
        assertEquals("The Wrong Email Format", click(register, R.id.register_ok_bt));
        // The email is padded with spaces so the test can check later that it comes back trimmed;
        // the password mismatch is caught first.
        type(register, R.id.enter_email_et, "  " + email + " ");
        type(register, R.id.confirm_pd_et, "secret2");
        assertEquals(" password not match", click(register, R.id.register_ok_bt));
        // null means the server has no account for this email, so neither refused attempt was
        // sent.
        assertNull("nothing reached the server", server.password(email));

        type(register, R.id.confirm_pd_et, "secret1");
        assertEquals("Register successfuly", click(register, R.id.register_ok_bt));
        assertEquals("the server keeps the encrypted password", TextTools.encryption("secret1"), server.password(email));
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Robolectric does not pass results between activities on its own, so the register result
        // is delivered to the login screen here.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("the email comes back trimmed", email, text(login, R.id.ml_user_et));
        assertEquals("secret1", text(login, R.id.init_edit_password));

        RegisterActivity again = Phone.open(RegisterActivity.class, new Intent());
        type(again, R.id.enter_email_et, email);
        type(again, R.id.enter_pd_et, "other");
        type(again, R.id.confirm_pd_et, "other");
        // Same email again: the server refuses it and the screen stays open.
        assertEquals("Mailbox has been registered", click(again, R.id.register_ok_bt));
        assertFalse(again.isFinishing());
        assertEquals("the first password stays", TextTools.encryption("secret1"), server.password(email));
    }

    @Test
    public void loginOpensGuideAndRememberMeFillsTheNextLogin() throws Exception {
        // Accounts are created on the server directly in the encrypted form the app sends, so
        // login succeeds only with the matching plain password.
        server.addUser(email, TextTools.encryption("pass123"));
        LogInActivity login = openLogin();
        assertEquals("", text(login, R.id.ml_user_et));
        assertEquals("Account or password cannot be empty", click(login, R.id.mylife_login));
        type(login, R.id.ml_user_et, email);
        // An email alone still counts as empty; neither attempt started another screen.
        assertEquals("Account or password cannot be empty", click(login, R.id.mylife_login));
        assertNull("refused before sending", shadowOf(login).getNextStartedActivity());

        assertEquals("login failed,Account or Password Wrong", login("wrong"));
        String other = email;
        // The email is swapped for one the server never saw and restored right after, so login()
        // reports an unknown user.
        email = "nobody." + email;
        assertEquals("login failed,User does not exist", login("pass123"));
        email = other;

        // This is the first login screen, still open; the login() helper opened screens of its
        // own.
        type(login, R.id.init_edit_password, "pass123");
        login.findViewById(R.id.mylife_no_iv).performClick(); // remember me
        assertEquals("login successfully", click(login, R.id.mylife_login));
        assertTrue("the password goes over TLS", server.lastOverTls);
        assertTrue(login.isFinishing());
        assertEquals(GuideActivity.class, Phone.follow().getClass());

        // A new login screen reads the account that the ticked box remembered.
        LogInActivity next = openLogin();
        assertEquals(email, text(next, R.id.ml_user_et));
        assertEquals("pass123", text(next, R.id.init_edit_password));

        // remember-me ticked twice is off again: nothing is written
        server.addUser("b" + email, TextTools.encryption("x"));
        type(next, R.id.ml_user_et, "b" + email);
        type(next, R.id.init_edit_password, "x");
        next.findViewById(R.id.mylife_no_iv).performClick();
        next.findViewById(R.id.mylife_no_iv).performClick();
        assertEquals("login successfully", click(next, R.id.mylife_login));
        // A new screen still shows the first account, so the second login saved nothing.
        assertEquals("the earlier account stays remembered", email, text(openLogin(), R.id.ml_user_et));
    }

    @Test
    public void findPasswordSetsTheNextLoginsPassword() throws Exception {
        server.addUser(email, TextTools.encryption("old"));
        LogInActivity login = openLogin();
        login.findViewById(R.id.ml_password_tv).performClick();
        FindWordActivity find = (FindWordActivity) Phone.follow();

        type(find, R.id.enter_email_etf, email);
        type(find, R.id.enter_pd_etf, "new1");
        // An empty confirm field gives the required-fields message, a different one the mismatch
        // message; neither reaches the server.
        assertEquals("Please fill in all required information", click(find, R.id.bt_findpwd_ok));
        type(find, R.id.confirm_pd_etf, "new2");
        assertEquals("Password not the same", click(find, R.id.bt_findpwd_ok));
        assertEquals("nothing sent", TextTools.encryption("old"), server.password(email));

        type(find, R.id.enter_email_etf, "nobody." + email);
        type(find, R.id.confirm_pd_etf, "new1");
        // An unknown email fails on the server side and keeps the screen open for another try.
        assertEquals("findpassword failed,User does not exist", click(find, R.id.bt_findpwd_ok));
        assertFalse(find.isFinishing());

        type(find, R.id.enter_email_etf, email);
        assertEquals("findpassword successfully", click(find, R.id.bt_findpwd_ok));
        assertTrue("the new password goes over TLS", server.lastOverTls);
        assertTrue(find.isFinishing());
        // The old password no longer works, so find-password replaced it rather than adding one.
        assertEquals("login failed,Account or Password Wrong", login("old"));
        assertEquals("login successfully", login("new1"));
    }

    @Test
    public void serverDownShowsEachScreensFailure() throws Exception {
        server.addUser(email, TextTools.encryption("pass"));
        // The finally block restarts the servers even when an assertion fails, so the closing
        // login and later tests find them running.
        HostServers.stop();
        try {
            // While the server is down each screen shows its plain failure toast with no reason
            // attached.
            assertEquals("login failed", login("pass"));

            FindWordActivity find = Phone.open(FindWordActivity.class, new Intent());
            type(find, R.id.enter_email_etf, email);
            type(find, R.id.enter_pd_etf, "n");
            type(find, R.id.confirm_pd_etf, "n");
            assertEquals("findpassword failed", click(find, R.id.bt_findpwd_ok));
            assertFalse(find.isFinishing());

            RegisterActivity register = Phone.open(RegisterActivity.class, new Intent());
            type(register, R.id.enter_email_et, "c" + email);
            type(register, R.id.enter_pd_et, "p");
            type(register, R.id.confirm_pd_et, "p");
            assertEquals("Register failed", click(register, R.id.register_ok_bt));
            assertFalse("the progress dialog closes", ShadowDialog.getLatestDialog().isShowing());
            assertFalse(register.isFinishing());
        } finally {
            HostServers.start();
        }
        // Checked after the restart: the register attempt during the outage left no account.
        assertNull(server.password("c" + email));
        assertEquals("up again: the login works", "login successfully", login("pass"));
    }
}
